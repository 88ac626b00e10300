/*
 * Loads a ByteDance SDK splash ad and puts its view into the caller's container. load() builds an
 * AdSlot sized from the container, requests the ad with the base class's timeout and stores the
 * result. It reports loaded, failed or timed out to adListener. show() has to come after a
 * successful load. It swaps the container's content for the splash view and maps the SDK's click,
 * show, skip and time-over callbacks onto splashListener.
 */
package com.welvovio.adklein.toutiao.adapter.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.impls.aggregate.base.BaseAggrSplash;
import com.welvovio.adklein.ad.impls.aggregate.base.IAggrLoadListener;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrSplashListener;
import com.welvovio.adklein.library.utils.LogUtils;
import com.welvovio.adklein.toutiao.adapter.AggrTTSdk;

public class TTAggrSplash extends BaseAggrSplash {
    public TTAggrSplash(Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener loadListener, IAggrSplashListener splashListener, int splashLimitClickArea, View skipView) {
        super(activity, adContainer, placeId, loadListener, splashListener, splashLimitClickArea, skipView);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    public TTAdNative ttAdNative;
    public TTSplashAd ttSplashAd;

    @Override
    public void load() {
        // Same guard as in show(): a missing or finishing activity fails the load before any SDK
        // call.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            adListener._onAdNotLoaded(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        // Button type 2 is chosen only when splashLimitClickArea is 1; otherwise it is 1. Each
        // image dimension falls back on its own when the container is null or not yet laid out. A
        // 720x0 container requests 720x1920, and a null container requests 1080x1920.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setSplashButtonType(splashLimitClickArea == 1 ? 2 : 1)
                .setDownloadType(AggrTTSdk.getInstance().getCompliancePopupSwitch() == 1 ? 1 : 0)// 指定SDK下载App前是否需要弹窗提示
                .setImageAcceptedSize(adContainer == null || adContainer.getWidth() == 0 ? 1080 : adContainer.getWidth(),
                        adContainer == null || adContainer.getHeight() == 0 ? 1920 : adContainer.getHeight())
                .build();
        // The timeout field comes from the base class. Exactly one of the three callbacks below
        // reports the outcome to adListener.
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int i, String s) {
                LogUtils.e("AdKleinSDK", "tt splash load error " + i + " " + s);
                adListener._onAdNotLoaded("csj", adType, i + " " + s);
            }

            @Override
            public void onTimeout() {
                // A timeout is reported with the library's own timeout error, not with an SDK
                // code.
                adListener._onAdNotLoaded(AdKleinError.ERROR_TIMEOUT);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                ttSplashAd = ad;
                adListener._onAdLoaded();
            }
        }, timeout);
    }

    @Override
    public void show() {
        // Unlike the video adapters, show() reports a missing activity or a missing ad to
        // splashListener instead of returning silently.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            splashListener.onError(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        if(ttSplashAd == null) {
            splashListener.onError(AdKleinError.ERROR_NOAD);
            return;
        }
        // removeAllViews clears anything already in the container. With a null container the view
        // is fetched but attached nowhere.
        View view = ttSplashAd.getSplashView();
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(view);
            // Turning off the SDK countdown when a custom skip view is present only happens when
            // there is a container.
            if (skipView != null) {
                ttSplashAd.setNotAllowSdkCountdown();
            }
        }
        ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                splashListener.onAdClicked();
            }

            @Override
            public void onAdShow(View view, int i) {
                splashListener.onAdShow();
            }

            // Skip and time-over both become onAdClosed, so the listener can't tell them apart.
            @Override
            public void onAdSkip() {
                splashListener.onAdClosed();
            }

            @Override
            public void onAdTimeOver() {
                splashListener.onAdClosed();
            }
        });
    }
}
