/*
 * Hosts the whole app in one activity: it walks the user from the update and version checks
 * through the login, register and privacy screens into a main workspace, then switches between its
 * panels. Work from other objects reaches the screen through the shared uiHand handler. The
 * mycloud, Branchs, views and keyboard all receive that same handler and send integer-coded
 * messages whose switch shows dialogs, opens screens or redraws functions. Init must run before
 * any workspace call, because it inflates mainView and sets every view field that Support, the
 * menu and the delete button later dereference. Global.currview and Global.preview record which
 * panel is shown and which workspace to return to.
 */
package com.melralor.honors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity  {

    /**
     * Workspace and panel fields stay null until Init runs; the login, register and about screens
     * use only the text and checkbox fields.
     */
    private CoordView myCoordView;
	private CheckBox e_autoLogin = null;
    private TextView    exitHint,t_prompt,t_id;
    private ToggleButton Lock2D;
    private RadioGroup  bn_group;
    private EditText    e_Userid,e_Name,e_Password,e_Again,e_Phone,e_Email;
	private selectStudio userGroup;
	private Calculus calculus;
    private Standard standard;
	private Mind mind;
    private MathSpace math_space;
	private Search funList;
	private KeyboardBuilder MathInput;
	public MySet mySet;
    private HelpTree help;
	private ImageButton delete_bn;
	private Voluation editVertex;
	/**
	 * True when the register layout was opened by EditInfo. It is handed to cloud.Register so the
	 * same form can serve both new accounts and edits.
	 */
	private boolean IsEditInfo=false;
	public Toolbar toolbar;//标题栏

	/**
	 * ShowView and HideView slide the overlay panels 11 to 13 in and out; the two alpha animations
	 * are used for workspaces 1 to 4. All four are loaded in Init.
	 */
	private Animation ShowView=null;
	private Animation HideView=null;
	private Animation alpha_in=null;
	private Animation alpha_out=null;

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		// MathInput is set only at the end of Init, so before the workspace exists a rotation
		// changes nothing here. After that, the Global screen metrics are refreshed first so that
		// MathInput.Reset and ResetBack size themselves from the new width, height and density.
		if(MathInput!=null){
			DisplayMetrics dis = getResources().getDisplayMetrics();
			Global.Density=dis.density;
			Global.sWidth=dis.widthPixels;
			Global.sHeight=dis.heightPixels;
			MathInput.Reset();
			calculus.page.ResetBack();
		}
        super.onConfigurationChanged(newConfig);
    }
	/**
	 * Holds the about dialog so that protocol_bn can dismiss it before the privacy dialog opens.
	 */
	private AlertDialog dialog=null;
	public	mycloud cloud=null;
	private Branchs Branch;
	/**
	 * The inflated workspace layout, kept so that leaving the register or protocol screens can
	 * restore it with setContentView without running Init again. Null means Init has not run, and
	 * those paths fall back to OpenLogin.
	 */
	private View  mainView=null;
	/**
	 * The modal wait dialog opened by message 20; messages 21 and 103 dismiss it and reset the
	 * field to null.
	 */
	private Dialog wait_dialog=null;

    private Long klein=SystemClock.elapsedRealtime();
    /* 以文字的方式异步显示 */
	@SuppressLint("HandlerLeak")
	public Handler uiHand = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
        	String sText;
        	switch (msg.what) {
			// Posted by the exit timer two seconds after the first back press; it hides the hint
			// and resets exitPending, so a later back press starts the sequence over.
			case -10:
				exitHint.setVisibility(View.GONE);
				exitPending=false;
				break;
			// A fatal report. The dialog cannot be cancelled, and pressing OK finishes the
			// activity.
			case -1:
				sText = (String) msg.obj;
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setIcon(R.mipmap.report)
						.setTitle("无网络服务，点击确定退出！")
                        .setCancelable(false)
				       	.setMessage(sText)
				       	.setPositiveButton(R.string.Ok, new android.content.DialogInterface.OnClickListener() {
								@Override
									public void onClick(DialogInterface dialog, int which) {
									finish();
								}
						});
				builder.show();
				break;
			case 1:
				sText = (String) msg.obj;
				new AlertDialog.Builder(MainActivity.this)
						.setIcon(R.mipmap.report)
						.setTitle(R.string.report)
						.setMessage(sText)
						.setPositiveButton(R.string.Ok,null)
						.show();
				break;
			case 2:
				sText = (String) msg.obj;
				new AlertDialog.Builder(MainActivity.this)
						.setIcon(R.mipmap.report)
						.setTitle(R.string.report)
						.setMessage(sText)
						.setPositiveButton(R.string.Ok,null)
						.show();
				// If the workspace was already built, the report returns to it; otherwise the user
				// lands on the login screen.
				if(mainView!=null)
					setContentView(mainView);
				else
					OpenLogin();
				break;
			case 3:
				/* 初始化进入核心工作区*/
				Init();
				break;	
			case 4:
				MainActivity.this.finish();
				break;
			case 5://版本更新。
				AlertDialog.Builder update = new AlertDialog.Builder(MainActivity.this);
				update.setIcon(R.mipmap.report)
			       	.setTitle(R.string.update_title)
			       	.setMessage(R.string.update)
			       	.setPositiveButton(R.string.Ok, new android.content.DialogInterface.OnClickListener() {
						 @Override
						public void onClick(DialogInterface dialog, int which) {
							Branch.DownLoadApk();
						 }
			         });
				update.show();
				break;
	       	 case 6://修改用户信息。
					EditInfo();
			      break;
	       	 case 8:
					 // Re-enables the pay button, which onClick disables on press, before showing
					 // the returned report.
					 if(MainActivity.this.mySet.pay!=null)
						 MainActivity.this.mySet.pay.setEnabled(true);

					 sText = (String) msg.obj;
					new AlertDialog.Builder(MainActivity.this)
							.setIcon(R.mipmap.report)
							.setTitle(R.string.report)
							.setMessage(sText)
							.setPositiveButton(R.string.Ok,null)
							.show();
					break;
			case 10://隐藏键盘
				MathInput.hideSystemKeyboard();
				break;
			case 11://显示系统键盘
				  MathInput.showKeyboard(1);
				break;
			 // Character 10 is the newline. The text is split into at most three functions:
			 // everything after the second newline stays in the third part, and an empty trailing
			 // part becomes null. For example, "a\nb" draws a and b, while "a\n" draws only a.
			 case 12://按行拆分后绘制函数
				 sText = (String) msg.obj;
				 int i=sText.indexOf(10);
				 if(i>=0){
					 int j=sText.indexOf("\n",i+1);
					 if(j<0){
						 String first=sText.substring(0,i);
						 String second=sText.substring(i+1,sText.length());
						 if(second.isEmpty())
							 myCoordView.DrawFun(first,null,null);
						 else
							 myCoordView.DrawFun(first,second,null);
					 }
					 else {
						 String first = sText.substring(0, i);
						 String second = sText.substring(i + 1, j);
						 String third = sText.substring(j + 1, sText.length());
						 if (third.isEmpty())
							 myCoordView.DrawFun(first, second, null);
						 else
							 myCoordView.DrawFun(first, second, third);
					 }
				 }
				 else{
					 myCoordView.DrawFun(sText,null,null);
				 }
				// Switches to the geometry view so the drawn curves are visible; Support returns
				// at once if that view is already shown.
				MainActivity.this.Support(1);
			 	break;
			 case 50:
				 // Score is a static counter on mycloud, raised before the increment is reported
				 // through cloud.Addup.
				 mycloud.Score++;
				 cloud.Addup(null,"1");
				 break;
			case 52:
				MainActivity.this.Support(5);
				break;
			case 68:
				Branch.OpenPay((String)msg.obj);
				break;
			case 99:
				String get_function=(String) msg.obj;
				MainActivity.this.cloud.ListExpression(get_function);
				break;
			case 100://切换视图。
				MainActivity.this.Support(msg.arg1);
				break;
	       	 case 101://获取函数列表，填入列表。
					 String get_model=(String) msg.obj;
		     	      MainActivity.this.funList.AddItem(get_model);
		     	      break;
	       	 case 102://获取种类列表，填入列表。
					 String get_vl=(String) msg.obj;
		     	      MainActivity.this.userGroup.AddItem(get_vl);
		     	      break;
	       	 // Loads the chosen function into the list, closes the wait dialog opened by message
	       	 // 20, and moves to the calculation view.
	       	 case 103:
					 String get_item=(String) msg.obj;
			     	      MainActivity.this.funList.LoadFun(get_item);
			     	      if(wait_dialog!=null){
			     	    	  wait_dialog.dismiss();
			     	    	  wait_dialog=null;
			     	      }
			     	      MainActivity.this.Support(2);
			     	      break;
			case 20://等待对话框。
					// The wait dialog cannot be cancelled by back or an outside touch, so only
					// message 21 or 103 removes it.
					ConstraintLayout layoutview = (ConstraintLayout) getLayoutInflater().inflate(R.layout.wait_dialog, null);
					wait_dialog=new Dialog(MainActivity.this);
					wait_dialog.setContentView(layoutview);
					wait_dialog.show();
					wait_dialog.setCancelable(false);
					wait_dialog.setCanceledOnTouchOutside(false);
				break;
			case 21:
					if(wait_dialog!=null){
						wait_dialog.dismiss();
						wait_dialog=null;
					}
					break;
			case -2://服务器消息
					 sText = (String) msg.obj;
				AlertDialog.Builder server = new AlertDialog.Builder(MainActivity.this);
					server.setIcon(R.mipmap.report)
					.setTitle("服务器")
					.setMessage(sText)
					.setPositiveButton(R.string.Ok,null)
					.show();
					break;
        	}

        	// Returning false reports the message as unhandled, so the Handler's own handleMessage
        	// still runs after this callback.
        	return false;
        }
    });
	
	 /* 自定制输入检查 */
	 private TextWatcher textWatcher=new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {	          
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	        		int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	        		int count) {
	        	t_prompt.setText("");
	        }
	  };
	
	/**
	 * Set by the first back press on a workspace; a second back press while it is true saves and
	 * exits.
	 */
	private boolean exitPending=false;
	 @Override
	    public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Only back is handled here. Views above 4 are overlays (list, help, settings), and
			// Support(0) returns from them to the workspace stored in Global.preview.
			if(keyCode==KeyEvent.KEYCODE_BACK) {
				/* 在列表、帮助或设置视图时，点击返回，回到前一个工作区 */
				if(Global.currview>4)
					this.Support(0);
				else {
					// exitHint is set only in Init, so it is null on the login, register and about
					// screens. Returning false there lets the system handle back.
					if(exitHint==null) /* 登录界面或关于界面点击返回，返回桌面 */
						return false;
					// On the second press, the user is signed out through cloud, the mind content
					// is saved and huahua.ExitCore runs before finish, in that order.
					if(this.exitPending){ /* 第 2 次点击，退出 */
						cloud.UserExit();
						mind.save();
						huahua.ExitCore();
						this.finish();
					}
					else{
						exitHint.setVisibility(View.VISIBLE);
						exitPending=true;
						/* 2 秒后隐藏退出提示 */
						final Timer timer = new Timer();
						TimerTask task = new TimerTask(){
	                        public void run() {
		                            uiHand.obtainMessage(-10).sendToTarget();
		                            timer.cancel();
	                        }
		                };
		                // A new Timer thread is started for each first press and ends once its task
		                // has run. The task only posts -10, so the view change happens on the main thread.
		                timer.schedule(task, 2000);
					}
				}
				return true;
			}
			else
				return super.onKeyUp(keyCode, event);
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to Branch, which starts the activities that report back here, such
		// as those from DownLoadApk, OpenPay or hwlogin.
		Branch.onActivityResult(requestCode ,resultCode , data);
	}

	/**
	 * Builds the non-visual helpers and starts the version checks. The first screen appears later,
	 * when cloud or Branch posts a message to uiHand, for example 3 for Init or 5 for an update.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			/**
			 * Android 9.0之后，给 WindowManager.LayoutParams 增加了 layoutInDisplayCutoutMode 属性
			 * 用来控制是否使用全屏空间
			 */
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			getWindow().setAttributes(lp);
		}


		 SharedPreferences sPreferences= this.getSharedPreferences("MathCompute",Context.MODE_PRIVATE);
		 // The flag is written only when a request is actually made. If the permission is already
		 // granted, the flag stays false and the check repeats on the next launch; once a request
		 // has been made, it is never asked again.
		 if(!sPreferences.getBoolean("getPemission",false)) { //每次安装后写权限确认
			 if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					 != PackageManager.PERMISSION_GRANTED){
				 requestPermissions(
						 new String[]{
								 Manifest.permission.WRITE_EXTERNAL_STORAGE,
								 Manifest.permission.RECORD_AUDIO},
						 0);
				 SharedPreferences.Editor spEditor=sPreferences.edit();
				 spEditor.putBoolean("getPemission",true);
				 spEditor.apply();
			 }
		 }
		 
		 // cloud and Branch share the one uiHand, and Branch also gets the cloud, so both can post
		 // results to the UI.
		 this.cloud=new mycloud(this);
		 this.cloud.uiHand=this.uiHand;

		 this.Branch=new Branchs(this);
		 this.Branch.cloud=this.cloud;
		 this.Branch.uiHand=this.uiHand;
		 this.Branch.checkUpdate();

		 /* 显示面板信息 */
		 DisplayMetrics dis = this.getResources().getDisplayMetrics();
		 Global.Density=dis.density;
		 Global.sWidth=dis.widthPixels;
		 Global.sHeight=dis.heightPixels;
		 // Both view counters start at 0, meaning no workspace is shown and none was shown before;
		 // Init's Support(2) is the first real switch.
		 Global.preview=0;
		 Global.currview=0;
		 this.cloud.GetNewVersion();

	}

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
	 }

	/* 判断 GPU 是否支持 OpenGL ES 3.0 */
	public boolean isSupportES3(){
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
		// 16, so 0x30000 means version 3.0.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return (info.reqGlEsVersion >= 0x30000);
	}

    private void OpenProtocol(){
    	// A modal privacy dialog. The key listener returns true for every key, so back cannot
    	// close it; only one of the two buttons can.
    	Dialog dialog = new Dialog(this);
		ConstraintLayout layoutview = (ConstraintLayout) getLayoutInflater().inflate(R.layout.privacy, null);
		TextView textView=layoutview.findViewById(R.id.textview30);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		Button ok_bn=layoutview.findViewById(R.id.user_agree);
		ok_bn.setOnClickListener(v -> {
			dialog.dismiss();
			// Agreeing only sets the flag in memory. Declining writes the flag with WriteINI and
			// then closes the activity.
			MainActivity.this.cloud.user_Protocol=true;
		});
		Button no_bn=layoutview.findViewById(R.id.noAgree_bn);
		no_bn.setOnClickListener(v -> {
			dialog.dismiss();
			MainActivity.this.cloud.user_Protocol=false;
			MainActivity.this.cloud.WriteINI();
            finish();
		});
		dialog.setContentView(layoutview);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setOnKeyListener((dialog1, keyCode, event) -> true);
    }
	private void OpenRegister(){
		// Opens an empty registration form. IsEditInfo is cleared so Register treats the
		// submission as a new account; the id field shows cloud.s_id.
		setContentView(R.layout.register);
		IsEditInfo=false;
		t_prompt=(TextView)findViewById(R.id.prompt);
		t_id=(TextView)findViewById(R.id.id_boby);
        e_Name=(EditText)findViewById(R.id.nickname);
        e_Name.addTextChangedListener(textWatcher);
        e_Password=(EditText)findViewById(R.id.password);
        e_Password.addTextChangedListener(textWatcher);
        e_Again=(EditText)findViewById(R.id.again);
        e_Again.addTextChangedListener(textWatcher);
        e_Phone=(EditText)findViewById(R.id.phone);
        e_Phone.addTextChangedListener(textWatcher);
        e_Email=(EditText)findViewById(R.id.email);
        e_Email.addTextChangedListener(textWatcher);
        String str="" + this.cloud.s_id;
		t_id.setText(str);
	}
    private void EditInfo(){
    	// Reuses the registration layout with the current account prefilled. The name field is
    	// disabled, so only the password, phone and email can change, and the button is relabelled
    	// before IsEditInfo is set for Register.
    	setContentView(R.layout.register);
		t_prompt=(TextView)findViewById(R.id.prompt);
		t_id=(TextView)findViewById(R.id.id_boby);
        e_Name=(EditText)findViewById(R.id.nickname);
        e_Name.setText(this.cloud.s_name);
        e_Name.setEnabled(false);
        e_Password=(EditText)findViewById(R.id.password);
        e_Password.setText(this.cloud.s_password);
        e_Password.addTextChangedListener(textWatcher);
        e_Again=(EditText)findViewById(R.id.again);
        e_Again.setText(this.cloud.s_password);
        e_Again.addTextChangedListener(textWatcher);
        e_Phone=(EditText)findViewById(R.id.phone);
        e_Phone.setText(this.cloud.s_phone);
        e_Phone.addTextChangedListener(textWatcher);
        e_Email=(EditText)findViewById(R.id.email);
        e_Email.setText(this.cloud.s_email);
        e_Email.addTextChangedListener(textWatcher);
        String str="" + this.cloud.s_id;
		t_id.setText(str);
		((Button)findViewById(R.id.Registe_bn)).setText("提交修改");
		IsEditInfo=true;
    }
    
    /*---------------------------------------------------------------------------------*
	 * 由布局中的按钮直接调用，用一个onclick接管所有按钮的服务
	 *---------------------------------------------------------------------------------*/
    public void onClick(View v) {
		// Wired from layout onClick attributes, so one method serves buttons from the login,
		// register, protocol and workspace layouts. Each case relies on the fields set up by
		// whichever of those screens is currently shown.
		switch (v.getId()){
		
        case R.id.login_bn://登录
	        	String temp=e_Userid.getText().toString();
	        	MainActivity.this.cloud.s_name=e_Name.getText().toString();
	        	MainActivity.this.cloud.s_password=e_Password.getText().toString();
	        	// All three fields must be non-empty; otherwise a report is posted and the login
	        	// is not attempted.
	        	if(temp.isEmpty()||MainActivity.this.cloud.s_name.isEmpty()||MainActivity.this.cloud.s_password.isEmpty()){
	        		//用户Id,用户名或密码未输入完整
	        		uiHand.obtainMessage(1,"用户信息不完整！").sendToTarget();
	        		break;
	        	}
	        	this.cloud.autologin=e_autoLogin.isChecked();	        	
	        	// The auto-login choice and the numeric id are stored on cloud before Login, which
	        	// reads them from there.
	        	this.cloud.s_id = Integer.parseInt(temp);
	        	this.cloud.Login();//登录
        	break;
        case R.id.to_regist_bn://转入到注册界面
				this.OpenRegister();
	        break;
        case R.id.Cancal_bn://从注册界面返回到登录界面
        	// Returns to the workspace only when it exists and the protocol has been accepted;
        	// otherwise the login screen is rebuilt.
        	if(mainView==null||!this.cloud.user_Protocol)
        		this.OpenLogin();
        	else
        		setContentView(mainView);
	        break;
        case R.id.Registe_bn://检查所以输入是否有效
	        	// Checks run in order and stop at the first failure, whose text goes to t_prompt:
	        	// name present and at most 15 characters, password present, both entries equal,
	        	// then password length. With the test length >= 15, lengths 6 to 14 pass, so a
	        	// 15-character password gets the length message.
	        	temp=e_Name.getText().toString();
	        	if(temp.isEmpty()){
	        		t_prompt.setText("请输入用户名！");	
	        		break;
	        	}
	        	else if(temp.length()>15){
	        		t_prompt.setText("用户名过长！");	
	        		break;
	        	}
	        	temp=e_Password.getText().toString();//检测密码输入是否合规;
	        	String temp1=e_Again.getText().toString();
	        	if(temp.isEmpty()){
	        		t_prompt.setText("密码不能为空！");	
	        		break;
	        	}
	        	if(!temp1.equals(temp)){
	        		t_prompt.setText("两次输入的密码不一致！");	
	        		break;
	        	}
	        	else{
	        		if(temp.length()<6||temp.length()>=15){
			        	t_prompt.setText("密码长度须在6-15个字符之间！");	
		        		break;
	        		}
	        	}	    
	        	// Name and password are trimmed before they are stored on cloud, but the length
	        	// checks above ran on the untrimmed text.
	        	this.cloud.s_name=e_Name.getText().toString().trim();
	        	this.cloud.s_password=e_Password.getText().toString().trim();
	        	this.cloud.s_phone=e_Phone.getText().toString();
	        	this.cloud.s_email=e_Email.getText().toString();
	        	this.cloud.Register(IsEditInfo);
        	break;
        case R.id.pay_bn:
        	// The button stays disabled until message 8 re-enables it.
        	v.setEnabled(false);
        	break;
        	
        case R.id.hwlogin:
        	Branch.hwlogin();
	        break;
        case R.id.close_title:
        	MathInput.showKeyboard(2);
	        break;
        case R.id.btn_geometry:
        	this.Support(1);
	        break;
        case R.id.btn_calcula:
        	this.Support(2);
	        break;
        case R.id.btn_standard:
        	this.Support(4);
	        break;
        case R.id.del_btn:
        	// The row's delete button carries its row index as an Integer tag.
        	this.funList.Remove((Integer) v.getTag());
        	break;
        case R.id.btn_talk:
			userGroup.Clear();
			this.cloud.ListModel("0");
        	this.Support(3);
	        break;
        case R.id.btn_delet:
        	if(Global.currview==1){
        	    // In the geometry view, one press removes a single selected item, in priority
        	    // order: the current M, else the current F, else the current V, whose links in
        	    // vCommand are cleared first.
        	    if(this.myCoordView.ManageV.CurrentM!=null)
        	        this.myCoordView.ManageV.DelCurrM();
        	    else{	
        	        if(this.myCoordView.ManageV.CurrentF!=null)
		        		this.myCoordView.ManageV.DelCurrF();
        	        else{
	                    this.editVertex.vCommand.clearNexus(this.myCoordView.ManageV.CurrentV);
	                    this.myCoordView.ManageV.DelCurrV();
        	    		}
		        }
        	    if(this.myCoordView.ManageV.CurrentM==null&&this.myCoordView.ManageV.CurrentV==null)
        	        this.delete_bn.setEnabled(false);
			    this.myCoordView.requestRender();
        	}
        	// Here selectLine may equal lines.size(), meaning the new-input row. For example, with
        	// 3 lines: index 3 only clears the input; index 2 removes the last line and clears the
        	// input; index 1 removes that line and shows the line that moves into index 1.
        	if(Global.currview==2){
        		int index=this.calculus.page.selectLine;
        		/**  当选择到更大的index，直接将字符串清空 */
        		if(index==this.calculus.page.lines.size())
        			this.calculus.page.setText("");
        		else if(index+1==this.calculus.page.lines.size()){
        			this.calculus.page.lines.remove(index);
        			/** 删除到最后一行，清空输入框 */
        			this.calculus.page.setText("");
        			}
        		else{
        			this.calculus.page.lines.remove(index);
        			this.calculus.page.setText(this.calculus.page.lines.get(index));
        		}
        		if(this.calculus.page.lines.size()==0)
        	        this.delete_bn.setEnabled(false);
        	}
        	break;
        case R.id.protocol_bn:
			// The about dialog is closed first so that the privacy dialog opens on its own.
			if(dialog!=null) {
				dialog.dismiss();
				dialog=null;
			}
			this.OpenProtocol();
        	break;
        case R.id.user_agree:
			cloud.user_Protocol=true;
			this.cloud.WriteINI();
			if(mainView!=null)
				setContentView(mainView);
			else
				OpenLogin();
        	break;
        case R.id.noAgree_bn:
			cloud.user_Protocol=false;
			this.cloud.WriteINI();
			this.OpenLogin();
        	break;
        case R.id.Exit_bn:
        	System.exit(0);
        	break;
	case R.id.lockButton:
		// The same toggle state goes both to the view's lock and to ManageV.ShowZ, followed by a
		// redraw.
		this.myCoordView.setLock(Lock2D.isChecked());
		this.myCoordView.ManageV.ShowZ(Lock2D.isChecked());
		this.myCoordView.requestRender();
		break;
		}            
	}
	
	/*****************************************************
	 * 菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();//新建立一个菜单渲染器
		inflater.inflate(R.menu.action_menu, menu);
		return true;
	}
	/* 处理菜单选择 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before Init there is no workspace, so menu choices are ignored.
		if(this.MathInput==null)
			return true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);//创建AlertDialog的对话框;
		// Every menu choice first calls showKeyboard(2), the same mode Support uses on each view
		// switch.
		MathInput.showKeyboard(2);

		LinearLayout layoutview;
	    switch(item.getItemId()){
	    case R.id.myset:
			Support(13);
	        break;
	    case R.id.save:
	    	// payed is static on mycloud. Without it, only a report is posted.
	    	if(!mycloud.payed)
	    		uiHand.obtainMessage(1,"此功能未授权！").sendToTarget();
	    	else{
    		// SaveFun is handed the calculation page, vCommand, the geometry manager and both
    		// handlers, so it can save from either workspace; its dialog reference lets it close
    		// itself.
    		SaveFun saveVersion =new SaveFun(this,null);
			saveVersion.cloud=this.cloud;
			saveVersion.page=calculus.page;
			saveVersion.vCommand=this.editVertex.vCommand;
			saveVersion.manage=this.myCoordView.ManageV;
			saveVersion.myHand=this.myCoordView.myhand;
			saveVersion.uiHand=this.uiHand;
			saveVersion.dialog=builder.setView(saveVersion).create();
			saveVersion.dialog.show();
	    	}
	        break;
	    case R.id.help:
	    	Support(12);//前往帮助文档
	    	break;
	    case R.id.load://加载列表
			if(funList.Local()){
				Support(11);
			}
			else
				uiHand.obtainMessage(1,"没有本地公式可使用！").sendToTarget();
	    	break;
	    case R.id.loadnet://加载列表
			// The server list is fetched again only when the current list came from local storage
			// or is empty. Otherwise the list already loaded is shown.
			if(this.funList.isLocal||this.funList.data.size()==0){
				this.funList.data.clear();
				this.cloud.LoadExpression("0");
			}
			Support(11);
	    	break;

	    case R.id.about:
			layoutview = (LinearLayout) getLayoutInflater().inflate(R.layout.about, null);
			TextView tv = layoutview.findViewById(R.id.VersionInfo);
			tv.setText("版本:" + this.cloud.versionName);
			builder.setView(layoutview).create();
			dialog = builder.show();
			break;
	    }
		return true;
	}

	/**
	 * Rebuilds the login form from the values stored on cloud. The password field is left empty,
	 * and Branch decides through IsHW how the hwlogin button is shown.
	 */
	public void OpenLogin(){
		this.setContentView(R.layout.login);
		 e_Userid=(EditText)findViewById(R.id.user_id);
		 e_Userid.setText(""+this.cloud.s_id);
		 e_Name=(EditText)findViewById(R.id.nickname);
		 e_Name.setText(this.cloud.s_name);
		 e_Password=(EditText)findViewById(R.id.password);
		 e_autoLogin=(CheckBox)findViewById(R.id.autoLogin);
		 ImageButton Button_hw = (ImageButton) findViewById(R.id.hwlogin);
		 this.Branch.IsHW(Button_hw);
	}
	
	/* 显示主要工作区 */
	private void Support(int view){
		// Switching to the view already shown does nothing. Views 1 to 4 are workspaces that
		// record themselves in Global.preview when closed; views 11 to 13 are overlays that leave
		// preview unchanged.
		if(view==Global.currview)
			return;
		/** 关闭所有显示视图 */
		switch(Global.currview){
		case 1://关闭几何绘图视图
			this.math_space.setVisibility(View.GONE);
			this.math_space.startAnimation(alpha_in);
			this.editVertex.setVisibility(View.GONE);
			Global.preview=1;
			break;
		case 2://关闭计算输入视图
			this.calculus.setVisibility(View.GONE);
			this.calculus.startAnimation(alpha_in);
			this.mind.setVisibility(View.GONE);
			Global.preview=2;
			break;
		case 3://关闭沟通交流界面
			this.userGroup.setVisibility(View.GONE);
			this.userGroup.startAnimation(alpha_in);
			Global.preview=3;
			break;
		case 4://关闭标准化显示界面
			this.standard.setVisibility(View.GONE);
			this.standard.startAnimation(alpha_in);
			Global.preview=4;
			break;	
		case 11://关闭函数列表视图
			this.funList.setVisibility(View.GONE);
			this.funList.startAnimation(this.HideView);
			break;
		case 12://关闭帮助视图
			this.help.setVisibility(View.GONE);
			this.help.startAnimation(this.HideView);
			break;
		case 13:
			this.mySet.setVisibility(View.GONE);
			this.mySet.startAnimation(this.HideView);
			break;
		default:
			break;
		}
		
		//默认返回值为2（计算界面）
		if(view==0){
			if(Global.preview>0)
				view=Global.preview;
			else
				view=2;
		}
		
		//开启指定视图
		switch(view){
		case 1://开启几何绘图视图
			this.MathInput.SetKeyLocal(6);
			this.math_space.setVisibility(View.VISIBLE);
			this.editVertex.setVisibility(View.VISIBLE);
			this.myCoordView.requestRender();
			this.bn_group.check(R.id.btn_geometry);
			break;
		case 2://开启计算输入视图
			this.MathInput.SetKeyLocal(1);
			this.calculus.setVisibility(View.VISIBLE);
			this.mind.setVisibility(View.VISIBLE);
			this.bn_group.check(R.id.btn_calcula);
			this.calculus.requestFocus();
			this.calculus.page.isUpdate=true;
			break;
		case 3://开启沟通交流界面
			this.userGroup.setVisibility(View.VISIBLE);
			this.bn_group.check(R.id.btn_talk);
			break;
		case 4://开启标准化视图
			this.standard.setVisibility(View.VISIBLE);
			this.standard.LeftValue.requestFocus();
			this.standard.setAnimation(alpha_out);
			break;
		case 11://开启公式列表视图
			this.funList.setVisibility(View.VISIBLE);
			this.funList.startAnimation(ShowView);
			break;	
		case 12://开启帮助视图
			this.help.setVisibility(View.VISIBLE);
			this.help.ShowHelp();
			this.help.startAnimation(ShowView);
			break;	
		case 13: //开启我的设置
			this.mySet.Set();
			this.mySet.setVisibility(View.VISIBLE);
			this.mySet.startAnimation(ShowView);
			break;
		default:
			break;
		}
		// After the switch, each control follows the view number: delete shows only on views 1 and
		// 2, the tab group only on 1 to 4, and the toolbar back arrow only above 3.
		this.MathInput.showKeyboard(2);
		if(view>2)
			this.delete_bn.setVisibility(View.GONE);
		else
			this.delete_bn.setVisibility(View.VISIBLE);

		if(view>4)
			this.bn_group.setVisibility(View.GONE);
		else
			this.bn_group.setVisibility(View.VISIBLE);

		if(view>3){//显示返回按钮
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else{//不显示返回按钮
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}

		// currview is updated last, so the close switch above still sees the view being left.
		Global.currview=view;
    }

	public void Init(){
		/* 要求 GPU 支持 ES 3.0 ，判断是否符合 */
		if(!isSupportES3()){
			uiHand.obtainMessage(1,"抱歉App必需的OpenGL3.0渲染技术本机不支持！").sendToTarget();
			return;
		}

		this.mainView = getLayoutInflater().inflate(R.layout.activity_main, null);;
		this.setContentView(this.mainView);

		ShowView = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rightin);
		HideView = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rightout);
		alpha_out = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.alpha);
		alpha_in = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.alpha_in);
		exitHint=(TextView)findViewById(R.id.baybay);
		Lock2D=(ToggleButton)findViewById(R.id.lockButton) ;
		myCoordView=(CoordView)findViewById(R.id.CoordView);
        myCoordView.info=(TextView)findViewById(R.id.textView);
        myCoordView.lineLeng=(TextView)findViewById(R.id.lineLeng);
	    myCoordView.info.setText("");
	    myCoordView.lineLeng.setText("");
	    myCoordView.uihand=this.uiHand;

	    // userGroup receives cloud and uiHand before the toolbar is set up, so its list requests
	    // can post results straight to the handler.
	    this.calculus=(Calculus)findViewById(R.id.calculus);
		this.userGroup=findViewById(R.id.userGroup);
	    this.userGroup.cloud=this.cloud;
	    this.userGroup.uiHand=this.uiHand;


	    /*添加工具栏*/
	    toolbar=(Toolbar)findViewById(R.id.calcult_toolbar);
	    this.setSupportActionBar(toolbar);
	    getSupportActionBar().setHomeButtonEnabled(false);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    // The toolbar's navigation arrow, shown by Support only above view 3, goes back through
	    // Support(0).
	    this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Support(0);
			}
		});
		this.calculus.uiHand=this.uiHand;
		this.calculus.page.uiHand=this.uiHand;
	    this.mind=(Mind)findViewById(R.id.reportbox);
	    // mind and the calculation page hold references to each other, and the speech player uses
	    // the page's speechHand.
	    this.mind.page=this.calculus.page;	
	    this.calculus.page.mind=this.mind;	
	    this.mind.play.speechHand=this.calculus.page.speechHand;
	    
	    this.standard=(Standard)findViewById(R.id.standard);
	    this.editVertex=(Voluation)findViewById(R.id.Voluation);
	    // vCommand and the coordinate view share the same ManageV and handler, so vertex edits and
	    // drawing act on one model.
	    this.editVertex.vCommand.myHand=this.myCoordView.myhand;
	    this.editVertex.vCommand.setManager(this.myCoordView.ManageV);
	    this.myCoordView.vCommand=this.editVertex.vCommand;
	    // The function list is given the page, vCommand and geometry manager so that a loaded
	    // function can be sent to either workspace.
	    this.funList=(Search)findViewById(R.id.listview);
	    this.funList.page=this.calculus.page;
	    this.funList.vCommand=this.editVertex.vCommand;
	    this.funList.manage=this.myCoordView.ManageV;
	    this.funList.uiHand=this.uiHand;
	    this.funList.myHand=this.myCoordView.myhand;
	    this.funList.cloud=this.cloud;
	    this.help=(HelpTree)findViewById(R.id.help);
	   
	    this.calculus.help=this.help;
	    this.mySet=(MySet)findViewById(R.id.myset);
	    this.mySet.cloud=this.cloud;
	    this.mySet.uihand=this.uiHand;
		
	    this.math_space=(MathSpace)findViewById(R.id.mathspace);
	    bn_group=(RadioGroup)findViewById(R.id.button_group);
	    this.delete_bn=(ImageButton)findViewById(R.id.btn_delet);
	    this.myCoordView.bn_Delete=this.delete_bn;
	    this.calculus.page.delete_bn=this.delete_bn;

	    bn_group.setEnabled(false);
	    // A long press clears everything in the current workspace: all geometry, or every
	    // calculation line plus the data held by huahua.ClearMem. Returning false leaves the long
	    // press unconsumed.
	    this.delete_bn.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(Global.currview==1){
			        	MainActivity.this.editVertex.vCommand.clearNexus(null);
			           	MainActivity.this.myCoordView.ManageV.ClearAll();
				}
				if(Global.currview==2){
					MainActivity.this.delete_bn.setEnabled(false);
		            MainActivity.this.calculus.page.ClearLine();
		            //清除所以储存的数据
					huahua.ClearMem();
		        }
				return false;
			}});   	
	    /*******************************************/
	    // 初始化输入面板
	    /*******************************************/
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    // The system soft keyboard is kept hidden, and KeyboardBuilder attaches its own math
	    // keyboard to the two registered inputs.
	    MathKeyboardView KeyboardViewTemplet = (MathKeyboardView)findViewById(R.id.fun_keyboardview);
        this.MathInput=new KeyboardBuilder(this, KeyboardViewTemplet, 0);
		this.MathInput.moveLayout=findViewById(R.id.ctlscroll);
		this.MathInput.KeyBoardScroll=findViewById(R.id.keyboardscroll);
		this.MathInput.registerEditText(this.calculus.page);
		this.MathInput.registerEditText(this.editVertex.vCommand);
		this.MathInput.cloud=this.cloud;
        // The calculation view opens first; Support relies on MathInput, so the keyboard has to be
        // built before this call.
        this.Support(2);
		this.cloud.check_code();
	}
}
