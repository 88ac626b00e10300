/*
 * Connects MainActivity to a cloud helper for login routing, payment and an app self-update. Pay
 * asks the cloud helper for a signature, and OpenPay runs the payment with that signature on a
 * worker thread, then reports back through uiHand messages. DownLoadApk queues a download with the
 * system DownloadManager and registers a receiver. On completion the receiver calls checkStatus,
 * which installs the APK through a FileProvider URI. downloadId and downloadManager are shared
 * between DownLoadApk and checkStatus, so a download must be started before the receiver can do
 * anything useful.
 */
package com.melralor.honors;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.util.Map;

class Branchs {
	/**
	 * cloud and uiHand start null, and checkUpdate, Pay and OpenPay dereference them, so the owner
	 * must assign both first.
	 */
	mycloud cloud = null;
	Handler uiHand = null;
	long downloadId = 0;
	DownloadManager downloadManager = null;
	private MainActivity main;
	
	Branchs(MainActivity main){
		this.main = main;
	}

	/**
	 * Only requestCode 0 together with resultCode 100 reopens the login screen; every other pair
	 * is ignored.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 0) {
			if (resultCode == 100) {
				main.OpenLogin();
			}
		}
	}

	void IsHW(ImageButton imagebutton) {
		imagebutton.setVisibility(View.GONE);
	}

	void hwlogin() {
	}

	/**
	 * A saved login is used only when autologin is on and the stored name is non-empty; otherwise
	 * the user is sent to the login screen.
	 */
	void checkUpdate() {
		if (cloud.autologin && !cloud.s_name.isEmpty())
			cloud.Login();
		else
			main.OpenLogin();
	}
	
	void Pay() {
		cloud.GetAlipaySign("68.00");
	}
	
	/**
	 * payV2 returns its result map directly, so it must wait for the payment to finish; the new
	 * thread keeps that wait off the caller. Results reach the UI only as uiHand messages: 1 when
	 * the status is "9000" (after setPayed), 8 otherwise, each carrying memo.
	 */
	void OpenPay(final String sign) {
		Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(main);
                Map<String,String> result = alipay.payV2(sign,true);
                String resultStatus = result.get("resultStatus");
                String resultInfo = result.get("result");
                String memo = result.get("memo");
                if(resultStatus.equals("9000"))	{
            		cloud.setPayed();
            		uiHand.obtainMessage(1, memo).sendToTarget();
                } else	
                	uiHand.obtainMessage(8, memo).sendToTarget();
                // Runs after either branch, so the cloud helper receives every status, not just
                // the one for a completed payment.
                cloud.SetAliPay(resultStatus);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
	}

	void DownLoadApk() {
        String url = "https://www.apphost.example/APP/mathparadise.apk";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("数学天堂版本更新");
        request.setDescription("Apk Downloading");
        request.setVisibleInDownloadsUi(true);
        String filename = "mathparadise.apk";
        // Saves under a fixed name in the app-specific external Downloads directory, which is the
        // file installAPK later opens.
        request.setDestinationInExternalFilesDir(main, Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager = (DownloadManager)main.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue's id is kept so checkStatus can find this download among all completions.
        downloadId = downloadManager.enqueue(request);
        //注册广播接收者，监听下载状态
        main.registerReceiver(receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
	
    /**
     * ACTION_DOWNLOAD_COMPLETE is broadcast for any download, which is why checkStatus filters by
     * downloadId.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //检查下载状态
            checkStatus();
        }
    };
 
    //检查下载状态
    private void checkStatus(){
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // If no row matches the id, nothing is done beyond closing the cursor.
        if (cursor.moveToFirst()){
            @SuppressLint("Range") int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Non-final states leave the receiver registered; success and failure both unregister
            // it, so it handles one final outcome per download.
            switch (status){
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    //正在下载，不做任何事情
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //完成
                    main.unregisterReceiver(receiver);
                    //安装App
                    @SuppressLint("Range") String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    installAPK(filename.replace("file://", ""));
                    break;
                case DownloadManager.STATUS_FAILED:
                    main.unregisterReceiver(receiver);
                    break;
            }
        }
        cursor.close();
    }
 
    private void installAPK(String file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File apkFile = new File(file);
 
        // The authority must match a provider declared for this app, and the file must lie under a
        // path that provider exposes; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(main, "com.melralor.honors.fileprovider", apkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
 
        main.startActivity(intent);
    }
}
