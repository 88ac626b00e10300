package com.melralor.honors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the app's own server. Every call runs on its own thread (named "mycloud") and
 * reports through uiHand with the codes MainActivity handles. The settings live in the
 * "MathCompute" preferences.
 *
 * Protocol: POST to server + call name, the fields form-encoded (UTF-8) in the body, or in the
 * query when the body carries a zip; the answer is UTF-8 text (a zip for "course"). A status 200
 * carries the result, any other status the server's reason, shown to the user.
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

	private final SharedPreferences ini;
	private final File files;
	private final String server;

	mycloud(MainActivity main) {
		ini = main.getSharedPreferences("MathCompute", Context.MODE_PRIVATE);
		files = main.getFilesDir();
		// The address comes from res/values/cloud.xml unless the preferences name another one.
		String address = ini.getString("server", main.getString(R.string.cloud_server));
		server = address.endsWith("/") ? address : address + "/";
		ReadINI();
		autologin = ini.getBoolean("autologin", false);
		decim = ini.getInt("decim", 4);
		user_Protocol = ini.getBoolean("userProtocol", false);
	}

	/** The account fields as WriteINI stored them; a refused register or edit goes back to them. */
	private void ReadINI() {
		s_id = ini.getInt("id", 0);
		s_name = ini.getString("name", "");
		s_password = ini.getString("password", "");
		s_phone = ini.getString("phone", "");
		s_email = ini.getString("email", "");
	}

	void WriteINI() {
		ini.edit().putInt("id", s_id)
				.putString("name", s_name)
				.putString("password", s_password)
				.putString("phone", s_phone)
				.putString("email", s_email)
				.putBoolean("autologin", autologin)
				.putInt("decim", decim)
				.putBoolean("userProtocol", user_Protocol)
				.apply();
	}

	void setAutologin(boolean b) {
		autologin = b;
		WriteINI();
	}

	void setDecim(int d) {
		decim = d;
		huahua.SetDecim(d);
		WriteINI();
	}

	/* 登录：成功进入工作区(3)，被拒回到登录界面(2) */
	void Login() {
		new Thread(() -> {
			try {
				// The -1 limit keeps empty trailing lines, so "138\n\n5" still gives three fields.
				// An answer with fewer than three lines throws inside the try and sends code 2.
				String[] a = ask("login", null, "id", "" + s_id, "name", s_name, "password", s_password)
						.split("\n", -1);
				s_phone = a[0];
				s_email = a[1];
				// A score that is not a number also lands in the catch, so the user returns to the
				// login screen and nothing is written.
				Score = Integer.parseInt(a[2].trim());
				WriteINI();
				send(3, null);
			} catch (IOException | RuntimeException e) {
				send(2, reason(e));
			}
		}, "mycloud").start();
	}

	/* 注册新用户，或(edit)修改当前用户的信息 */
	void Register(boolean edit) {
		// Read before the thread starts, because s_password may already hold the new password that
		// the edit sends.
		final String old = ini.getString("password", "");
		new Thread(() -> {
			try {
				if (edit) {
					ask("edit", null, "id", "" + s_id, "old", old, "password", s_password,
							"phone", s_phone, "email", s_email);
					WriteINI();
					send(2, "用户信息已修改！");
				} else {
					s_id = Integer.parseInt(ask("register", null, "name", s_name, "password", s_password,
							"phone", s_phone, "email", s_email).trim());
					WriteINI();
					send(2, "注册成功！您的ID是：" + s_id);
				}
			} catch (IOException | RuntimeException e) {
				// Puts back the fields the form changed, so after a refused register or edit the
				// memory matches what WriteINI last stored.
				ReadINI();
				send(1, reason(e));
			}
		}, "mycloud").start();
	}

	void Feedback(String text) {
		call(1, "feedback", "id", "" + s_id, "password", s_password, "text", text);
	}

	void UserExit() {
		call(0, "exit", "id", "" + s_id, "password", s_password);
	}

	/* 询问服务器该用户是否已授权 */
	void check_code() {
		new Thread(() -> {
			try {
				// Only an answer of exactly "1", after trimming, sets payed; any other text clears
				// it.
				payed = ask("paid", null, "id", "" + s_id, "password", s_password).trim().equals("1");
			} catch (IOException e) {
				payed = false;
			}
		}, "mycloud").start();
	}

	/* 新版本(5)，服务器消息(-2)，无网络服务(-1) */
	void GetNewVersion() {
		new Thread(() -> {
			try {
				// The limit of 2 splits off the version code and keeps the rest, line breaks
				// included, as one message.
				String[] a = ask("version", null).split("\n", 2);
				// One answer may send both 5 and -2.
				if (Integer.parseInt(a[0].trim()) > BuildConfig.VERSION_CODE)
					send(5, null);
				if (a.length > 1 && !a[1].trim().isEmpty())
					send(-2, a[1].trim());
			} catch (IOException | RuntimeException e) {
				send(-1, "无法连接服务器：" + server);
			}
		}, "mycloud").start();
	}

	/* 课程列表，每页 20 行 */
	void ListModel(String lastId) {
		call(102, "courses", "after", lastId);
	}

	/* 下载课程压缩包，交给 selectStudio 解压后打开 */
	void LoadModel(String file, selectStudio studio) {
		new Thread(() -> {
			// getName drops the directories of the server's file name, e.g. "a/b.zip" is saved as
			// b.zip in the files directory.
			File zip = new File(files, new File(file).getName());
			try {
				HttpURLConnection c = open("course", null, "file", file);
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
					copy(in, out);
				}
				String path = studio.LoadCourse(zip);
				// An empty path from LoadCourse is reported like a refusal, its text shown through
				// reason.
				if (path.isEmpty())
					throw new ProtocolException("课程文件无法打开！");
				send(103, path);
			} catch (IOException | RuntimeException e) {
				// Here 21 is sent only on failure, always before the message.
				send(21, null);
				send(1, reason(e));
			}
		}, "mycloud").start();
	}

	/* id 为 null：给本用户加 laud 积分；否则记下本用户用 laud 积分换了课程 id */
	void Addup(String id, String laud) {
		if (id == null)
			call(0, "addup", "id", "" + s_id, "password", s_password, "n", laud);
		else
			call(0, "addup", "id", "" + s_id, "password", s_password, "course", id, "laud", laud);
	}

	/* 上传课程压缩包 */
	void SaveModel(File zip, String label, String laud) {
		new Thread(() -> {
			String text;
			try {
				text = ask("save", zip, "id", "" + s_id, "password", s_password, "file", zip.getName(),
						"label", label, "laud", laud);
				// The zip is deleted only once the server accepted it; a failed upload leaves it
				// in place.
				zip.delete();
			} catch (IOException | RuntimeException e) {
				text = reason(e);
			}
			send(21, null);
			send(1, text);
		}, "mycloud").start();
	}

	/* 云端公式，每页 15 行 */
	void LoadExpression(String lastFid) {
		call(101, "formulas", "after", lastFid);
	}

	/* 标题含 text 的公式 */
	void ListExpression(String text) {
		call(101, "formulas", "after", "0", "text", text);
	}

	void GetAlipaySign(String amount) {
		new Thread(() -> {
			try {
				send(68, ask("sign", null, "id", "" + s_id, "password", s_password, "amount", amount));
			} catch (IOException | RuntimeException e) {
				send(8, reason(e));
			}
		}, "mycloud").start();
	}

	void SetAliPay(String status) {
		call(0, "paystatus", "id", "" + s_id, "password", s_password, "status", status);
	}

	void setPayed() {
		payed = true;
	}

	/** Asks the server on a thread; the answer goes to uiHand as code (0: nowhere), a refusal as -2. */
	private void call(int code, String name, String... form) {
		new Thread(() -> {
			try {
				String text = ask(name, null, form);
				if (code != 0)
					send(code, text);
			} catch (IOException | RuntimeException e) {
				send(-2, reason(e));
			}
		}, "mycloud").start();
	}

	private void send(int what, Object obj) {
		uiHand.obtainMessage(what, obj).sendToTarget();
	}

	/** A refusal carries the server's own words; anything else means the server is out of reach. */
	private static String reason(Exception e) {
		// open and LoadModel put text for the user into ProtocolException; every other exception
		// gets the generic message.
		return e instanceof ProtocolException ? e.getMessage() : "无法连接服务器！";
	}

	private String ask(String name, File upload, String... form) throws IOException {
		try (InputStream in = open(name, upload, form).getInputStream()) {
			return read(in);
		}
	}

	/** Sends a call; a status other than 200 becomes a ProtocolException with the server's reason. */
	private HttpURLConnection open(String name, File upload, String... form) throws IOException {
		StringBuilder query = new StringBuilder();
		// Entries pair up as name, value; an odd last entry is ignored and a null value is sent as
		// empty.
		for (int i = 0; i + 1 < form.length; i += 2)
			query.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
		// With an upload the fields go into the query, because the body carries the zip.
		HttpURLConnection c = (HttpURLConnection) new URL(server + name
				+ (upload == null ? "" : "?" + query)).openConnection();
		// A connect timeout of 5 s and a read timeout of 20 s; a timeout is an IOException and is
		// shown as no connection.
		c.setConnectTimeout(5000);
		c.setReadTimeout(20000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", upload == null
				? "application/x-www-form-urlencoded; charset=UTF-8" : "application/zip");
		try (OutputStream out = c.getOutputStream()) {
			if (upload == null)
				out.write(query.toString().getBytes(StandardCharsets.UTF_8));
			else try (InputStream in = new FileInputStream(upload)) {
				copy(in, out);
			}
		}
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// The error stream may be null when the server sent no body.
			InputStream err = c.getErrorStream();
			String text = err == null ? "" : read(err);
			// An empty reason falls back to the status, e.g. "服务器错误：500".
			throw new ProtocolException(text.isEmpty() ? "服务器错误：" + c.getResponseCode() : text);
		}
		return c;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Decoding only after the whole body is collected keeps multi-byte characters that span
		// two reads whole.
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
