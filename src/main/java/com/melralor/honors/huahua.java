/*
 * Declares the Java side of a native library: static methods that evaluate and rewrite expression
 * strings, build mesh data and read it back, and transform vertex buffers, all implemented in the
 * library loaded below.
 */
package com.melralor.honors;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class huahua{
    static {
        // Runs once when the class is first initialized, so the native methods are bound before
        // any call; if the library cannot be found, UnsatisfiedLinkError is thrown and the class
        // cannot be used.
        System.loadLibrary("native-lib");
    }

    public static native String InitCore();//创建句柄
    public static native void ExitCore();//释放句柄

    public static native String Comput(String e);  //输入计算式，返回结果
    public static native void SetDecim(int i); //设置保留小数位数
    public static native String Substitution(String et,String s);//替换变量
    public static native String EquationComput(String parent1,String parent2); //计算方程
    public static native String MultiMerge(String p1);    //多项式合并(+-)
    public static native String MultiExpand(String p1);   //多项式展开
    public static native String MultiMove(String p1);    //多项式移项
    public static native String MultiFraction(String p1);    //多项式分式处理
    public static native String MultiReduce(String p1);   //多项式约分
    public static native String GetErrorMsg();     //返回错误信息
    public static native void ToArgb(int[] pixels,int size); //将ARGB转换位Rgba

    public static native int[] CreateCurve(String x,String y,String z,float left,float right);
    public static native int[] CreateShape(int type,float[] data,boolean closed);//创建面
                                                                                // type:0,3D直线，坐标插值型
                                                                                // type:1,空间圆，绕一点圆定点旋转创建
                                                                                // type:2,平面圆，圆心+半径+圆上一点
                                                                                // type:3,空间二次曲线，
    public static native void ClearMem();   //释放上次生成面数据
    //以下为复用上次CreateShape结果

    public static native float [] GetVertexs();  //CreateCurve 复用结果
    /**
     * Unlike GetVertexs, which returns an array, this returns nothing and takes the caller's
     * buffer as its argument; GetFaces and GetNormal have the same pairing.
     */
    public static native void GetVertexsBuffer(FloatBuffer vertexBuffer);   //CreateCurve 复用结果
    public static native short []  GetFaces();   //CreateCurve 复用结果
    public static native void GetFacesBuffer(ShortBuffer indexBuffer);   //CreateCurve 复用结果
    public static native float[] GetNormal();
    public static native void GetNormalBuffer(FloatBuffer normal);

    public static native void MeshMove(FloatBuffer vertexBuffer,double dx,double dy,double dz); //移动场景
    public static native void MeshZoom(FloatBuffer vertexBuffer,double id);    //缩放场景
    public static native void MeshRotate(FloatBuffer vertexBuffer,double ax,double ay,double az);//旋转场景
}
