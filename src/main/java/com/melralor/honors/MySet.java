/*
 * A settings panel that shows account fields held by a mycloud object and passes user actions to
 * it or to the uihand handler. Both cloud and uihand are public fields assigned after
 * construction, and the listeners use them, so both must be set before the user interacts. Set
 * must be called to refresh the shown values whenever cloud changes. Logout clears the
 * credentials, saves them and posts message 4. Editing info asks for the password and posts 6 on a
 * match or 2 with an error text. Feedback is sent to cloud, or message 1 is posted when the box is
 * empty.
 */
package com.melralor.honors;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class MySet extends LinearLayout {
    private TextView id,nice,phone,email,score;
    private Button logout,editinfo;
    private Context myContext;
    public Button pay=null;
    private CheckBox autologin;
    public CheckBox SpeechInput;
    private Spinner decim;
    public mycloud cloud;
    private RadioGroup group;
    private TextView vip;
    public Handler uihand;

    public MySet(Context context) {
        super(context);
        myContext=context;
    }

    public MySet(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext=context;
        inflate(context, R.layout.myset, this);
        id=(TextView)findViewById(R.id.id_boby);
        nice=(TextView)findViewById(R.id.nickname);
        phone=(TextView)findViewById(R.id.phone);
        email=(TextView)findViewById(R.id.email);
        score=(TextView)findViewById(R.id.score);
        pay=(Button)findViewById(R.id.pay_bn);

        logout=(Button)findViewById(R.id.logout_bn);
        logout.setOnClickListener(v -> {
            new AlertDialog.Builder(myContext).setIcon(R.mipmap.report)
                    .setTitle("用户注销！").setMessage("用户注销后，将清空本地用户所有信息，并退出应用！")
                    .setNegativeButton(R.string.Ok, (dialog,which)->{
                        // The credentials are cleared before WriteINI so the saved file holds the
                        // logged-out state before message 4 is posted. payed is static on mycloud,
                        // so its reset is seen through every instance.
                        cloud.s_id=0;
                        cloud.s_name="";
                        cloud.s_password="";
                        cloud.s_email="";
                        cloud.s_phone="";
                        mycloud.payed=false;
                        cloud.WriteINI();
                        uihand.obtainMessage(4).sendToTarget();
        }).setPositiveButton(R.string.Cancal,null).show();
        });
        editinfo=(Button)findViewById(R.id.editinof_bn);
        editinfo.setOnClickListener(v -> {
            EditText p_ed=new EditText(myContext);
            // Input is masked and cut off at 15 characters. The check below compares it with the
            // stored password by exact string equality.
            p_ed.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            InputFilter[] filters={new InputFilter.LengthFilter(15)};
            p_ed.setFilters(filters);
            p_ed.setTransformationMethod(PasswordTransformationMethod.getInstance());
            new AlertDialog.Builder(myContext).setTitle("输入密码").setView(p_ed)
                    .setNegativeButton("确定", (dialog, which) -> {
                        if(p_ed.getText().toString().equals(cloud.s_password)){
                           uihand.obtainMessage(6).sendToTarget();

                        }else{
                            uihand.obtainMessage(2,"密码错误！").sendToTarget();
                        }
            }).setPositiveButton(R.string.Cancal,null).show();
        });
        autologin=(CheckBox)findViewById(R.id.AutoLogin);
        autologin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            cloud.setAutologin(isChecked);
        });

        decim=(Spinner)findViewById(R.id.decim);
        decim.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the item id plus one. Set converts back with decim - 1, so cloud.decim is
                // one-based: an id of 0 gives decim 1.
                cloud.setDecim((int)id+1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        vip=(TextView)findViewById(R.id.payed);

        EditText sug=(EditText)findViewById(R.id.suggest);
        Button submit=(Button)findViewById(R.id.submit);
        Button cancal=(Button)findViewById(R.id.cancal);
        submit.setOnClickListener(v -> {
            String ed=sug.getText().toString();
            // An empty box is not sent; message 1 reports it instead.
            if(!ed.isEmpty()){
                cloud.Feedback(ed);
            }else{
                uihand.obtainMessage(1,"还没有输入反馈信息！").sendToTarget();
            }
        });
        cancal.setOnClickListener(v -> {
            // Clears only the text box; nothing is sent to cloud.
            sug.getText().clear();
        });
    }

    /**
     * Does nothing while cloud is null. Pay, logout and edit are enabled only when a user name is
     * stored.
     */
    public void Set(){
        if(cloud!=null) {
            if (cloud.s_name.isEmpty()) {
                pay.setEnabled(false);
                logout.setEnabled(false);
                editinfo.setEnabled(false);
            } else {
                pay.setEnabled(true);
                logout.setEnabled(true);
                editinfo.setEnabled(true);
            }
            String str = "ID："+cloud.s_id;
            id.setText(str);

            // The account type picks the name label. An "HW" account also disables editing. Any
            // other type leaves the name field as it was.
            if(cloud.Account.equals("Math")) {
                str = "用户名：" + cloud.s_name;
                nice.setText(str);
            }else if(cloud.Account.equals("HW")){
                str = "用户名：" + cloud.s_name+"(华为帐号)";
                nice.setText(str);
                editinfo.setEnabled(false);
            }
            str = "手机号：" + cloud.s_phone;
            phone.setText(str);
            str = "邮箱：" + cloud.s_email;
            email.setText(str);
            decim.setSelection(cloud.decim-1);

            // mycloud.payed is read statically and decides the authorisation text shown in vip.
            if (mycloud.payed) {
                str = myContext.getString(R.string.goods) + "已授权应用";
                pay.setEnabled(false);
            } else {
                str = myContext.getString(R.string.goods) + "未授权";
                pay.setEnabled(true);
            }
            vip.setText(str);
            str = myContext.getString(R.string.score) + String.valueOf(mycloud.Score);
            score.setText(str);

            // If this changes the box's state, the listener above writes the same value back to
            // cloud through setAutologin.
            autologin.setChecked(cloud.autologin);
            pay.setEnabled(false);
        }
    }
}
