/*
 * Holds one drawable shape as lists of vertices and index-based faces, together with its color and
 * running move and rotate totals. Each vertex takes its list position as its index, and faces
 * refer to vertices by those indices; out() writes both lists as tagged text and in() reads such
 * text back, appending to what is there. ReadyData packs the lists into direct native-order
 * buffers, and Move, Rotate, Zoom and CreateModel hand the resulting VertexBuffer to huahua, so
 * the lists and the buffers only agree after ReadyData runs. The static methods are geometry
 * helpers on Vertex values: distances, angles, normals, areas and repositioning of points.
 */
package com.melralor.honors;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

class Mesh
{
	public String name;//名称
	/**
	 * RGBA color, opaque black by default; SetColor and RandomColor overwrite it in place.
	 */
	public float color[]={0f, 0f, 0f, 1f };
	ArrayList<Vertex> Vertexs;
	ArrayList<Face> Faces;
	ArrayList<Plane> Planes;//共面顶点组
	ArrayList<Dashed> Dasheds;
	FloatBuffer VertexBuffer =null;
	ShortBuffer FaceBuffer = null;
	FloatBuffer NormalBuffer = null;
	/**
	 * Chooses three indices per face (triangles, with normals) or two (lines) when ReadyData
	 * builds its buffers.
	 */
	boolean isFace=false;//是否为三角面
	
	/**
	 * Running total of the angles passed to Rotate; the vertex lists themselves are not rotated.
	 */
	public Vertex rotated=new Vertex();//已旋转弧度(xyz)
	///////////----------数据定义
	String fun_x,fun_y,fun_z;
	final int Type;//类型0参数方程，1旋转，2扫掠。
	int ModelID;
	/**
	 * Raw model parameters that CreateModel scales or converts according to ModelID before use.
	 */
	float param[]=new float[4];
	/**
	 * Running total of offsets passed to Move; CreateModel applies it again to each freshly built
	 * buffer.
	 */
	public Vertex moved=new Vertex();//移动数据记录
	boolean focus=true;//是否绘制点线面
	//////////
	Mesh(int type)
	{
		Type=type;
		Vertexs=new ArrayList<Vertex>();
		Faces=new ArrayList<Face>();
		Planes=new ArrayList<Plane>();
		Dasheds=new ArrayList<Dashed>();
	}
	////////////////---------数据导入导出--------
	public String out()
	{
		// Each vertex becomes "<index>i</index>", an optional name tag and "<value>x,y,z</value>";
		// for example, vertex 0 at (1,2,3) gives <index>0</index><value>1.0,2.0,3.0</value>.
		int s,i;
		s=Vertexs.size();
		String str="<Vertexs>\n<size>"+s+"</size>\n";
		Vertex v;
		for(i=0;i<s;i++)//point
		{
			v=Vertexs.get(i);
			str+="<index>"+v.index+"</index>";
			if(v.name!=null)str+="<name>"+v.name+"</name>";
			str+="<value>"+v.x+","+v.y+","+v.z+"</value>\n";
		}
		str+="</Vertexs>\n";
		/////////Faces
		int s0,s1,s2;
		s=Faces.size();
		str+="<Faces>\n";
		str+="<size>"+s+"</size>\n";
		Face F;
		for(i=0;i<s;i++)
		{
			F=Faces.get(i);
			str+="<style>"+F.style+"</style>\n";
			// Only styles 0, 1 and 4 write a value tag, holding one, two or three vertex indices;
			// any other style writes only its <style> tag.
			switch(F.style)
			{
			case 0:
				s0 =F.i0;
				str+="<value>"+s0+"</value>\n";				break;
			case 1:
				s0 =F.i0;
				s1 =F.i1;
				str+="<value>"+s0+","+s1+"</value>\n";				break;
			case 4:
				s0 =F.i0;
				s1 =F.i1;
				s2 =F.i2;
				str+="<value>"+s0+","+s1+","+s2+"</value>\n";
				break;
			}
		}
		str+="</Faces>\n";
		return str;
	}
	/**
	 * Parses the text produced by out(). Vertices read here get their index shifted by the count
	 * already present (Ox), so a second import appends rather than overwrites. Face indices are
	 * shifted by the same count, so appended faces join the appended vertices.
	 */
	public void in(String str)
	{
		int i,size,start,end,end2,size2;
		String temp;
		// Example: with 5 vertices already present, a stored index 2 becomes 7 and a stored face
		// "0,1,2" becomes 5,6,7.
		int Ox=Vertexs.size();
		start=str.indexOf("<Vertexs>");
		end2=str.indexOf("</Vertexs");
		end=str.indexOf("<size>",start);
		size2=str.indexOf("</size>",start);
		// If the vertex section or its size tag is absent, nothing is added.
		if(start<0||end2<0||end<0||size2<0)
		{
			return;
		}
		// Adding 6 skips past "<size>"; every later search starts from the end of the previous
		// match, so each vertex reads its own tags in order.
		start=end+6;
		end=size2;
		size=Integer.parseInt(str.substring(start,end));
		Vertex V;
		for(i=0;i<size;i++)
		{
			V=new Vertex(0,0,0);
			start=str.indexOf("<index>",end)+7;
			end=str.indexOf("</index>",end);
			V.index=Integer.parseInt(str.substring(start,end))+Ox;
			start=str.indexOf("<name>",end);
			size2=str.indexOf("</name>",end);
			// A <name> tag only counts if it comes after this vertex's </index> and before its
			// <value>; otherwise a later vertex's name would be picked up.
			if(start>end&&start<str.indexOf("<value>",end)&&size2<end2)V.name=str.substring(start+6,size2);
			start=str.indexOf("<value>",end)+7;
			end=str.indexOf("</value>",end);
			
			// x and y end at commas, while z runs up to "</value>".
			size2=str.indexOf(',',start);
			temp=str.substring(start,size2);
			V.x=Float.parseFloat(temp);
			start=size2+1;
			
			size2=str.indexOf(',',start);
			temp=str.substring(start,size2);
			V.y=Float.parseFloat(temp);
			start=size2+1;
			
			size2=end;
			temp=str.substring(start,size2);
			V.z=Float.parseFloat(temp);
			Vertexs.add(V);
			// Moving past the 8 characters of "</value>" makes the next search begin after this
			// vertex.
			end+=8;
		}
		///////////////////Faces
		start=str.indexOf("<Faces>",end);
		end2=str.indexOf("</Faces>",start);
		end=str.indexOf("<size>",start);
		size2=str.indexOf("</size>",start);
		if(start<0||end2<0||end<0||size2<0)
		{
			return;
		}
		start=end+6;
		end=size2;
		size=Integer.parseInt(str.substring(start,end));
		int style,s0,s1,s2;
		Face F;
		for(i=0;i<size;i++)
		{
			start=str.indexOf("<style>",end)+7;
			end=str.indexOf("</style>",end);
			style=Integer.parseInt(str.substring(start,end));
			start=str.indexOf("<value>",end);
			end=str.indexOf("</value>",end);
			// A style other than 0, 1 or 4 adds no face, but its tags are still stepped over.
			switch(style)
			{
			case 0:
				size2=start+7;
				s0=Integer.parseInt(str.substring(size2,end))+Ox;
				F=new Face(s0);
				Faces.add(F);
				break;
			case 1:
				size2=str.indexOf(",",start);
				temp=str.substring(start+7,size2);
				s0=Integer.parseInt(temp)+Ox;
				temp=str.substring(size2+1,end);
				s1=Integer.parseInt(temp)+Ox;
				F=new Face(s0,s1);
				Faces.add(F);
				break;
			case 4:
				size2=str.indexOf(",",start);
				temp=str.substring(start+7,size2);
				s0=Integer.parseInt(temp)+Ox;
				start=size2+1;
				size2=str.indexOf(",",start);
				temp=str.substring(start,size2);
				s1=Integer.parseInt(temp)+Ox;
				temp=str.substring(size2+1,end);
				s2=Integer.parseInt(temp)+Ox;
				F=new Face(s0,s1,s2);
				Faces.add(F);
				break;
			}
			end+=8;
		}
	}
	///////////-----//点//----//线//----//面//------///
	void SetColor(float x,float y,float z,float a)
	{
		color[0]=x;
		color[1]=y;
		color[2]=z;
		color[3]=a;
	}
	void RandomColor()
	{
		color[0]=(float)Math.random();
		color[1]=(float)Math.random();
		color[2]=(float)Math.random();
		color[3]=1;
	}
	public void Clear()
	{
		Vertexs.clear();
		Faces.clear();
		Planes.clear();
	}
	
	/**
	 * The new index equals the list size before the add, so indices match list positions while
	 * vertices are only appended.
	 */
	int AddVertex(float x,float y,float z)
	{
		Vertex v;
		v=new Vertex(x,y,z);
		v.index=Vertexs.size();
		Vertexs.add(v);
		return v.index;
	}
	int AddVertex(Vertex V)
	{
		V.index=Vertexs.size();
		Vertexs.add(V);
		return V.index;
	}
	int AddPlane(Plane plane)
	{
		Planes.add(plane);
		return Planes.size()-1;
	}
	int AddFace(int i0,int i1,int i2)
	{
		Face f=new Face(i0,i1,i2);
		Faces.add(f);
		return Faces.size()-1;
	}
	int AddFace(int i0,int i1)
	{
		Face f=new Face(i0,i1);
		Faces.add(f);
		return Faces.size()-1;
	}
	int AddFace(int i0)
	{
		Face f=new Face(i0);
		Faces.add(f);
		return Faces.size()-1;
	}
	public Vertex GetEndV()
	{
		// On an empty list this asks ArrayList for index -1, which throws.
		int i=Vertexs.size()-1;
		return Vertexs.get(i);
	}
	public Vertex GetbyNameV(String n)
	{
		// Returns the first vertex whose name equals n; vertices without a name never match, and n
		// itself must not be null.
		Vertex V=null;
		for(int i=0;i<Vertexs.size();i++)
		{
			V=Vertexs.get(i);
			if(n.equals(V.name))
				return V;
		}
		return null;
	}
	/////////////数据删除////////
	public  void Push()
	{
		// Removes the last vertex and the last face separately, each only when its list is
		// non-empty; faces that point at the removed vertex are left as they are.
		int i=Vertexs.size()-1;
		if(i>=0)Vertexs.remove(i);
		i=Faces.size()-1;
		if(i>=0)Faces.remove(i);
	}
	/////////////---运算-----及变换类---/////////
	public void Zoom(double scale)
	{
		huahua.MeshZoom(VertexBuffer,scale);
	}
 	//////////////------
	////(两条线由a-b,b-c)变换,b作为旋转中心,ac为旋转轴,d-为旋转点
	public static void setAngle(Vertex a,Vertex b,Vertex d,double angle)
	{
		// Moves d so that it stays at its distance r from b while the angle from ba to bd becomes
		// angle, keeping d in the plane of a, b and d.
		double r,t,x,y;
		r=Interval(b,d);
		Vertex rotate=new Vertex(0,0,0);
		Vertex pa=getVector(b,a);
		Vertex pd=getVector(b,d);
		Vertex n=Normal(a,b,d);
		Vertex r0=null;
		////////调整pd到xy平面上
		x=0;
		y=0;
		// When the normal is already along z, the plane is the xy plane and no flattening turns
		// are needed.
		if(Math.abs(n.z)!=1)
		{
			y=Math.atan2(n.z,n.y);
			if(n.z>0)y+=Math.PI/2;
			else y-=Math.PI/2;
			r0=new  Vertex((float)-y,0,0);
			pa.RotateVertex(r0);
			pd.RotateVertex(r0);
			n=Normal(rotate,pa,pd);
			x=Math.atan2(n.z, n.x);
			if(n.z>0)x+=Math.PI/2;
			else x-=Math.PI/2;
			r0.x=0;
			r0.y=(float)-x;
			pa.RotateVertex(r0);
			pd.RotateVertex(r0);
		}
		//////旋转//
		rotate.x=0;
		rotate.y=0;
		// The new direction is measured from pa's direction in the flattened plane, and the point
		// is placed at radius r.
		t=Math.atan2(pa.y, pa.x)+angle;
		rotate.x=(float)(r*Math.cos(t));
		rotate.y=(float)(r*Math.sin(t));
		/////////////////
		if(x!=0&&y!=0)
		{
			r0.x=0;
			r0.y=(float)x;
			rotate.RotateVertex(r0);
			r0.x=(float)y;
			r0.y=0;
			rotate.RotateVertex(r0);
		}
		rotate.move(b);
		d.moveTo(rotate);
	}
	///设置线的长度
	public static void setLength(Vertex a,Vertex b,float length)
	{
		//a0,length,a1;
		if(a.equals(b))
		{
			b.x+=length;
			return;
		}
		double scale=length/Interval(a,b);
		b.x=(float) ((b.x-a.x)*scale+a.x);
		b.y=(float) ((b.y-a.y)*scale+a.y);
		b.z=(float) ((b.z-a.z)*scale+a.z);
	}
	////点到线距离
	public static double GetPointToLine(Vertex a,Vertex b,Vertex c)
	{
		//a0,a1,c;
		double length=0;
		// GetTriangle gives the angle at b, so this is |ab|·sin, the distance from a to the line
		// through b and c; for a=(0,1,0), b=origin, c=(1,0,0) it returns 1.
		double angle=GetTriangle(a,b,c);
		length=Interval(a,b)*Math.sin(angle);
		return length;
	}
	///CB作垂直线c-d=a-b
	public static void setPerpendiclar(Vertex a,Vertex b,Vertex c,Vertex d)
	{
		//a0,a1,a2,a3;
		double f;
		// When c is b itself, d is simply turned 90° about b.
		if(b==c)
		{
			setAngle(a,b,d,Math.PI/2);
			return;
		}
		f=GetTriangle(c,a,b);
		// If c lies on line ab, there is no foot point, so d is turned 90° about c instead.
		if(Math.abs(f)<0.001||Math.abs(f-Math.PI)<0.001)
		{
			if(c==a)
				setAngle(b,c, d, Math.PI/2);
			else
				setAngle(a,c, d, Math.PI/2);
			return;
		}
		// h is the projection of ac onto ab, and n is the foot of the perpendicular from c; for
		// a=origin, b=(4,0,0), c=(1,2,0): h=1, k=0.25, n=(1,0,0).
		double h=Interval(a,c);
		h=h*Math.cos(f);
		float k=(float)(h/Interval(a,b));
		Vertex n=new Vertex(0,0,0);
		n.x=(b.x-a.x)*k+a.x;
		n.y=(b.y-a.y)*k+a.y;
		n.z=(b.z-a.z)*k+a.z;
		// d keeps its distance from c but is set on the ray from c through n.
		k=(float)(Interval(c,d)/Interval(c,n));
		
		d.x=(n.x-c.x)*k+c.x;
		d.y=(n.y-c.y)*k+c.y;
		d.z=(n.z-c.z)*k+c.z;
	}
	private Vertex Normal(Face F)///法线
	{
		if(F==null)return null;
		// Reads three indices, so the face must be a triangle whose indices are valid.
		Vertex A=Vertexs.get(F.i0);
		Vertex B=Vertexs.get(F.i1);
		Vertex C=Vertexs.get(F.i2);
		return Normal(A,B,C);//点为逆时针时为正
	}
	static Vertex Normal(Vertex A,Vertex B,Vertex C)
	{
		///由三点计算法向量
		Vertex F1=new Vertex(B.x-A.x,B.y-A.y,B.z-A.z);
		Vertex F2=new Vertex(C.x-A.x,C.y-A.y,C.z-A.z);
		// Cross product AB×AC scaled to unit length; points that are collinear or repeated give a
		// zero length, and the division then yields NaN.
		Vertex F3=new Vertex(F1.y*F2.z-F1.z*F2.y,F1.z*F2.x-F1.x*F2.z,F1.x*F2.y-F1.y*F2.x);
		float l=(float)Interval(F3,null);
		F3.x/=l;
		F3.y/=l;
		F3.z/=l;
		return F3;
	}
	public FloatBuffer GetBuffer()//GetVertexs
	{
		int size=Vertexs.size();
		float P[];
		P=new float[size*3];
		for(int i=0;i<size;i++)
		{
			P[i*3]=Vertexs.get(i).x;
			P[i*3+1]=Vertexs.get(i).y;
			P[i*3+2]=Vertexs.get(i).z;
		}
		// 4 bytes per float in native byte order; for example, 2 vertices give 6 floats and 24
		// bytes, and position 0 lets readers start at the first float.
		ByteBuffer bb = ByteBuffer.allocateDirect(P.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(P);
		((Buffer)buffer).position(0);
		return buffer;

	}
	public ShortBuffer GetFaceBuffer()//GetFaces
	{
		int s=Faces.size();
		short [] f;
		// Triangles take i0, i1 and i2; otherwise only i0 and i1 are written, as line segments.
		if(isFace)
		{
			f=new short[s*3];
			Face F;
			for(int i=0;i<s;i++)
			{
				F=Faces.get(i);
				f[i*3]=F.i0;
				f[i*3+1]=F.i1;
				f[i*3+2]=F.i2;
			}
		}
		else
		{
			f=new short[s*2];
			Face F;
			for(int i=0;i<s;i++)
			{
				F=Faces.get(i);
				f[i*2]=F.i0;
				f[i*2+1]=F.i1;
			}
		}
		
		ByteBuffer bb = ByteBuffer.allocateDirect(f.length * 2);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer buffer = bb.asShortBuffer();
		buffer.put(f);
		((Buffer)buffer).position(0);
		return buffer;

	}
	Vertex AlmostPoint(Vertex p)///点
	{
		// Returns the first enabled vertex closer than 0.08 to p, not necessarily the nearest one.
		float min=(float)0.080;
		Vertex V;
		double t;
		for(int i=0;i<Vertexs.size();i++)
		{
			if(Vertexs.get(i).Enable)
			{
				V=Vertexs.get(i);
				t=Interval(p,V);
				if(t<min)return V;
			}
		}
		return null;
	}
	public Face AlmostLine(Vertex p)///线
	{
		Face F;
		Vertex a,b;
		double t;
		for(int i=0;i<Faces.size();i++)
		{
			F=Faces.get(i);
			// Only two-index faces count; the angle at a between p and b must lie between 36° and
			// 144°, so points far past either end are ignored.
			if(F.style==1)
			{
				a=Vertexs.get(F.i0);
				b=Vertexs.get(F.i1);
				t=GetTriangle(p,a,b);
				if(t>0.2*Math.PI&&t<0.8*Math.PI)
				{
					if(Interval(p, a)*Math.sin(t)<0.08)return F;
				}
			}
		}
		return null;
	}
	public static Vertex bePart(Vertex a, Vertex b,double r)///比例（a/r）值为0.5
	{
		Vertex C=new Vertex();
		double f=Interval(a, b);
		// r of 0 gives the midpoint; otherwise the point is at distance r from a toward b, so
		// a=origin, b=(10,0,0), r=2 gives (2,0,0).
		f=(r==0?0.5:r/f);
		C.x=(float)(a.x+(b.x-a.x)*f);
		C.y=(float)(a.y+(b.y-a.y)*f);
		C.z=(float)(a.z+(b.z-a.z)*f);
		return C;
	}
	public static Vertex Cross(Vertex a,Vertex b)
	{
		Vertex v=new Vertex(a.y*b.z-b.y*a.z,b.x*a.z-a.x*b.z,a.x*b.y-b.x*a.y);
		return v;
	}
	public static double GetPointToFace(Vertex p,Vertex a,Vertex b,Vertex c)///点到面投影距离
	{
		Vertex n=Normal(a,b,c);
		// n is already of unit length, so the result is the signed distance of p from the plane,
		// and its sign follows the winding of a, b and c.
		double t=dotProduct(getVector(p, a),n);
		t/=Interval(n, null);
		return t;
	}
	public static double GetTriangleArea(Vertex a,Vertex b,Vertex c)///面积
	{
		double f=Math.sqrt((b.x-a.x)*(b.x-a.x)+(b.y-a.y)*(b.y-a.y)+(b.z-a.z)*(b.z-a.z));
		double t=Math.sqrt((c.x-b.x)*(c.x-b.x)+(c.y-b.y)*(c.y-b.y)+(c.z-b.z)*(c.z-b.z));
		double r=Math.sqrt((a.x-c.x)*(a.x-c.x)+(a.y-c.y)*(a.y-c.y)+(a.z-c.z)*(a.z-c.z));
		
		// Heron's formula; Math.abs absorbs small negative products from rounding, and for sides
		// 3, 4 and 5 it gives p=6, sqrt(36)=6.
		double p=(f+t+r)/2;
		f=(p-f)*p*(p-t)*(p-r);
		if(f==0)return 0;
		f=Math.sqrt(Math.abs(f));
		return f;
	}
	public static double GetTriangleArea2(Vertex a,Vertex b,Vertex c)///面积
	{
		Vertex T1,T2,g;
		T1=getVector(a, b);
		T2=getVector(a, c);
		g=Cross(T1,T2);
		double f=Interval(g, null);
		return 0.5*f;
	}
	public static boolean AtInside(Vertex p,Vertex a,Vertex b,Vertex c)
	{
		// Uses only the z of each normal, so the test is on the xy projection; p is inside when
		// all three sub-triangles wind the same way, and p on an edge gives false.
		float f=Normal(a, b, p).z;
		float t=Normal(b, c, p).z;
		float r=Normal(c,a,p).z;
		if(f>0&&t>0&&r>0)return true;
		if(f<0&&t<0&&r<0)return true;
		return false;
	}
	public static double GetPyramid(Vertex a,Vertex b,Vertex c,Vertex d)
	{
		Vertex n=Normal(a,b,c);
		// Signed height of d above plane abc; the volume is area·height/3, taken as an absolute
		// value.
		double h=dotProduct(getVector(a, d),n);
		h/=Interval(n, null);
		return Math.abs(GetTriangleArea(a,b,c)*h/3);
	}
	public static double GetTriangle(Vertex a,Vertex b,Vertex c)///角
	{
		//b为角中心,ba,bc角两边
		double a0,a1,a2,c0;
		a0=Interval(a,b);
		a1=Interval(a,c);
		a2=Interval(c,b);
		// Law of cosines for the angle at b; a value outside [-1,1] or NaN (from a zero-length
		// side) returns 0.
		c0=(a0*a0+a2*a2-a1*a1)/(2*a0*a2);
		if(c0<=1&&c0>=-1)
		{
			c0 = Math.acos(c0);//弧度
		}
		else c0=0;
		return c0;
	}
	public static Vertex getVector(Vertex a,Vertex b)
	{
		Vertex V;
		V=new Vertex(b.x-a.x,b.y-a.y,b.z-a.z);
		return V;
	}
	public static double GetTriangle2(Vertex a,Vertex b,Vertex c)///角
	{
		//b为角中心,ba,bc角两边
		Vertex ba,bc;
		double ab,cb,g,c0=0;
		
		ba=getVector(b,a);
		bc=getVector(b,c);
		ab=Interval(b,a);
		cb=Interval(b,c);
		// Same angle found by dot product; a NaN or out-of-range cosine leaves the result at 0.
		g=dotProduct(ba,bc);
		g/=(ab*cb);
		if(g<=1&&g>=-1)
		{
			c0 = Math.acos(g);
		}
		return c0;
	}
	public static double Interval(Vertex a,Vertex b)///距离
	{
		double f;
		// A null b gives the length of a as a vector from the origin.
		if(b==null)
			f=Math.sqrt(a.x*a.x+a.y*a.y+a.z*a.z);
		else
		{
			f=Math.sqrt((b.x-a.x)*(b.x-a.x)+(b.y-a.y)*(b.y-a.y)+(b.z-a.z)*(b.z-a.z));
		}
		return f;
	}
	static double cosine(double a,double b,double c)
	{
		// Angle opposite side a; no clamping is done, so inputs that cannot form a triangle make
		// Math.acos return NaN.
		double c0= Math.acos((b*b+c*c-a*a)/(2*b*c));
		return c0;
	}
	public static Vertex intersect(Vertex a,Vertex b,Vertex c,Vertex d)///两线交点
	{
		Vertex u,f;
		double r,t;
		// r starts as the distance from c to line ab, is divided by the sine of an angle measured
		// at b against u and then by |cd|; the point returned is c + r·(d − c).
		r=Interval(a, c);
		t=GetTriangle2(c,a,b);
		r*=Math.sin(t);
		u=getVector(d,b);
		u.move(c);
		t=GetTriangle2(a,b,u);
		t=Math.sin(t);
		r/=t;

		t=Interval(c,d);
		r/=t;
		f=new Vertex();
		f.x=(d.x-c.x)*(float)r+c.x;
		f.y=(d.y-c.y)*(float)r+c.y;
		f.z=(d.z-c.z)*(float)r+c.z;
		return f;
	}
	public static Vertex getAngle(Vertex C)
	{
		Vertex R=new Vertex(0,0,0);
		R.x=(float)Math.atan2(C.z,C.y);
		R.y=(float)Math.atan2(C.z,C.x);
		R.z=(float)Math.atan2(C.y,C.x);
		return R;
	}
	public static void setParallel(Vertex v0,Vertex d,Vertex a,Vertex c)///AD平行c
	{
		float l;
		// Makes a→c point the same way as v0→d while keeping the length |ac|; the offset is built
		// first and then moved by a.
		l=(float)(Interval(a, c)/Interval(v0, d));
		c.x =(d.x-v0.x)*l;
		c.y=(d.y-v0.y)*l;
		c.z=(d.z-v0.z)*l;
		c.move(a);
	}
	public void Move(float x,float y,float z)
	{
		// Records the total offset and passes only this step's delta to huahua along with the
		// current VertexBuffer.
		moved.move(x,y,z);
		huahua.MeshMove(VertexBuffer,x,y,z);
	}
	public void Rotate(double x, double y, double z)
	{
		rotated.move((float)x,(float)y,(float)z);
		huahua.MeshRotate(VertexBuffer,x,y,z);
	}

	private FloatBuffer GetNormalBuffer()
	{
		int size=Vertexs.size();
		float P[];
		Face f;
		Vertex v;
		int s=Faces.size();
		int i;
		P=new float[size*3];
		// Adds each face's unit normal to its three vertices without normalizing again, so a
		// vertex shared by two faces with normal (0,0,1) ends up with (0,0,2); every face must
		// have three indices.
		for(i=0;i<s;i++)
		{
			f=Faces.get(i);
			v=Normal(f);
			P[f.i0*3]+=v.x;
			P[f.i0*3+1]+=v.y;
			P[f.i0*3+2]+=v.z;
	
			P[f.i1*3]+=v.x;
			P[f.i1*3+1]+=v.y;
			P[f.i1*3+2]+=v.z;
			
			P[f.i2*3]+=v.x;
			P[f.i2*3+1]+=v.y;
			P[f.i2*3+2]+=v.z;
			
		}
		ByteBuffer bb = ByteBuffer.allocateDirect(P.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(P);
		((Buffer)buffer).position(0);
		return buffer;
	}
	public void ReadyData()
	{
		// Rebuilds every buffer from the lists, so call this after editing vertices or faces.
		VertexBuffer=GetBuffer();
		FaceBuffer = GetFaceBuffer();
		if(isFace)NormalBuffer=GetNormalBuffer();
	}
	////////////////////////////////////////////////////////////////
	public void CreateModel(float displaying)
	{
		float offset;
		// Length parameters are scaled by 0.3/displaying; for example, displaying 1.5 gives 0.2,
		// so a radius of 5 becomes 1.0, while case 1 converts degrees to radians.
		offset=0.3f/displaying;
		float [] param=new float[4];
		int type=ModelID;
		switch(type)
		{
		case 0:
			param[0]=this.param[0];
			param[1]=offset*this.param[1];//r
			break;
		case 1:
			param[0]=offset*this.param[0];
			param[1]=(float)(this.param[1]*Math.PI/180);//r
			param[2]=(float)(this.param[2]*Math.PI/180);
			break;
		case 2:
			param[0]=offset*this.param[0];
			param[1]=offset*this.param[1];
			break;
		case 4:
		// Cases 4 and 6, and any unlisted ModelID, pass zeros for entries left unset.
		if(this.param[0]*2>this.param[1])
		{
			param[0]=offset*this.param[0];
			param[1]=offset*this.param[1];
		}
			break;
		case 3:
		case 5:
		case 7:
			param[0]=offset*this.param[0];
			param[1]=offset*this.param[1];
			param[2]=offset*this.param[2];
			break;
		case 8:
			param[0]=offset*this.param[0];
			param[1]=offset*this.param[1];
			param[2]=this.param[2];
			break;
		case 6:
			if(this.param[0]>2)
			{
				param[0]=this.param[0];//间断mim
				param[1]=offset*this.param[1];
				param[2]=offset*this.param[2];
				param[3]=offset*this.param[3];
			}
			
			break;
		}
		huahua.CreateShape(type,param,isFace);
		float V[]=huahua.GetVertexs();
		int i;
		for(i=0;i<V.length;i+=3)
		{
			AddVertex(V[i], V[i+1], V[i+2]);
		}
		short F[]=huahua.GetFaces();
		// A triple becomes a face only when all three indices are below the vertex count returned
		// by this call.
		int s=V.length/3;
		for(i=0;i<F.length;i+=3)
		if(F[i]<s&&F[i+1]<s&&F[i+2]<s)
		{
			AddFace(F[i], F[i+1], F[i+2]);
		}
		// Builds the buffers, then applies the recorded offset to the new vertex buffer.
		ReadyData();
		huahua.MeshMove(VertexBuffer,moved.x,moved.y,moved.z);
	}
	///////////工具
	public static double dotProduct(Vertex a,Vertex b)
	{
		return a.x*b.x+a.y*b.y+a.z*b.z;
	}
}
