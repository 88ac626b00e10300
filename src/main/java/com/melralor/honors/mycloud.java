package com.melralor.honors;

import android.os.Handler;

import java.io.File;

/**
 * Client of the app's own server. Placeholder: "mycloud and the cloud server stand-in" fills it.
 */
public class mycloud {
	public int s_id = 0;
	public String s_name = "", s_password = "", s_phone = "", s_email = "";
	public String Account = "Math";
	public String versionName = BuildConfig.VERSION_NAME;
	public boolean autologin = false, user_Protocol = false;
	public int decim = 4;
	public Handler uiHand = null;
	public static boolean payed = false;
	public static int Score = 0;

	mycloud(MainActivity main) {
	}

	void Login() { /* mycloud and the cloud server stand-in */ }
	void Register(boolean edit) { /* mycloud and the cloud server stand-in */ }
	void WriteINI() { /* mycloud and the cloud server stand-in */ }
	void setAutologin(boolean b) { /* mycloud and the cloud server stand-in */ }
	void setDecim(int d) { /* mycloud and the cloud server stand-in */ }
	void Feedback(String text) { /* mycloud and the cloud server stand-in */ }
	void UserExit() { /* mycloud and the cloud server stand-in */ }
	void check_code() { /* mycloud and the cloud server stand-in */ }
	void GetNewVersion() { /* mycloud and the cloud server stand-in */ }
	void ListModel(String lastId) { /* mycloud and the cloud server stand-in */ }
	void LoadModel(String file, selectStudio studio) { /* mycloud and the cloud server stand-in */ }
	void Addup(String id, String laud) { /* mycloud and the cloud server stand-in */ }
	void SaveModel(File zip, String label, String laud) { /* mycloud and the cloud server stand-in */ }
	void LoadExpression(String lastFid) { /* mycloud and the cloud server stand-in */ }
	void ListExpression(String text) { /* mycloud and the cloud server stand-in */ }
	void GetAlipaySign(String amount) { /* mycloud and the cloud server stand-in */ }
	void SetAliPay(String status) { /* mycloud and the cloud server stand-in */ }
	void setPayed() { /* mycloud and the cloud server stand-in */ }
}
