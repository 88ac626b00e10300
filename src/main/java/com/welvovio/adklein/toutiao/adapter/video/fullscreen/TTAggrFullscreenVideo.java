/*
 * Wraps the ByteDance SDK's full-screen video ad so it can serve as an aggregate full-screen
 * video. load() requests one ad using the caller's orientation and keeps it, reporting the result
 * to loadListener. show() plays the kept ad with this object as the interaction listener. Show,
 * click, close, completion and skip each go straight to the matching method of
 * fullscreenVideoListener.
 */
package com.welvovio.adklein.toutiao.adapter.video.fullscreen;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.impls.aggregate.base.BaseAggrFullscreenVideo;
import com.welvovio.adklein.ad.impls.aggregate.base.IAggrLoadListener;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrFullscreenVideoListener;
import com.welvovio.adklein.library.utils.LogUtils;
import com.welvovio.adklein.toutiao.adapter.AggrTTSdk;

public class TTAggrFullscreenVideo extends BaseAggrFullscreenVideo implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

    public TTAggrFullscreenVideo(Activity activity, String placeId, int orientation, boolean autoPlayMuted, IAggrFullscreenVideoListener fullscreenVideoListener, IAggrLoadListener loadListener) {
        super(activity, placeId, orientation, autoPlayMuted, fullscreenVideoListener, loadListener);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    public TTAdNative ttAdNative;

    @Override
    public void load() {
        // Fails with the no-activity error when the host is gone or finishing, and makes no
        // request.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        // Only the code ID, deep link, orientation and download type are set; no accepted size is
        // given. Download type is 1 only when the compliance switch is exactly 1.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setOrientation(orientation)
                .setDownloadType(AggrTTSdk.getInstance().getCompliancePopupSwitch() == 1 ? 1 : 0)// 指定SDK下载App前是否需要弹窗提示
                .build();
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {


            @Override
            public void onError(int i, String s) {
                LogUtils.e("AdKleinSDK", "tt fullscreen load error " + i + " " + s);

                // Reports "csj", the ad type and "code message" joined by a space; for example
                // 40018 and "bad slot" become "40018 bad slot".
                loadListener._onAdNotLoaded("csj", adType, i + " " + s);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Set before the listener call so a show() triggered from it plays this ad.
                fullScreenVideoAd = ad;
                loadListener._onAdLoaded();
            }

            // Caching is not awaited; readiness is signalled as soon as the ad object arrives.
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
        // Does nothing, and raises no error, when the activity is gone or nothing has loaded.
        if (activityRef.get() != null && fullScreenVideoAd != null) {
            // The listener is attached before display so this display's callbacks reach the
            // forwarding methods below.
            fullScreenVideoAd.setFullScreenVideoAdInteractionListener(this);
            fullScreenVideoAd.showFullScreenVideoAd(activityRef.get());
        }
    }

    @Override
    public void onAdShow() {
        fullscreenVideoListener.onAdShow();
    }

    @Override
    public void onAdVideoBarClick() {
        fullscreenVideoListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        fullscreenVideoListener.onAdClose();
    }

    @Override
    public void onVideoComplete() {
        fullscreenVideoListener.onVideoComplete();
    }

    @Override
    public void onSkippedVideo() {
        fullscreenVideoListener.onSkippedVideo();
    }
}
