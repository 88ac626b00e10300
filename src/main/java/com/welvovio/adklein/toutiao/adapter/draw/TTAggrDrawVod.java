/*
 * Loads draw-style express video ads through the Toutiao ad SDK and passes them to the aggregation
 * layer as wrapped ad data. load() checks the activity, builds a request for adCount ads at the
 * stored size and registers this object as the SDK callback, so the result arrives in onError or
 * onNativeExpressAdLoad. Each returned ad is wrapped together with the shared draw listener, and
 * the whole list goes to the load listener in one call. show() and destroy() have empty bodies
 * here.
 */
package com.welvovio.adklein.toutiao.adapter.draw;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.welvovio.adklein.ad.AdKleinDrawVodAdListener;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.impls.aggregate.base.BaseAggrDraw;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrDrawListener;
import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrDrawLoadListener;
import com.welvovio.adklein.library.utils.LogUtils;
import com.welvovio.adklein.toutiao.adapter.AggrTTSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TTAggrDrawVod extends BaseAggrDraw implements TTAdNative.NativeExpressAdListener {
    public TTAdNative ttAdNative;

    public TTAggrDrawVod(WeakReference<Activity> activityRef, String placeId, IAggrDrawLoadListener loadListener, int adCount, IAggrDrawListener mDrawListener, float width, float height) {
        super(activityRef, placeId, loadListener, adCount, mDrawListener, width, height);
        // The loader uses whatever activity the reference holds at construction time.
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activityRef.get());
    }

    @Override
    public void destroy() {

    }

    @Override
    public void load() {
        // A cleared or finishing activity ends the load at once with ERROR_NOACTIVITY.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOACTIVITY);
            return;
        }
        // Unlike the banner and feed adapters, width and height are passed as given with no
        // pixel-to-dp conversion, and adCount is not capped. Download type is 1 only when the
        // compliance popup switch is 1.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setAdCount(adCount)
                .setExpressViewAcceptedSize(width, height)
                .setDownloadType(AggrTTSdk.getInstance().getCompliancePopupSwitch() != 1 ? 0 : 1)
                .build();
        ttAdNative.loadExpressDrawFeedAd(adSlot, this);
    }


    @Override
    public void show() {

    }

    @Override
    public void onError(int code, String message) {
        LogUtils.e("AdKleinSDK", "tt native draw load error " + code + " " + message);
        // Load errors are reported tagged csj with the ad type and a "code message" string.
        loadListener._onAdNotLoaded("csj", adType, code + " " + message);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // A null or empty result counts as no fill and is reported as ERROR_NOAD.
        if (ads == null || ads.size() == 0) {
            loadListener._onAdNotLoaded(AdKleinError.ERROR_NOAD);
        } else {
            // Each ad gets its own wrapper, and all wrappers share mDrawListener. The list keeps
            // the SDK's order, so three ads give three wrappers in the same order.
            ArrayList<AdKleinDrawVodAdListener> aggrDrawAdKleinDrawVodAdDatas = new ArrayList<>();
            for (TTNativeExpressAd ad : ads) {
                TTAggrDrawAdKleinDrawVodAdData aggrDrawAdKleinDrawVodAdData = new TTAggrDrawAdKleinDrawVodAdData(mDrawListener);
                aggrDrawAdKleinDrawVodAdData.setTtNativeExpressAd(ad);
                aggrDrawAdKleinDrawVodAdDatas.add(aggrDrawAdKleinDrawVodAdData);
            }
            loadListener._onAdLoaded(aggrDrawAdKleinDrawVodAdDatas);
        }
    }
}
