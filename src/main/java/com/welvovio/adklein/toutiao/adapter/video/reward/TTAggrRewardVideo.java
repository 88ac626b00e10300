/*
 * Wraps the ByteDance SDK's reward video ad so it can serve as an aggregate reward video. load()
 * requests one ad using the caller's orientation and stores it, reporting the result to
 * loadListener. show() plays the stored ad with this object as the interaction listener. The SDK's
 * show, click, close, completion, skip, playback error and reward callbacks are then passed on to
 * rewardVideoListener.
 */
package com.welvovio.adklein.toutiao.adapter.video.reward;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.impls.aggregate.base.BaseAggrRewardVideo;
import com.welvovio.adklein.ad.impls.aggregate.base.IAggrLoadListener;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrRewardVideoListener;
import com.welvovio.adklein.library.utils.LogUtils;
import com.welvovio.adklein.toutiao.adapter.AggrTTSdk;

public class TTAggrRewardVideo extends BaseAggrRewardVideo implements TTRewardVideoAd.RewardAdInteractionListener {


    public TTAggrRewardVideo(Activity activity, String placeId, int orientation, boolean autoPlayMuted, IAggrRewardVideoListener rewardVideoListener, IAggrLoadListener loadListener) {
        super(activity, placeId, orientation, autoPlayMuted, rewardVideoListener, loadListener);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);

    }

    public TTAdNative ttAdNative;

    @Override
    public void load() {
        // A missing or finishing activity produces the no-activity error and stops before the
        // request.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        // Download type is 1 only when the compliance popup switch is exactly 1, else 0.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setOrientation(orientation)
                .setDownloadType(AggrTTSdk.getInstance().getCompliancePopupSwitch() == 1 ? 1 : 0)// 指定SDK下载App前是否需要弹窗提示
                .build();
        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {


            @Override
            public void onError(int i, String s) {
                LogUtils.e("AdKleinSDK", "tt rewardvideo load error " + i + " " + s);
                // The failure detail is the SDK code and message joined by one space, tagged "csj"
                // with the ad type.
                loadListener._onAdNotLoaded("csj", adType, i + " " + s);

            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Stored first so that a show() triggered by _onAdLoaded has an ad to play.
                rewardVideoAd = ad;

                loadListener._onAdLoaded();
            }

            // Neither cache callback is used, so loaded is reported before the video is cached.
            @Override
            public void onRewardVideoCached() {

            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {

            }

        });
    }

    public TTRewardVideoAd rewardVideoAd;

    @Override
    public void show() {
        // Returns silently when there is no activity or no ad; the listener hears nothing.
        if (activityRef.get() != null && rewardVideoAd != null) {
            rewardVideoAd.setRewardAdInteractionListener(this);
            rewardVideoAd.showRewardVideoAd(activityRef.get());
        }
    }

    @Override
    public void onAdShow() {
        rewardVideoListener.onAdShow();
    }

    @Override
    public void onAdVideoBarClick() {
        rewardVideoListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        rewardVideoListener.onAdClose();
    }

    @Override
    public void onVideoComplete() {
        rewardVideoListener.onVideoComplete();
    }

    /**
     * A playback failure reaches the listener as one fixed video-error code; the SDK gives no
     * detail here.
     */
    @Override
    public void onVideoError() {
        rewardVideoListener.onError(AdKleinError.ERROR_VIDEO_ERR);
    }

    /**
     * onAdReward fires only when the verify flag is set; the amount and names are not passed on.
     */
    @Override
    public void onRewardVerify(boolean b, int i, String s, int i1, String s1) {
        // When the flag is false nothing is sent, so the listener gets neither a reward nor a
        // failure signal.
        if (b)
            rewardVideoListener.onAdReward();
    }

    @Override
    public void onSkippedVideo() {
        // A skip is passed on as a skip only; whether a reward follows depends on onRewardVerify
        // alone.
        rewardVideoListener.onSkippedVideo();
    }
}
