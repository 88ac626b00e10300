/*
 * Singleton that starts TTAdSdk: init records the compliance popup switch for later reads, builds
 * a TTAdConfig from the app id, name and download-network choice, and attaches a custom controller
 * whose privacy answers come from AdKleinInitConfig. Init failures are only logged.
 */
package com.welvovio.adklein.toutiao.adapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.welvovio.adklein.ad.AdKleinInitConfig;
import com.welvovio.adklein.library.utils.LogUtils;

public class AggrTTSdk {

    public static AggrTTSdk instance;

    public static final String PLATFORM = "csj";

    /**
     * Stays 0 until init runs; init stores the caller's value before SDK setup, so it is kept even
     * if SDK initialization then fails.
     */
    public int compliancePopupSwitch = 0;

    public static AggrTTSdk getInstance() {

        if (instance == null) {

            synchronized (AggrTTSdk.class) {

                if (instance == null) instance = new AggrTTSdk();
            }
        }
        return instance;
    }

    public int getCompliancePopupSwitch() {
        return compliancePopupSwitch;
    }

    public void init(Context context, String appId, String appName, boolean directDownloadWifiOnly, AdKleinInitConfig adKleinInitConfig, int compliancePopupSwitch) {

        this.compliancePopupSwitch = compliancePopupSwitch;

        TTAdConfig.Builder builder = new TTAdConfig.Builder();

        //设置允许直接下载APK的网络类型
        if (directDownloadWifiOnly) {

            builder.directDownloadNetworkType(4);
        } else {

            builder.directDownloadNetworkType(4, 5, 6);
        }

        // Each method reads adKleinInitConfig when the SDK calls it, not at build time, so later
        // changes to that same config object are seen.
        TTCustomController ttCustomController = new TTCustomController() {

            @Override
            public boolean isCanUseWifiState() {

                return adKleinInitConfig.isCanUseWifiState();
            }

            @Override
            public boolean isCanUsePhoneState() {

                return adKleinInitConfig.isCanUsePhoneState();
            }

            @Override
            public boolean isCanUseLocation() {

                return adKleinInitConfig.isCanUseLocation();
            }

            @Override
            public String getDevOaid() {

                // When OAID use is off an empty string is returned instead of the default from
                // TTCustomController.
                return adKleinInitConfig.isCanUseOaid() ? super.getDevOaid() : "";
            }
        };

        TTAdConfig ttAdConfig = builder
                .appId(appId)
                .useTextureView(true)
                .appName(appName)
                .titleBarTheme(1)
                .allowShowNotify(true)//是否允许sdk展示通知栏提示
                .debug(false)//是否开启debug
                .supportMultiProcess(true)//是否支持多进程
                .customController(ttCustomController)
                .build();

        // The success callback is empty and fail only logs the code and message; nothing retries
        // or reports back to the caller of init.
        TTAdSdk.init(context, ttAdConfig, new TTAdSdk.InitCallback() {

            @Override
            public void success() {

            }

            @Override
            public void fail(int i, String s) {

                LogUtils.e("AdKleinSDK", "code:" + i + "msg:" + s);
            }
        });

    }

}
