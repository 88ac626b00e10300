/*
 * Loads one banner ad through the Toutiao ad SDK and shows it in the given container. load()
 * requests a single express banner, keeps it in expressAd and reports the outcome to the load
 * listener. show() then makes this object the ad's interaction listener, binds the dislike dialog
 * and starts rendering. Render results, clicks, impressions and closes come back through the SDK
 * callbacks and go on to the banner listener, and a successful render puts the ad view in the
 * container in place of what it held. show() does nothing until a load has succeeded.
 */
package com.welvovio.adklein.toutiao.adapter.banner;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.impls.aggregate.base.BaseAggrBanner;
import com.welvovio.adklein.ad.impls.aggregate.base.IAggrLoadListener;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrBannerListener;
import com.welvovio.adklein.library.utils.LogUtils;
import com.welvovio.adklein.toutiao.adapter.AggrTTSdk;

import java.util.List;

public class TTAggrBanner extends BaseAggrBanner implements TTNativeExpressAd.ExpressAdInteractionListener {
    public TTAdNative ttAdNative;
    /**
     * Set only by a successful load; while it is null, show() and destroy() do nothing.
     */
    public TTNativeExpressAd expressAd;

    public TTAggrBanner(Activity activity, String placeId, ViewGroup adContainer, IAggrBannerListener bannerListener, IAggrLoadListener loadListener, int autoRefreshInterval, float width, float height) {
        super(activity, placeId, adContainer, bannerListener, loadListener, autoRefreshInterval, width, height);
        // The loader is built once from the constructor's activity and reused by each load() call.
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void destroy() {
        if (expressAd != null) {
            expressAd.destroy();
        }
    }

    @Override
    public void load() {
        // Stops with ERROR_NOACTIVITY when the weak reference is cleared or the activity is
        // finishing, because the size conversion below reads that activity's display metrics.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        // Sizes go from pixels to dp. A height within 0.00001 of zero is sent as 0, since
        // converting it would give 0.5. Download type is 1 only when the compliance popup switch
        // equals 1, and 0 otherwise.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(px2dp(activityRef.get(), width), Math.abs(height) < 0.00001 ? 0 : px2dp(activityRef.get(), height))
                .setDownloadType(AggrTTSdk.getInstance().getCompliancePopupSwitch() != 1 ? 0 : 1)
                .build();
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.e("AdKleinSDK", "tt banner load error " + code + " " + message);
                // SDK failures reach the load listener tagged csj with the ad type and a "code
                // message" string.
                loadListener._onAdNotLoaded("csj", adType, code + " " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads != null && ads.size() != 0) {
                    // Only the first ad is kept, matching the count of 1 requested.
                    expressAd = ads.get(0);
                    // A zero or negative interval leaves the SDK's slide interval untouched.
                    if (autoRefreshInterval > 0) {
                        expressAd.setSlideIntervalTime(autoRefreshInterval);
                    }
                    loadListener._onAdLoaded();
                } else {
                    loadListener._onAdNotLoaded(AdKleinError.ERROR_NOAD);
                }
            }
        });
    }

    @Override
    public void onAdClicked(View view, int i) {
        bannerListener.onAdClicked();
    }

    @Override
    public void onAdShow(View view, int i) {
        bannerListener.onAdShow();
    }

    @Override
    public void onRenderFail(View view, String s, int i) {
        LogUtils.e("AdKleinSDK", "tt banner render error " + i + " " + s);
        bannerListener.onError(AdKleinError.ERROR_RENDER_ERR);
    }

    @Override
    public void onRenderSuccess(View view, float w, float h) {
        // Clearing first means repeated successful renders leave one ad view in the container
        // instead of stacking them.
        adContainer.removeAllViews();
        adContainer.addView(view);
    }


    @Override
    public void show() {
        if (expressAd != null) {
            // The listener is attached before render() so the render callbacks reach this object.
            expressAd.setExpressInteractionListener(this);
            bindDislike(expressAd);
            expressAd.render();
        }
    }

    private void bindDislike(final TTNativeExpressAd ad) {
        if (activityRef.get() == null) {
            return;
        }
        ad.setDislikeCallback(activityRef.get(), new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int i, String reason, boolean b) {
                LogUtils.i("AdKleinSDK", "tt banner closed, reason = " + reason);
                bannerListener.onAdClose();
                // Closing notifies the listener, destroys the ad and empties the container, in
                // that order.
                ad.destroy();
                adContainer.removeAllViews();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Divides by screen density and adds 0.5; for example, 1080 px at density 3.0 gives 360.5. A
     * non-positive density is treated as 1.
     */
    private float px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        if (scale <= 0) {
            scale = 1;
        }
        return pxValue / scale + 0.5f;
    }
}
