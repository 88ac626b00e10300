/*
 * A mutable 3D point that also carries scene bookkeeping: an index-based letter name, a texture
 * id, flags and an owning Mesh. Its methods move, scale and rotate the coordinates in place. It
 * also builds small four-corner quads for drawing the point's marker and its name label; each quad
 * is rotated by the given view angles and then shifted to the point.
 */
package com.melralor.honors;

import android.graphics.Paint;

class Vertex {
    float x,y,z;
    /**
     * index and textureId start at -1 and name starts as null; HaveName needs index set first.
     */
    int index;
    String name;
    Mesh shape;
    int textureId;
    boolean Enable;
    boolean focus;
    boolean Locked;

    Vertex(){
        x=0;y=0;z=0;index=-1;name=null;textureId=-1;Enable=true;focus=false;Locked=false; shape=null;
    }

    Vertex(float xx,float yy,float zz){
        index=-1;name=null;textureId=-1;Enable=true;focus=false;Locked=false;shape=null;
        x=xx;y=yy;z=zz;
    }


    void moveTo(Vertex v){
        moveTo(v.x,v.y,v.z);
    }

    void moveTo(float X,float Y,float Z){
        x=X;y=Y;z=Z;
    }

    void move(Vertex v){
        move(v.x,v.y,v.z);
    }

    void move(float X,float Y,float Z){
        x+=X;
        y+=Y;
        z+=Z;
    }
    //缩放坐标
    void Zoom(double k){
        x*=k;
        y*=k;
        z*=k;
    }


    public void RotateVertex(Vertex v)   //旋转弧度(先x轴，再y轴，最后z轴旋转顺序)(ax,ay,az)
    {
        // Angles are radians taken from v's coordinates, and a zero angle skips its step. Each
        // step computes both new values from the old ones before storing them, so rotating (1,0,0)
        // by z = π/2 gives (0,1,0).
        if (v.x != 0)
        {
            double sin=Math.sin(v.x);
            double cos=Math.cos(v.x);
            float v1=(float)(y*cos-z*sin);
            float v3=(float)(z*cos+y*sin);
            y=v1;
            z=v3;
        }
        if (v.y != 0)
        {
            double sin=Math.sin(v.y);
            double cos=Math.cos(v.y);
            float v1=(float)(x*cos-z*sin);
            float v3=(float)(z*cos+x*sin);
            x=v1;
            z=v3;
        }
        if (v.z != 0)
        {
            double sin=Math.sin(v.z);
            double cos=Math.cos(v.z);
            float v1=(float)(x*cos-y*sin);
            float v2=(float)(y*cos+x*sin);
            x=v1;
            y=v2;
        }
    }
    static void RotateVertex(float [] points,float ax, float ay, float az) {
        // Treats points as packed x,y,z triples and rotates each in the same x, y, z order;
        // elements past the last full triple are left as they are.
        for(int i=0;i<points.length/3;i++) {
            if (ax != 0) {
                double sin = Math.sin(ax);
                double cos = Math.cos(ax);
                double v1 = points[i*3+1] * cos - points[i*3+2] * sin;
                double v3 = points[i*3+2] * cos + points[i*3+1] * sin;
                points[i*3+1] = (float) v1;
                points[i*3+2] = (float) v3;
            }
            if (ay != 0) {
                double sin = Math.sin(ay);
                double cos = Math.cos(ay);
                double v1 = points[i*3] * cos - points[i*3+2] * sin;
                double v3 = points[i*3+2] * cos + points[i*3] * sin;
                points[i*3] = (float) v1;
                points[i*3+2] = (float) v3;
            }
            if (az != 0) {
                double sin = Math.sin(az);
                double cos = Math.cos(az);
                double v1 = points[i*3] * cos - points[i*3+1] * sin;
                double v2 = points[i*3+1] * cos + points[i*3] * sin;
                points[i*3] = (float) v1;
                points[i*3+1] = (float) v2;
            }
        }
    }

    void HaveName(){
        // Indices 0 to 25 give a single letter from "a" to "z"; larger ones add the quotient, so
        // 27 gives "b1".
        if(index<26)
            name=String.format("%c",index+'a');
        else{
            name=String.format("%c%d",index%26+'a',index/26);
        }
    }

    boolean equals(Vertex v){
        // Compares exact float coordinates only; as an overload of equals(Object), it is not what
        // hash-based collections call.
        return v.x==x&&v.y==y&&v.z==z;
    }
    //计算名字的宽高比
    private float getWH(){
        // Measures name at 10*Global.Density text size and divides its width by the font's full
        // line height, so name must be set before this runs.
        Paint p=new Paint();
        p.setTextSize(10*Global.Density);
        float f=p.measureText(name);
        Paint.FontMetrics fm;
        fm=p.getFontMetrics();
        f/=fm.bottom-fm.top;
        return f;
    }
    //计算并返回顶点标记的四角坐标
    public float[] GetLocal(float ax, float ay, float az)
    {
        float[] point = new float[12];
        // Corners of a 0.04-wide square in the z=0 plane, centred on the origin, in the order
        // top-left, bottom-left, bottom-right, top-right.
        float[] points = new float[] { -0.02f, 0.02f, 0, -0.02f, -0.02f, 0, 0.02f, -0.02f, 0, 0.02f, 0.02f, 0 };
        for (int i = 0; i < 4; i++)
        {
            point[i *3] = points[i *3];
            point[i * 3+1] = points[i * 3+1];
            point[i * 3+2] = points[i * 3+2];
        }
        // The x angle is negated, unlike y and z, and rotation comes before the shift, so the
        // square turns about its own centre.
        RotateVertex(point, -ax, ay, az);
        for (int i = 0; i < 4; i++)
        {
            point[i * 3] += x;
            point[i * 3+1] += y;
            point[i * 3+2] += z;
        }
        return point;
    }

    //计算并返回名字的四角坐标
    public float[] GetNamePos(float ax,float ay,float az){
        float[] point = new float[12];
        // The name box spans x from -0.1*w to 0 and y from -0.1 to 0, so it sits left of and below
        // the point; a name twice as wide as tall gives a 0.2 by 0.1 box.
        float[] points = new float[] { -0.1f, 0, 0, -0.1f, -0.1f, 0, 0, -0.1f, 0, 0, 0, 0 };
        float w=getWH();
        for (int i = 0; i < 4; i++)
        {
            point[i *3]=points[i *3]*w;
            point[i * 3+1] = points[i * 3+1];
            point[i * 3+2] = points[i * 3+2];
        }
        RotateVertex(point, -ax, ay, az);
        for (int i = 0; i < 4; i++)
        {
            point[i * 3] += x;
            point[i * 3+1] += y;
            point[i * 3+2] += z;
        }
        return  point;
    }
}
