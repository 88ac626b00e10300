/*
 * Launch gate for the privacy policy. If the stored consent flag in the "MathCompute" preferences
 * is true, it goes straight to MainActivity. Otherwise it shows a dialog that can only be closed
 * by its two buttons: agree stores true and opens MainActivity, disagree stores false and closes
 * the activity.
 */
package com.melralor.honors;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class Cover extends Activity {
    private FrameLayout adContainer;

    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    private SwitchCompat switchJump;
    private TextView tvSkip;
    private List<String> permissionList = new ArrayList<>();
    private ConstraintLayout clButton;
    private Dialog privacyDialog =null;
    private static final String AGREE_PRIVACY_POLICY = "userProtocol";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("MathCompute", Activity.MODE_PRIVATE);
        boolean userAgree = preferences.getBoolean(AGREE_PRIVACY_POLICY, false);
        // jumpMain also calls finish, so this activity does not stay on the back stack under
        // MainActivity.
        if (userAgree) jumpMain();//标记跳过隐私政策声明
        else showPrivacyPolicyDialog();
    }

    private void showPrivacyPolicyDialog() {
        View view = getLayoutInflater().inflate(R.layout.privacy, null);
        TextView textView30 =  view.findViewById(R.id.textview30);
        textView30.setMovementMethod(LinkMovementMethod.getInstance());
        Button btnAgree = view.findViewById(R.id.user_agree);
        btnAgree.setOnClickListener(v ->{
            // privacyDialog is assigned before show(), so it is non-null by the time either button can
            // be pressed.
            privacyDialog.dismiss();
            SharedPreferences preferences = getSharedPreferences("MathCompute", Activity.MODE_PRIVATE);
            preferences.edit().putBoolean(AGREE_PRIVACY_POLICY, true).apply();
            jumpMain();
        });
        Button  btnDisagree = view.findViewById(R.id.noAgree_bn);
        btnDisagree.setOnClickListener(v ->{
            privacyDialog.dismiss();
            SharedPreferences preferences = getSharedPreferences("MathCompute", Activity.MODE_PRIVATE);
            // Disagreeing stores false, so the dialog is shown again on the next launch.
            preferences.edit().putBoolean(AGREE_PRIVACY_POLICY, false).apply();
            finish();
        });
        privacyDialog = new Dialog(this);
        privacyDialog.setContentView(view);
        // setCancelable(false) blocks touches outside the dialog, and the key listener below
        // consumes every key, including back. That leaves the two buttons as the only way to close
        // it.
        privacyDialog.setCancelable(false);
        privacyDialog.show();
        privacyDialog.setOnKeyListener((dialog, keyCode, event) ->  true);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void jumpMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();

    }
}
