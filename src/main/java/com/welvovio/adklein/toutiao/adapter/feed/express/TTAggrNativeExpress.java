/*
 * Loads native express feed ads through the Toutiao ad SDK and wraps each one for the aggregation
 * layer. load() requests up to three ads at a size converted from pixels to dp and registers this
 * object as the callback. For each returned ad, onNativeExpressAdLoad builds an
 * AggrNativeExpressData tagged csj that holds the ad and its express view. It then routes SDK
 * interaction events to the shared native express listener, links the data's render and release
 * calls to the ad's render and destroy, and turns a dislike choice into a close event. The full
 * list then goes to the load listener in one call.
 */
package com.welvovio.adklein.toutiao.adapter.feed.express;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.AdKleinNativeExpressAdDataListener;
import com.welvovio.adklein.ad.impls.aggregate.base.AggrNativeExpressData;
import com.welvovio.adklein.ad.impls.aggregate.base.BaseAggrNativeExpress;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrNativeExpressListener;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrNativeExpressLoadListener;
import com.welvovio.adklein.library.utils.LogUtils;
import com.welvovio.adklein.toutiao.adapter.AggrTTSdk;

import java.util.ArrayList;
import java.util.List;

public class TTAggrNativeExpress extends BaseAggrNativeExpress implements TTAdNative.NativeExpressAdListener {
    public TTAdNative ttAdNative;

    public TTAggrNativeExpress(Activity activity, String placeId, IAggrNativeExpressLoadListener loadListener, IAggrNativeExpressListener nativeExpressListener, float width, float height) {
        super(activity, placeId, loadListener, nativeExpressListener, width, height);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void load() {
        // Without a live activity the load ends with ERROR_NOACTIVITY, because the size conversion
        // needs its display metrics.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setAdCount((adCount > 3) ? 3 : adCount)
                .setExpressViewAcceptedSize(px2dp(activityRef.get(), width), Math.abs(height) < 0.00001 ? 0 : px2dp(activityRef.get(), height))
                .setImageAcceptedSize(640, 320)
                .setDownloadType(AggrTTSdk.getInstance().getCompliancePopupSwitch() != 1 ? 0 : 1)
                .build();
        ttAdNative.loadNativeExpressAd(adSlot, this);
    }

    @Override
    public void onError(int code, String message) {
        LogUtils.e("AdKleinSDK", "tt express native load error " + code + " " + message);
        loadListener._onAdNotLoaded("csj", adType, code + " " + message);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // A null or empty list is reported as ERROR_NOAD.
        if (ads == null || ads.size() == 0) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOAD);
        } else {
            ArrayList<AggrNativeExpressData> expressData = new ArrayList<>();
            for (TTNativeExpressAd ad : ads) {
                // The express view is taken at wrap time, before any render is started through the
                // data listener.
                AggrNativeExpressData<TTNativeExpressAd> data = new AggrNativeExpressData<TTNativeExpressAd>("csj", ad, ad.getExpressAdView());
                // Listeners are bound before the list is published, so events that follow a
                // caller's render reach nativeExpressListener.
                bindAdListener(ad, data);
                expressData.add(data);
            }
            loadListener._onAdLoaded(expressData);
        }

    }

    /**
     * Same conversion as the banner adapter: 720 px at density 2.0 gives 360.5, and a non-positive
     * density counts as 1.
     */
    private float px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        if (scale <= 0) {
            scale = 1;
        }
        return pxValue / scale + 0.5f;
    }

    private void bindAdListener(final TTNativeExpressAd expressAdData, final AggrNativeExpressData<TTNativeExpressAd> data) {
        // Every ad shares nativeExpressListener. Click and show events carry no ad, while render
        // failure and close pass the ad so the listener can tell which item it was.
        expressAdData.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                nativeExpressListener.onAdClicked();
            }

            @Override
            public void onAdShow(View view, int i) {
                nativeExpressListener.onAdShow();
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                LogUtils.e("AdKleinSDK", "tt express native render error " + i + " " + s);
                nativeExpressListener.onRenderFail(expressAdData, AdKleinError.ERROR_RENDER_ERR);
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
            }
        });
        // Lets the caller drive the SDK ad through the wrapper: render() starts rendering and
        // release() destroys the ad.
        data.setDataListener(new AdKleinNativeExpressAdDataListener<TTNativeExpressAd>() {
            @Override
            public void render(TTNativeExpressAd ad) {
                ad.render();
            }

            @Override
            public void release(TTNativeExpressAd ad) {
                ad.destroy();
            }
        });

        bindDislike(expressAdData);
    }

    private void bindDislike(final TTNativeExpressAd expressAdData) {
        // With no activity the dislike dialog is simply not bound; the ad is still delivered.
        if (activityRef.get() == null) {
            return;
        }
        expressAdData.setDislikeCallback(activityRef.get(), new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int i, String reason, boolean b) {
                LogUtils.i("AdKleinSDK", "tt express native close, reason = " + reason);
                // Only the close is reported, with the ad passed along; no view is removed and the
                // ad is not destroyed here.
                nativeExpressListener.onAdClose(expressAdData);
            }

            @Override
            public void onCancel() {

            }
        });
    }

}
