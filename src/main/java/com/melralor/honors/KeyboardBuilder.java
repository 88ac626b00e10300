/*
 * Drives an in-app KeyboardView that switches between keyboards built lazily from XML (math,
 * function list, letters, geometry) and sends each key to whichever registered field last gained
 * focus. Focus listeners set edittype and the target field, then SetKeyLocal shows the matching
 * keyboard; onKey dispatches by edittype to CalculationPage, Geometry or a plain EditText. The
 * oldtype stack holds the previous KeyboardType, so the cancel key, and a key or text typed on the
 * function list, can return to it. showKeyboard scrolls moveLayout to one of three offsets, and
 * setKeyboardHeight sizes the keyboard's scroll area.
 */
package com.melralor.honors;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.Stack;

public class KeyboardBuilder {
	
	/**
	 * Each keyboard is built on first use in SetKeyLocal and then reused until Reset nulls it.
	 */
	private Keyboard mMathKeyboard = null;//数学键盘
	private Keyboard mFunctionList = null;//函数列表
	private Keyboard mNormalKeyboard = null;//英文键盘
	private Keyboard mGeometry = null;//作图专用键盘
	public MathKeyboardView mKeyboardView;//自定义键盘界面
	private Activity mActivity;
	private EditText normalItem;
	private CalculationPage page;
	private Geometry vCommand;
	private EditText modelItem;
	public mycloud cloud;
	/**
	 * Earlier KeyboardType values: pushed before switching with key -13 or -11, and popped on
	 * cancel and after a key or text on types 3 or 4.
	 */
	public Stack<Integer> oldtype = new Stack<Integer>();
	
	/**
	 * Target of key input: 1 page, 2 vCommand, 3 modelItem from focus, 4 normalItem from setFocus;
	 * -1 until one is chosen.
	 */
	private int edittype=-1;
	/**
	 * Keyboard shown: 1 math, 2 letters, 4 function list, 6 geometry; focus can also set 5, which
	 * has no case in SetKeyLocal, so the view keeps its previous keyboard.
	 */
	public int KeyboardType = -1;
	private float tx,ty;
	/**
	 * 0 at start, 1 after a touch down, 2 once a drag on page passes 10 pixels; at 2 onClick does
	 * not show the keyboard.
	 */
	private int touchstate=0;
	private boolean isSystemInput=false;
    public LinearLayout moveLayout;//键盘移动界面
    public ScrollView KeyBoardScroll;
	/**
	 * Last type given to showKeyboard, so repeating the same type does nothing.
	 */
	private int Show=-1;
    private InputMethodManager imm;
	
	/**
	 * The context is cast to Activity, so it must be one; a resource of 0 leaves the view without
	 * a keyboard until SetKeyLocal runs.
	 */
	public KeyboardBuilder(Context context,MathKeyboardView mykey,int resource) {
		mActivity = (Activity) context;
		mKeyboardView = mykey;
		mykey.setPreviewEnabled(false);
		if(resource!=0)
			mKeyboardView.setKeyboard(new Keyboard(mActivity, resource));
        imm =(InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理器
		KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
			
			@Override
			public void onText(CharSequence text) {
				// Text from the function list (or type 3) first restores the previous keyboard,
				// then goes to the active field.
				if(KeyboardType==4||KeyboardType==3)
				{
					SetKeyLocal(oldtype.pop());
				}	
				if(edittype==1)
				page.Insert(text);
				if(edittype==2)
				vCommand.Insert(text);
			}
			
			@Override
			public void swipeUp() {
				Log.i("KeyboardBuilder", "swipeUp");
			}
			
			@Override
			public void swipeRight() {
				Log.i("KeyboardBuilder", "swipeRight");
			}
			
			@Override
			public void swipeLeft() {
				Log.i("KeyboardBuilder", "swipeLeft");
			}
			
			@Override
			public void swipeDown() {
				Log.i("KeyboardBuilder", "swipeDown");
			}
			
			@Override
			public void onRelease(int primaryCode) {
			}
			
			@Override
			public void onPress(int primaryCode) {
			}
			
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				//当前焦点不是输入框则不响应
				if(!(mActivity.getWindow().getCurrentFocus() instanceof EditText))
				return;
				// Cancel pops the previous type and shows its cached keyboard, rebuilding it
				// through SetKeyLocal if Reset dropped it; with an empty stack nothing changes.
				if (primaryCode == Keyboard.KEYCODE_CANCEL) {
					//返回上一个键盘
					if(!oldtype.empty())
					{
						KeyboardType=oldtype.pop();
						switch(KeyboardType)
						{
						case 2:
							if(mNormalKeyboard==null)
								SetKeyLocal(2);
							else
							{
							mKeyboardView.setKeyboard(mNormalKeyboard);
							setKeyboardHeight();
							}
							break;
						case 1:
							if(mMathKeyboard==null)
								SetKeyLocal(1);
							else
							{
								mKeyboardView.setKeyboard(mMathKeyboard);
								setKeyboardHeight();
							}
							break;
						case 4:
							if(mFunctionList==null)
								SetKeyLocal(4);
							else
							{
							mKeyboardView.setKeyboard(mFunctionList);
							setKeyboardHeight();
							}
							break;
						case 6:
							if(mGeometry==null)
								SetKeyLocal(6);
							else
							{
							mKeyboardView.setKeyboard(mGeometry);
							setKeyboardHeight();
							}
							break;
						}
					}
				}else if (primaryCode == Keyboard.KEYCODE_SHIFT || primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {//Three mode transition
					ChangeKey();
					mykey.invalidateAllKeys();
				}else if (primaryCode == -10) {//系统输入法
					isSystemInput=true;
					showKeyboard(2);
					imm.showSoftInput(page, InputMethodManager.SHOW_FORCED);
					page.setInputType(page.getInputType());
		
				}else if (primaryCode == -13) {//Function list
					// Remembers the current type so cancel, or the next key, returns to it.
					oldtype.push(KeyboardType);
					if(mFunctionList==null)
						SetKeyLocal(4);
					else{
						KeyboardType=4;
						mykey.setKeyboard(mFunctionList);
						setKeyboardHeight();
					}
				}else if(primaryCode==-11){//Chinese and English keyboard change
					oldtype.push(KeyboardType);
					SetKeyLocal(2);				
				}
				else {
					 if(edittype==1&&page!=null){
						 // While page's suggestion popup is open every key passes null to it;
						 // otherwise Latin and Greek letters (a-z, A-Z, α-ω, Α-Ω by code point)
						 // are fed to it before page handles the key.
						 if(page.mind.isMessage)
						 {//智提词
							page.mind.Input(null);
						}
						 else if(primaryCode>=97&&primaryCode<=122||primaryCode>=65&&primaryCode<=90
								 ||primaryCode>=945&&primaryCode<=969||primaryCode>=913&&primaryCode<=937)
								 page.mind.Input(String.valueOf((char)primaryCode));
					//输入选项则输出
						page.InputKey(primaryCode, keyCodes);
					}
					 if(edittype==2&&vCommand!=null)
					 {
						 // For -99, keyCodes[0] carries 1 or 0 by whether key 42 of the geometry
						 // keyboard is on, so mGeometry must already be built, as focusing a
						 // Geometry field does.
						 if(primaryCode==-99)
						 {
							 //是否绘图
							keyCodes[0]=mGeometry.getKeys().get(42).on?1:0;  
						 }
						 vCommand.InputKey(primaryCode, keyCodes);
					 }
					 if(edittype==3&&modelItem!=null)
					 {//普通模式
						 int pos=modelItem.getSelectionStart();//获取光标位置
						 // Delete removes the char before the cursor and does nothing at position
						 // 0; any other code is inserted at the cursor as one char.
						 if(primaryCode==Keyboard.KEYCODE_DELETE)
						 {
							 if(pos>0)
							 modelItem.getText().delete(pos-1,pos);
						 }else {
							 modelItem.getText().insert(pos, Character.toString((char)primaryCode));
						}
					 }
					 if(edittype==4&&normalItem!=null)
					 {//中英模式
						 int pos=normalItem.getSelectionStart();//获取光标位置
						 if(primaryCode==Keyboard.KEYCODE_DELETE)
						 {
							 if(pos>0)
								 normalItem.getText().delete(pos-1, pos);
						 }
						 else 
						 {
							 normalItem.getText().insert(pos, Character.toString((char)primaryCode));
						 }
					 }
					
					// After one key on the function list the previous keyboard comes back; only
					// popped types 1 and 2 change the view, other types just update KeyboardType.
					if(KeyboardType==4||KeyboardType==3)
					{
						KeyboardType=oldtype.pop();
						switch(KeyboardType)
						{
						case 2:
							mykey.setKeyboard(mNormalKeyboard);
							break;
						case 1:
							mykey.setKeyboard(mMathKeyboard);
							break;
						}
						setKeyboardHeight();
					}	
				}
			}
		};
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
	}
	/**
	 * 改变键盘字母（大小写与希腊字母转换）
	 */
	private void ChangeKey()
	{
		// Only the letters keyboard is relabeled.
		if(KeyboardType!=2)
			return;
		// Each row has one char per key index; relabel marks the indexes that get relabeled, and
		// false keeps fixed keys such as '←' and '↙'.
		char[][] strings={
				{' ','a','b','c','d','e','f','←','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v',' ','w','x','y','z','_',' ','↙'},
				{' ','A','B','C','D','E','F','←','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V',' ','W','X','Y','Z','_',' ',' '},
				{' ','α','β','γ','δ','ε','ζ','←','η','θ','ι','κ','λ','μ','ν','ξ','ο','π','ρ','σ','τ','υ','φ','χ',' ','ψ','ω',' ',' ','_',' ',' '},
				{' ','Α','Β','Γ','Δ','Ε','Ζ','←','Η','Θ','Ι','Κ','∧','Μ','Ν','Ξ','Ο','∏','Ρ','Σ','Τ','Υ','Φ','Χ',' ','Ψ','Ω',' ',' ','_',' ',' '},
		};
		boolean[] relabel={false,true,true,true,true,true,true,false,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,false,true,true,true,true,false,false,false};
		List<Keyboard.Key> mLists = mKeyboardView.getKeyboard().getKeys();
		// Key 30 picks the Greek rows and key 24 the capital row of the pair: both on gives row 3,
		// Greek capitals; only key 24 gives row 1, Latin capitals; neither gives row 0.
		int selectedRow = 0;
		if(mLists.get(30).on)
			selectedRow=2;
		if(mLists.get(24).on)
			selectedRow++;
		// The last key is skipped; relabel has 32 entries, so the keyboard may have at most 33 keys.
		for (int i = 0,len=mLists.size()-1;  i < len; i++) {
			if(relabel[i])
			{
				mLists.get(i).label = String.valueOf(strings[selectedRow][i]);
				Keyboard.Key key=mLists.get(i);
				// Only keys with a positive code take the new char as code, so action keys with
				// negative codes keep their action while their label changes.
				if(key.codes[0]>0)
				{
					key.codes[0] =strings[selectedRow][i];
				}
			}
		}	
	}

	/**
	 * Sets KeyboardType even for a type with no case, builds the keyboard on first use, shows it
	 * and resets the panel height.
	 */
	public void SetKeyLocal(int type)
	{
		KeyboardType=type;
		Keyboard k=null;
		switch(type)
		{
		case 1://math
			if(mMathKeyboard == null)
				mMathKeyboard = new Keyboard(mActivity, R.xml.mathkeyboard);
			k= mMathKeyboard;
			mKeyboardView.setKeyboard(k);
			break;
		case 4://function list
			if(mFunctionList==null)
				mFunctionList=new Keyboard(mActivity, R.xml.function);
			k= mFunctionList;
			mKeyboardView.setKeyboard(k);
			break;
		case 2://normal
			
			if(mNormalKeyboard==null)
				mNormalKeyboard=new Keyboard(mActivity, R.xml.normal);
			mNormalKeyboard.getKeys();
			k=mNormalKeyboard;
			mKeyboardView.setKeyboard(k);
			break;
		case 6:
			if(mGeometry==null)
				mGeometry=new Keyboard(mActivity, R.xml.geometry);
			k= mGeometry;
			mKeyboardView.setKeyboard(k);
			break;
		}
		setKeyboardHeight();
	}
	/**
	 * Focus picks the target by the text of view.toString(), so the class name must appear there:
	 * CalculationPage gets the math keyboard, Geometry the geometry one, and AppCompatEditText
	 * type 5.
	 */
	public void registerEditText(EditText editText){
		//注册事件时改变
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					String name=view.toString();
					if (name.contains("CalculationPage")){
						page = (CalculationPage) view;
						edittype=1;
						//生成数学键盘
						SetKeyLocal(1);
						showKeyboard(0);
					}else if(name.contains("Geometry")){
						vCommand=(Geometry) view;
						edittype=2;
						SetKeyLocal(6);
						showKeyboard(0);
					}else if(name.contains("AppCompatEditText")){
						modelItem=(EditText) view;
						SetKeyLocal(5);
						edittype=3;
					}
				}
			}
		});
		
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A drag on page sets touchstate to 2, so the click that ends it does not bring
				// the keyboard back.
				if(touchstate==2)
					return;
				showKeyboard(0);
			}
		});
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The view handles the event itself first, since returning true below stops its
				// default handling.
				v.onTouchEvent(event);
				if(v==normalItem&&edittype==4){
					// For the setFocus field the system keyboard is hidden on every touch.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}else if (v==page) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Start point of the touch, compared on each move.
						tx= event.getX();
						ty= event.getY();
						touchstate=1;
						break;
					case MotionEvent.ACTION_MOVE:
						float x,y;
						x= event.getX();
						y= event.getY();
						// The sizes of dx and dy are summed, so a drag of 20 right and 20 up
						// counts as a move too.
						if(Math.abs(tx-x)+Math.abs(ty-y)>10){
							touchstate=2;
							showKeyboard(2);
						}
						break;
					default:
						break;
					}
				}
				else {
					// Touches on other fields reset touchstate so their clicks show the keyboard
					// again.
					touchstate=1;
				}
				return true;
			}
		});
	}
	public void hideSystemKeyboard()
	{
		// Only undoes what key -10 did, and needs page to be set.
		if(!isSystemInput)
			return ;
		
		if(page!=null)
		{
			isSystemInput=false;
			imm.hideSoftInputFromWindow(page.getWindowToken(), 0);
		}
	}
		
	/**
	 * 输入法输入功能
	 * @param primaryCode
	 */
	public void SpeechInputCtrl(int primaryCode)
	{
		// Sends the code with null keyCodes to the math or geometry field; other edit types ignore
		// it.
		if(edittype==1&&page!=null)
		{			
			page.InputKey(primaryCode, null);
		}
		if(edittype==2&&vCommand!=null)
		{
			vCommand.InputKey(primaryCode, null);
		}
	}
	
	/**
	 * 重置键盘至原状态
	 */
	public void Reset()
	{
		// Cached keyboards are dropped so they are rebuilt from XML, undoing label and code
		// changes made by ChangeKey.
		mMathKeyboard = null;
		mFunctionList = null;
		mNormalKeyboard = null;
		mGeometry = null;
		// Rebuilds and shows the keyboard for the current type.
		SetKeyLocal(KeyboardType);
	}
	/**
	 * 改变键盘显示位置
	 * @param type
	 */
	public void showKeyboard(int type)
	{
		// Type 0 scrolls to the origin, 1 by the panel height of 200 dp and 2 by 300 dp, both
		// negative so content moves down; at density 2 these are 400 and 600 pixels. Without
		// moveLayout only Show is recorded.
		if(type==Show)
			return ;
		if(moveLayout!=null)
		{
			int mheight=setKeyboardHeight();
			switch(type)
			{
			case 0:moveLayout.scrollTo(0, 0);
				break;
			case 1:moveLayout.scrollTo(0, -mheight);
				break;
			case 2:moveLayout.scrollTo(0, -(int)(300*Global.Density));
				break;
			}
		}
		Show=type;
	}
	private int setKeyboardHeight()
	{
		if(KeyBoardScroll!=null)
		{
			// Always 200 dp in pixels, e.g. 400 at density 2; returns 0 when KeyBoardScroll is
			// unset.
			int height=(int)(200*Global.Density);
			KeyBoardScroll.getLayoutParams().height=(height);
			return height;
		}
		return 0;
	}
	/**
	 * Routes later keys to text as a plain field; no keyboard is changed here.
	 */
	public void setFocus(EditText text)
	{
		edittype=4;
		normalItem=text;
	}
}
