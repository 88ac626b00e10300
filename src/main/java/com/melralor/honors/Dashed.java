/*
 * Builds a dashed line between two shared vertices as a native-order float buffer of evenly spaced
 * points. Copies of the endpoints are kept, so GetBuffer rebuilds the points only after the
 * referenced vertices change.
 */
package com.melralor.honors;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class Dashed {
	Vertex pv1,pv2;
	Vertex v1,v2;
	float[] color={0.0f, 0.0f, 0.0f, 1.0f};
	FloatBuffer vertex_buffer;

	Dashed(Vertex v1,Vertex v2){
		pv1=v1;
		pv2=v2;
		this.v1=new Vertex(pv1.x,pv1.y,pv1.z);
		this.v2=new Vertex(pv2.x,pv2.y,pv2.z);
		GetDashed();
	}

	public FloatBuffer GetBuffer(){
		// Unchanged endpoints just rewind the cached buffer so it is read again from the start.
		if(v1.equals(pv1)&&v2.equals(pv2))
			((Buffer) vertex_buffer).position(0);
		else {
			v1=new Vertex(pv1.x,pv1.y,pv1.z);
			v2=new Vertex(pv2.x,pv2.y,pv2.z);
			GetDashed();
		}
		return vertex_buffer;
	}

	private void GetDashed(){
		double d=Mesh.Interval(v1, v2);
		// Rounds distance/0.05 and forces it odd, so there are an even n+1 points: d=0.3 gives 6,
		// then 7 and 8 points.
		int n=(int)(d/0.05+0.5);
		if(n%2!=1)n+=1;
		float dx=(v2.x-v1.x)/n,dy=(v2.y-v1.y)/n,dz=(v2.z-v1.z)/n;
		int len=(n+1)*3*4;
		ByteBuffer vbb = ByteBuffer.allocateDirect(len);
		float[] arr = new float[(n+1)*3];
		arr[0]=v1.x;
		arr[1]=v1.y;
		arr[2]=v1.z;
		for(int i=1;i<n;i++){
			arr[i*3]=v1.x+dx*i;
			arr[i*3+1]=v1.y+dy*i;
			arr[i*3+2]=v1.z+dz*i;
		}
		arr[n*3]=v2.x;
		arr[n*3+1]=v2.y;
		arr[n*3+2]=v2.z;
		vbb.order(ByteOrder.nativeOrder());
		vertex_buffer = vbb.asFloatBuffer();
		vertex_buffer.put(arr);
		((Buffer) vertex_buffer).position(0);
	}

	void SetColor(float r,float g,float b,float a) {
		color[0]=r;
		color[1]=g;
		color[2]=b;
		color[3]=a;
	}
}
