/*
 * Records a format mark's character type, its position and nesting state.
 */
package com.melralor.honors;

class FormatMark {
	float seat,end=0;
	char type;
	int state=0,nested=0;
	
	FormatMark(char ch){
		seat=0;
		type=ch;
	}
	
	FormatMark(char ch,float p){
		type=ch;
		seat=p;
	}
}
