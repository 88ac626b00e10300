/*
 * Wraps the ByteDance open ad SDK's full-screen video ad so it can serve as an aggregate
 * interstitial. The constructor creates a TTAdNative from the activity. load() builds an AdSlot,
 * requests one ad, keeps it and reports success or failure to loadListener. show() then plays the
 * kept ad with this object as the SDK interaction listener, and that listener maps show, click and
 * close onto interstitialListener. show() does nothing until a load has succeeded.
 */
package com.welvovio.adklein.toutiao.adapter.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.impls.aggregate.base.BaseAggrInterstitial;
import com.welvovio.adklein.ad.impls.aggregate.base.IAggrLoadListener;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrInterstitialListener;
import com.welvovio.adklein.library.utils.LogUtils;
import com.welvovio.adklein.toutiao.adapter.AggrTTSdk;

public class TTAggrInterstitial extends BaseAggrInterstitial implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    public TTAggrInterstitial(Activity activity, String placeId, IAggrLoadListener loadListener, IAggrInterstitialListener interstitialListener, float width, float height) {
        super(activity, placeId, loadListener, interstitialListener, width, height);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    public TTAdNative ttAdNative;

    @Override
    public void load() {
        // Ends early with the no-activity error when the activity reference is cleared or the
        // activity is finishing, so the SDK is never asked to load without a live host.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        // Orientation is fixed at 1 here, while the video adapters pass the caller's value.
        // Download type is 1 only when the compliance popup switch is exactly 1; any other value
        // gives 0.
        AdSlot adSlot = new AdSlot.Builder()
                .setExpressViewAcceptedSize(width, height)
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setOrientation(1)
                .setDownloadType(AggrTTSdk.getInstance().getCompliancePopupSwitch() == 1 ? 1 : 0)// 指定SDK下载App前是否需要弹窗提示
                .build();
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {


            @Override
            public void onError(int i, String s) {
                LogUtils.e("AdKleinSDK", "tt fullscreen load error " + i + " " + s);
                // The failure is tagged "csj" with the ad type, and the SDK code and message are
                // joined by one space: code 20001 with "no ad" becomes "20001 no ad".
                loadListener._onAdNotLoaded("csj", adType, i + " " + s);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // The ad is stored before the listener is told, so a show() started from
                // _onAdLoaded finds it.
                fullScreenVideoAd = ad;
                loadListener._onAdLoaded();
            }

            // Both cache callbacks are ignored, so "loaded" is reported before the video is
            // cached.
            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {

            }
        });
    }

    public TTFullScreenVideoAd fullScreenVideoAd;

    @Override
    public void show() {
        // With no activity or no loaded ad this returns silently, and the listener gets no error.
        if (activityRef.get() != null && fullScreenVideoAd != null) {
            fullScreenVideoAd.setFullScreenVideoAdInteractionListener(this);
            fullScreenVideoAd.showFullScreenVideoAd(activityRef.get());
        }
    }

    @Override
    public void onAdShow() {
        interstitialListener.onAdShow();
    }

    @Override
    public void onAdVideoBarClick() {
        interstitialListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        interstitialListener.onAdClosed();
    }

    /**
     * Completion and skip have no interstitial counterpart and are dropped.
     */
    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onSkippedVideo() {
    }

    @Override
    public void destroy() {

    }

}
