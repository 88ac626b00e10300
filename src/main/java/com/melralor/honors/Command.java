/*
 * A command pairs an operator character with a vertex list and a number. Its constructor derives a
 * priority from the operator. conform and have match vertices by object identity. out renders the
 * command as display text.
 */
package com.melralor.honors;

import java.util.ArrayList;

class Command { //命令项
	char operate; //命令符
	double value; //数值
	ArrayList<Vertex>vertexs; //顶点集合
    /**
     * Operators not listed in the constructor switch keep priority 0.
     */
    int priority = 0; //优先级 0-定理; 1-添字; 2-垂直平行; 3-角; 4-集合
    
	Command(char operate, ArrayList<Vertex>vertexs, double value){
		this.operate = operate;
		this.value = value;
		// The shallow clone isolates the list but keeps the same Vertex objects, so the identity
		// checks below still match.
		this.vertexs = (ArrayList<Vertex>)vertexs.clone();
		switch(operate){
		case '▰': ; priority = 0;break;
		case '+': ; priority = 0;break;
		case '-': ; priority = 0;break;
		case 'L': ; priority = 1;break;
		case '⊥':
		case '∥': ; priority = 2;break;
		case '∠': ; priority = 3;break;
		case '∈': ; priority = 4;break;
		}
	}

	/**
	 * Equal sizes are required, and each given vertex must occur here; duplicates are not counted,
	 * so [A,A] conforms to [A,B].
	 */
	boolean conform(ArrayList<Vertex>vertexs){ //是否符合顶点集合
		if (vertexs.size() != this.vertexs.size()) return false;
		for (Vertex e: vertexs){
			boolean have = false;
			for (Vertex i: this.vertexs)
				if (e == i) {
					have = true;
					break;
				}
			if (!have)
				return false;
		}
		return true;
	}
	
	boolean have(Vertex vertex){
		for (Vertex v: vertexs)
			if (v == vertex)
				return true;
		return false;
	}
	
	/**
	 * Angles are stored in radians and shown in degrees (π/2 prints as 90.0°). Each case reads
	 * fixed indices, so it needs that many vertices; an unlisted operator yields "".
	 */
	String out() { //显示字符串
		StringBuilder ret = new StringBuilder();
		switch(this.operate){
		case '+':
			for (Vertex i: vertexs)
				ret.append(i.name);
			break;
		case '-':
			ret.append("--");
			for (Vertex i: vertexs)
				ret.append(i.name);
			break;
		case 'L':
			ret.append(vertexs.get(0).name + vertexs.get(1).name + "=" + value);
			break;
		case '∠':
			ret.append("∠" + vertexs.get(0).name + vertexs.get(1).name + vertexs.get(2).name
				+ "=" + value * 180 / Math.PI + "°");
			break;
		case '∈':
			ret.append(vertexs.get(0).name + "∈" + vertexs.get(1).name + vertexs.get(2).name);
			break;
		case '▰':
			ret.append("▰");
			for (Vertex i: vertexs)
				ret.append(i.name);
			break;
		case '⊥':
			ret.append(vertexs.get(0).name + vertexs.get(1).name + "⊥" + vertexs.get(2).name + vertexs.get(3).name);
			break;
		case '∥':
			ret.append(vertexs.get(0).name + vertexs.get(1).name + "∥" + vertexs.get(2).name + vertexs.get(3).name);
			break;
		}
		return ret.toString();
	}
}
