/*
 * Holds one drawable element as vertex indices plus colour, visibility flags and an optional
 * dashed outline.
 */
package com.melralor.honors;

class Face {
	short i0,i1,i2;
	float[] color ={0.0f, 0.0f, 0.0f, 1.0f};
	boolean shape=false,Enable=true,IsShow=true;
	Dashed dashed =null;
	int style=4;
	//图形属性说明：0：点，1：连接线， 2：圆，3：圆弧，4：三角形，5：四边形 ，6：多边形，7：折展线
	
	Face(int p0,int p1,int p2){
		i0=(short) p0;
		i1=(short) p1;
		i2=(short) p2;
	} 
	
	/**
	 * Indices are narrowed to short, and unused slots hold -1; two indices mark a connecting line.
	 */
	Face(int p0,int p1){
		i0=(short) p0;
		i1=(short) p1;
		i2=(short) -1;
		style=1;
	} 
	Face(int p0){
		i0=(short) p0;
		i1=(short) -1;
		i2=(short) -1;
		style=0;
	} 

	void SetColor(float r,float g,float b,float a) {
		color[0]=r;
		color[1]=g;
		color[2]=b;
		color[3]=a;
	}
	
}
