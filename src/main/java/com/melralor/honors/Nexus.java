/*
 * Keeps constraint commands between vertices and moves the vertices to satisfy them: lengths,
 * angles, perpendicular and parallel pairs, points on lines, solid and dashed lines, and faces.
 * Add registers or updates a command and runs it at once. RunCommand applies one command through
 * Mesh and ManageV, and can chain into length commands via RunLine and point-on-line commands via
 * Inside. While dragging, GleanPoint must run first: it collects the vertices linked to the
 * current vertex into vList and marks the linking commands in cMap. MoveVertex then counts those
 * marks to choose between rerunning one command, shifting the vertex and rotating the group in
 * MoveAngle.
 */
package com.melralor.honors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

//管理顶点之间的约束命令，并按命令移动相关的顶点
class Nexus {

	private VertexManage ManageV=null;
	/**
	 * Every command in insertion order; the search helpers scan it front to back, so earlier
	 * matches win.
	 */
	ArrayList<Command> cList=new ArrayList<Command>();
	/**
	 * Per-pass flag for each command, set once RunCommand applies it or GleanPoint collects it;
	 * clearMap resets every entry to false. Lookups are unboxed, so a command needs an entry
	 * before it is searched.
	 */
	private HashMap<Command,Boolean> cMap=new HashMap<Command,Boolean>();	
	/**
	 * Working vertices of the current pass: filled by GleanPoint, appended to by angle commands,
	 * emptied by clearMap.
	 */
	private ArrayList<Vertex> vList=new ArrayList<Vertex>();
	private Stack<Command> undo=new Stack<Command>();
	private Stack<Command> redo=new Stack<Command>();
	/**
	 * Vertex of vList farthest from the current vertex, chosen by GleanPoint and used as the
	 * rotation centre in MoveAngle.
	 */
	private Vertex Center;	
	public String ErrorMsg;
	//按优先级从高到低排序
	Comparator comp=new Comparator(){
		@Override
		public int compare(Object o1,Object o2){
			Command c1=(Command)o1;
			Command c2=(Command)o2;
			if(c1.priority==c2.priority){
				return 0;
			}
			if(c1.priority<c2.priority){
				return 1;
			}
			return -1;
		}
	};
	Nexus(VertexManage m){
		ManageV=m;
	}
	/**
	 * Finds a point-on-line command whose point (index 0) is one of the two given vertices and
	 * whose line holds the other. If the other vertex sits at index 2, indices 1 and 2 are swapped
	 * so the distance is measured from it. Example: the command [C,A,B] with the pair (C,B)
	 * becomes [C,B,A], and Add's length then places C that far from B toward A.
	 */
	private Command hypotaxis(ArrayList<Vertex> vList){
		//如果已经是相关联的，不能创建新的command，否则就失去了联系
		//如果有共同点 例如C在AB上，CB是基础长度
	    //寻找BC的命令，而不是CB,但是CB位置互换是必须的
		for(Command cd:cList){
			if(cd.operate=='∈'){
				if(cd.have(vList.get(0))&&cd.have(vList.get(1))){
					if(vList.get(0)==cd.vertexs.get(0)||vList.get(1)==cd.vertexs.get(0)){
						if(cd.vertexs.get(2)==vList.get(0)||cd.vertexs.get(2)==vList.get(1)){
							//注意，单纯的交换和在数组中的位置换是不行的的，要一次性的交换
							Vertex t=cd.vertexs.get(2);
							cd.vertexs.set(2, cd.vertexs.get(1));
							cd.vertexs.set(1, t);
						}
						return cd;
					}
				}
			}
		}
		return null;
	}
	/**
	 * For each point-on-line command whose point is v1 or v2, that point moves to Mesh.intersect
	 * of its own line and v1–v2, so it keeps following after v1–v2 moved.
	 */
	private void Inside(Vertex v1,Vertex v2){
		for(Command cd:cList){
			//如果在线上，那么顶点坐标一定要更新	
			//对于点是在不同的线上的，第三条曲线导致的点会出现不确定性
			if(cd.operate=='∈'){
				if(v1==cd.vertexs.get(0)){
					v1.moveTo(Mesh.intersect(cd.vertexs.get(1),cd.vertexs.get(2), v1, v2));
				}else if(v2==cd.vertexs.get(0)){
					v2.moveTo(Mesh.intersect(cd.vertexs.get(1),cd.vertexs.get(2), v1, v2));
				}
			}
		}
	}
	private void clearMap(){
		vList.clear();
		for(Map.Entry<Command, Boolean> p:cMap.entrySet()){
			p.setValue(false);
		}
	}
	/**
	 * Returns the first command that conforms to v. When neither side is '∈', a ⊥ request rewrites
	 * a ∥ command in place (and the reverse), and other differing operators are skipped. If either
	 * side is '∈', the match is returned whatever its operator.
	 */
	private Command ReadyNexus(char opt,ArrayList<Vertex> v){
		//查找两个顶点的命令
		for(Command cd:cList){
			if(cd.conform(v)){		
				//在点线的时候，除了点在线的状态，别的都会错误地起作用,包括人为设置的直角
				if(opt!='∈'&&cd.operate!='∈'){
					//直角和平行，都有着共同的性质
					if((opt=='∥'&&cd.operate=='⊥')||(opt=='⊥'&&cd.operate=='∥')){
						//点数重复，就不需要重新添加了，可以替换
						cd.operate=opt;
						return cd;
					}
					//在上面换出来后，剩下相同的情况了，那么其它的就不需要了
					if(opt!=cd.operate){
						continue;
					}
				}
				return cd;
			}
		}
		return null;
	}
	/**
	 * Example with the pair (A,B) and an L command A–X: list becomes (B,X). If an L command B–X
	 * also exists, all three sides are known, so an angle command on (B,X,A) gets the angle from
	 * Mesh.cosine instead of a length A–B being stored. An L command already on A,B just takes the
	 * new length.
	 */
	private Command CheckTriangle(ArrayList<Vertex> vList,double len){
		//如果是两个顶点，而且还没有该命令，那么检查三角形
		if(vList.size()!=2){
			return null;
		}
		ArrayList<Vertex> list=new ArrayList<Vertex>(3);
		for(Command cd:cList){
			if(cd.operate=='L'){
				if(cd.conform(vList)){
					cd.value=len;//重复也要加这个值
					return cd;
				}else if(cd.have(vList.get(0))){
					//A，B，C三点依次为0，1，2索引
					//0,2点的边长存在于表中而且没有0,1点
					list.clear();//an earlier side with no third one leaves nothing behind
					// The shared end of the two known sides goes in the middle, where the angle
					// that cosine gives lies, as in the branch below.
					if(cd.vertexs.get(0)==vList.get(0)){					
						list.add(vList.get(1));//n+2号点
						list.add(cd.vertexs.get(1));
					}else{
						//1,0边来生成关系和列表
						list.add(vList.get(1));//n+2号点
						list.add(cd.vertexs.get(0));	
					}
					Command lcd=this.ReadyNexus('L',list);
					if(lcd!=null){
						//等边的情况可能导致角度不确定
						double angle=Mesh.cosine(len,cd.value,lcd.value);						
						list.add(vList.get(0));
						//需要3个点才可以确定方向
						if(Mesh.Normal(list.get(0), list.get(1), list.get(2)).z>0){
							angle=-angle;//保存的是顺逆时针关系
						}
						Command acd=this.ReadyNexus('∠',list);
						if(acd!=null){
							acd.value=angle;
						}else{
							acd=new Command('∠',list,angle);
							cList.add(acd);
						}										
						return acd;
					}
				}
			}
		}
		return null;
	}
	//将顶点连接成为线
	void AddLine(Vertex v1,Vertex v2){
		ArrayList<Vertex> vl=new ArrayList<Vertex>();
		vl.add(v1);
		vl.add(v2);
		Command cd=new Command('+',vl,0);
		cList.add(cd);
		cMap.put(cd, false);
	}	
	//添加命令，已有的命令则更新后执行
	void Add(char c,double value,ArrayList<Vertex> vList){
		//如果还没有顶点，那么退出
		if(vList==null||vList.size()==0){
			return;
		}
		clearMap();
		Command cd=null;
		if(c=='L'){
			//先确定单一的L关系，如果重复绘制也更新一次因为有可能为0
			cd=hypotaxis(vList);
			if(cd==null){
				cd=CheckTriangle(vList,value);
				if(cd==null){
					cd=ReadyNexus('-',vList);
					if(cd!=null){
						ErrorMsg="虚线不应设置长度！";
					}else{
						cd=new Command(c,vList,value);				
						cList.add(cd);
					}
				}					
			}else{
				cd.value=value;//相同的情况下更新值			
			}			
		}else{
			cd=ReadyNexus(c,vList);		
			if(cd==null){
				cd=new Command(c,vList,value);				
				cList.add(cd);
			}else if(cd.operate!='∈'&&c!='∈'){ 
				//包含的线无须移动,是点的连接
				if(cd.priority==0){
					return;//线移动无优先级属性，其他都有
				}
				cd.value=value;//相同的情况下更新值	
				// The caller's vertex list replaces the stored one, so the new order decides which
				// side RunCommand treats as the reference.
				cd.vertexs=vList;
			}
		}
		if(cd!=null){
			RunCommand(cd,null);
		}
	}
	//返回可以的撤销和重做
	boolean Undo(){
		Command cd=undo.pop();
		
		return !undo.empty();
	}
	
	boolean Redo(){
		Command cd=redo.pop();
		
		return !redo.empty();
	}
	//执行时查找命令用的
	private Command findCommand(Vertex v){
		Command cd=null;
		for(Command c:cList){
			//注意其他命令要优先
			//点不能用两次
			if(c.priority==0){
				continue;
			}
			//有这个点，又没找过
			if(!c.have(v)||cMap.get(c)){
				continue;
			}
			//选择出优先级最高的命令,要保证初始时就有优先级，可能是空指针,命令存在时才用到
			if(cd==null||cd.priority<=c.priority){
				cd=c;
			}
		}
		return cd;
	}
	//提取出相关的命令，用于筛选运动点然后影响周围的点
	void GleanPoint(){
		//把当前点梳理出来，生成新列表
		//快速筛选
		clearMap();
		Vertex cur=ManageV.CurrentV;
		if(cur!=null){
			vList.add(cur);
			// vList grows inside this loop, so the walk is breadth-first. Each command found is
			// marked before its vertices are added, so the inner loop ends once v has no unmarked
			// command left.
			for(int i=0;i<vList.size();i++){
				Vertex v=vList.get(i);
				while(true){
					Command cd=findCommand(v);
					if(cd==null){
						break;
					}
					//否则就找你到了相关的命令
					cMap.put(cd, true);
					//将同这些命令有联系的点也找出来
					for(Vertex linked:cd.vertexs){
						if(!vList.contains(linked)){
							vList.add(linked);
						}
					}
				}				
			}
			//找出离当前点最远的点
			double max=0;
			for(Vertex v:vList){
				double d=Mesh.Interval(v, cur);
				if(max<d){
					max=d;
					Center=v;
				}
			}
		}
	}
	//移动顶点可能会带动其它的顶点，也会带动其所在的线移动,
	//顺便也记录下了修改点的列表
	void MoveVertex(Vertex mv){
		//当前点为空，那么除去筛选,这种情况对于没有点的设置也可以
		if(mv==null){
			clearMap();
			return;
		}		
		//可以动的命令并且只能有一个，不再考虑直角等命令，都可以
		int count=0;
		Command cd=null;
		for(Command c:cList){
			if(cMap.get(c)){
				count++;
				cd=c;
			}
		}
		if(count==1){
			//只受一个命令的影响，那么如果在点线上，那么应该在线上移动			
			RunCommand(cd,ManageV.CurrentV);
		}else if(count>1){
			//锁定时直接移动当前点，否则依照点的旋转来改变其他命令的点
			if(ManageV.Lock2D){
				ManageV.CurrentV.x-=mv.x;
				ManageV.CurrentV.y-=mv.y;
				ManageV.CurrentV.z-=mv.z;				
			}else{			
				//移动的是旋转点，根据要旋转的点，所有其它的点以他为中心旋转
				MoveAngle(mv);
			}
		}
	}
	//根据旋转点产生周围点的旋转
	//以最远点为中心旋转，最远点、当前点和移动前的点构成三角形
	void MoveAngle(Vertex mv){
		Vertex cur=ManageV.CurrentV;
		//要得到正确的数值，移动点的方向关系要正确
		Vertex fullmv=new Vertex(cur.x-mv.x,cur.y-mv.y,cur.z-mv.z);
		//不能直接改center
		Vertex Ct=new Vertex();
		Ct.moveTo(Center);
		//最后3个点生成法向量，使旋转方向不变,先考慮ct,curv
		Vertex v=Mesh.Normal(cur,Ct,fullmv);
		double Angle=Mesh.GetTriangle2(cur, Ct, fullmv);
		if(v.z<0){
			Angle*=-1;//逆时针
		}
		Vertex rotation=new Vertex(0,0,(float)Angle);
		for(Vertex p:vList){
			if(p!=ManageV.CurrentV){
				mv.x=p.x-Ct.x;
				mv.y=p.y-Ct.y;
				mv.z=p.z-Ct.z;
				mv.RotateVertex(rotation);
				p.x=Ct.x+mv.x;
				p.y=Ct.y+mv.y;
				p.z=Ct.z+mv.z;
			}
		}
		
		//保持中心点到当前点的距离同移动前一致
		Mesh.setLength(cur, Ct, (float)Mesh.Interval(fullmv, Ct));
		//按中心点的位移平移其余的点
		mv.x=Ct.x-Center.x;
		mv.y=Ct.y-Center.y;
		mv.z=Ct.z-Center.z;
		for(Vertex p:vList){
			if(p!=ManageV.CurrentV){
				p.move(mv);
			}
		}
	}
	/**
	 * Runs each vertex's unmarked commands until none remain; angle commands append to vList, so
	 * the loop also reaches the vertices they move.
	 */
	private void Loop(){
		//依次执行列表中每个点上还未执行的命令
		for(int i=0;i<vList.size();i++){
			Command cd=findCommand(vList.get(i));
			while(cd!=null){
				RunCommand(cd,vList.get(i));
				cd=findCommand(vList.get(i));
			}			
		}
	}
	//删除与顶点相关的命令，顶点为空时全部删除
	void delNexus(Vertex V){
		if(V==null){
			cList.clear();
			cMap.clear();
			return;
		}

		for(Iterator<Command> it=cList.iterator();it.hasNext();){
			Command cd=it.next();
			if(cd.have(V)){
				it.remove();
				cMap.remove(cd);
			}
		}
	}
	/**
	 * v1 is passed as the mover, so the L branch's test on which end moved decides the side that
	 * gets adjusted.
	 */
	private void RunLine(Vertex v1,Vertex v2){
		//如果两点间有还未执行的长度命令，先执行它
		ArrayList<Vertex> vl=new ArrayList<Vertex>();
		vl.add(v1);
		vl.add(v2);
		Command ccd=ReadyNexus('L', vl);
		if(ccd!=null&&!cMap.get(ccd)){
			RunCommand(ccd,v1);
		}		
	}
	//第二个参数是当前点
	private void RunCommand(Command cd,Vertex mv){
		int size=cd.vertexs.size();
		Vertex vList[] =new Vertex[size]; 
		vList=cd.vertexs.toArray(vList);
		// Marked before the switch, so the chained RunLine and Inside calls do not rerun this
		// command.
		cMap.put(cd, true);		
		if(vList==null)
			return;		
		switch(cd.operate){
		    case 'L':
		    	//当前点是第二个点时，从第二个点开始设置长度
		    	if(mv==vList[1]){
		    		// Stored lengths scale by 0.3/Zoom into scene units: value 10 at Zoom 1 gives
		    		// 3.0, at Zoom 2 gives 1.5.
		    		Mesh.setLength(vList[1], vList[0], (float)cd.value*0.3f/ManageV.Zoom);
		    	}else{
		    		Mesh.setLength(vList[0], vList[1], (float)cd.value*0.3f/ManageV.Zoom);
		    	}
		    	break;
		    case '+':
		    	for(int i=1;i<cd.vertexs.size();i++){
		    		ManageV.jointing(cd.vertexs.get(i-1), cd.vertexs.get(i));
    			}
		    	break;
		    case '-':
		    	for(int i=1;i<cd.vertexs.size();i++){
		    		ManageV.joinDash(cd.vertexs.get(i-1), cd.vertexs.get(i));
    			}			
			    break;
		    //设置角度，逆时针为正
		    case '∠':
		    	// Dragging the third vertex reverses the chain and negates the angle, since it is
		    	// measured from the other side. The vertex left to move is appended to the field
		    	// vList, not to the local array.
		    	if(mv==vList[2]){
		    		RunLine(vList[2], vList[1]);
		    		Mesh.setAngle(vList[2], vList[1],vList[0], -cd.value);
		    		RunLine(vList[1], vList[0]);
		    		this.vList.add(vList[0]);
		    	}else{//默认作用点，否则鼠标不好抓点
		    		RunLine(vList[0], vList[1]);
		    		Mesh.setAngle(vList[0], vList[1],vList[2], cd.value);
		    		RunLine(vList[1], vList[2]);
		    		this.vList.add(vList[2]);
		    	}
		    	//顶点关系变化
		    	Inside(vList[0], vList[1]);
		    	Inside(vList[1], vList[2]);
		    	break;
		    //设置垂直
		    case '⊥':
		    	// The line holding the mover is the reference, or the first line when mv is null;
		    	// the other line is adjusted, with both lines' length commands run around it.
		    	if(mv==null||mv==vList[0]||mv==vList[1]){
		    		RunLine(vList[0], vList[1]);
		    		Mesh.setPerpendiclar(vList[0], vList[1],vList[2], vList[3]);
		    		RunLine(vList[2], vList[3]);
		    	}else{
		    		RunLine(vList[2], vList[3]);
		    		Mesh.setPerpendiclar(vList[2], vList[3],vList[0], vList[1]);
		    		RunLine(vList[0], vList[1]);
		    	}
		    	//点被影响时追随线动
		    	Inside(vList[0], vList[1]);
		    	Inside(vList[2], vList[3]);
		    	break;
		    //设置平行
		    case '∥':
		    	if(mv==null||mv==vList[0]||mv==vList[1]){
		    		RunLine(vList[0], vList[1]);
		    		Mesh.setParallel(vList[0], vList[1],vList[2], vList[3]);
		    		RunLine(vList[2], vList[3]);
		    	}else{
		    		RunLine(vList[2], vList[3]);
		    		Mesh.setParallel(vList[2], vList[3],vList[0], vList[1]);
		    		RunLine(vList[0], vList[1]);
		    	}
		    	//点被影响时追随线动
		    	Inside(vList[0], vList[1]);
		    	Inside(vList[2], vList[3]);
		    	break;
		    //点值等于长度值
		    case '∈':
		    	//点在线上值变化时，首先判断该点是否是控制点
		    	if(mv==vList[0]){
		    		//先计算出当前的值，然后改变控制值，但是没刷新
		    		cd.value=Mesh.Interval(mv, vList[1])*this.ManageV.Zoom/0.3f;
		    	}
		    	if(cd.value==0){
		    	    vList[0].moveTo(Mesh.bePart(vList[1],vList[2], 0));
		    	}else{
		    		vList[0].moveTo(Mesh.bePart(vList[1],vList[2], cd.value*0.3f/ManageV.Zoom));
		    	}	
		    	break;
		    case '▰':
		    	// Each run picks one random colour and fans the polygon from vertex 0: n vertices
		    	// give n−2 faces, so 4 give (0,1,2) and (0,2,3).
		    	float r,g,b;
		    	r=(float)Math.random();
		    	g=(float)Math.random();
		    	b=(float)Math.random();
		    	//以第一个点为公共点，拆分成三角形面
		    	for(int i=2;i<cd.vertexs.size();i++){
		    		int index=ManageV.draw.AddFace(cd.vertexs.get(0).index,cd.vertexs.get(i-1).index,cd.vertexs.get(i).index);
		    		ManageV.draw.Faces.get(index).SetColor(r, g, b, 1);
		    	}
		    	break;
		default:       
		     break;		
		}		
	}	
}
