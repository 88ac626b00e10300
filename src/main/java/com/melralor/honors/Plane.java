/*
 * Holds a four-corner quad whose corners are Vertex objects kept by reference, moves it in place,
 * and packs its corners into twelve-float direct buffers in native byte order for drawing. One
 * buffer form rotates the corners about the first corner first.
 */
package com.melralor.honors;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class Plane {
    /**
     * Corners in order 0 to 3; every method indexes all four, so the array must hold four non-null
     * vertices.
     */
    Vertex v[];
    boolean Enable = true;
    boolean IsShow = true;
	String name;
	public int textureId;

	
	Plane(int texture, Vertex a, Vertex b, Vertex c, Vertex d)
	{
		v=new Vertex[4];
		this.textureId=texture;
		v[0]=a;
		v[1]=b;
		v[2]=c;
		v[3]=d;
	};
	
	
	void SetPosition(float x, float y,float z)
	{
		for(int i=0;i<4;i++)v[i].move(x, y, z);
	}
	
	void SetSize(Vertex a,Vertex b,Vertex c,Vertex d)
	{
		v[0]=a;
		v[1]=b;
		v[2]=c;
		v[3]=d;
	
	}
	/**
	 * Shifts every corner so their average lands on the target. For example, corners
	 * (0,0,0),(2,0,0),(2,2,0),(0,2,0) average (1,1,0), so moveTo(5,5,0) passes (4,4,0) to each
	 * move.
	 */
	void moveTo(float px,float py,float pz)
	{
		float x=0,y=0,z=0;
		
		for(int i=0;i<4;i++){
			x+=v[i].x;
			y+=v[i].y;
			z+=v[i].z;
		}
		x/=4;y/=4;z/=4;
		for(int i=0;i<4;i++)v[i].move(px-x, py-y, pz-z);
	}
    /**
     * Rotation pivots on corner 0: corners are made relative to it, rotated with x negated, then
     * shifted back, and the stored vertices are left unchanged.
     */
    public FloatBuffer GetBuffer(float x,float y,float z)
    {
    	float v3[]=new float[12];
        for(int i=0;i<4;i++)
        {
        	v3[i*3]=v[i].x-v[0].x;
        	v3[i*3+1]=v[i].y-v[0].y;
        	v3[i*3+2]=v[i].z-v[0].z;
        }
       	Vertex.RotateVertex(v3, -x, y, z);
        for(int i=0;i<4;i++)
        {
        	v3[i*3]+=v[0].x;
        	v3[i*3+1]+=v[0].y;
        	v3[i*3+2]+=v[0].z;
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(v3.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        //转换为float型缓冲
        FloatBuffer mfBuffer = buffer.asFloatBuffer(); 
        mfBuffer.put(v3);
        // Rewinding to 0 after the put lets the reader start at the first float.
        mfBuffer.position(0); 
        return mfBuffer;
    }

    public FloatBuffer GetBuffer()
    {
    	float v3[]=new float[12];
        for(int i=0;i<4;i++)
        {
        	v3[i*3]=v[i].x;
        	v3[i*3+1]=v[i].y;
        	v3[i*3+2]=v[i].z;
        }
       
        ByteBuffer buffer = ByteBuffer.allocateDirect(v3.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        //转换为float型缓冲
        FloatBuffer mfBuffer = buffer.asFloatBuffer(); 
        mfBuffer.put(v3);
        mfBuffer.position(0); 
       
        return mfBuffer;
    }
    
}
