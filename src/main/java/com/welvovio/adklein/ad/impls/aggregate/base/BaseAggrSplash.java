/*
 * Base type for splash ad wrappers, one subclass per ad network, holding the launching activity,
 * the container the splash is drawn into, placement id, timeout, an optional custom skip view and
 * the listeners a subclass reports load and splash events through. The static factory chooses the
 * subclass from a channel value and passes the constructor arguments through unchanged. The ad
 * type and the click-area limit are not constructor arguments; they are set afterwards through
 * their setters.
 */
package com.welvovio.adklein.ad.impls.aggregate.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrSplashListener;
import com.welvovio.adklein.am.adapter.splash.AmAggrSplash;
import com.welvovio.adklein.baidu.adapter.splash.BdAggrSplash;
import com.welvovio.adklein.gdt.adapter.splash.GDTAggrSplash;
import com.welvovio.adklein.hw.adapter.splash.HwAggrSplash;
import com.welvovio.adklein.ks.adapter.splash.KsAggrSplash;
import com.welvovio.adklein.mg.adapter.splash.MgAggrSplash;
import com.welvovio.adklein.p2;
import com.welvovio.adklein.toutiao.adapter.splash.TTAggrSplash;
import com.welvovio.adklein.y3;

import java.lang.ref.WeakReference;

public abstract class BaseAggrSplash {

    /**
     * Weak so a pending splash does not keep the activity from being collected; subclasses get
     * null from get() after it is gone.
     */
    public WeakReference<Activity> activityRef;
    public ViewGroup adContainer; //开屏广告容器
    public String placeId; //开屏广告位id
    public IAggrLoadListener adListener;
    public IAggrSplashListener splashListener;
    /**
     * Stored as given, with no range check; its unit and meaning are left to the subclass that
     * reads it.
     */
    public int timeout;
    public int splashLimitClickArea;//限制开屏点击区域
    public View skipView; //自定义跳过按钮
    public int adType;//广告类型

    public BaseAggrSplash(Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener adListener,
                          IAggrSplashListener splashListener, int timeout, View skipView) {
        this.activityRef = new WeakReference<>(activity);
        this.adContainer = adContainer;
        this.placeId = placeId;
        this.adListener = adListener;
        this.splashListener = splashListener;
        this.timeout = timeout;
        this.skipView = skipView;
    }

    /**
     * Its channel set differs from the reward-video factory: MG is handled here while SM and MIMO
     * are not, so those return null from this method.
     */
    public static BaseAggrSplash getAggrSplash(y3 channel, Activity activity, ViewGroup adContainer, String posId,
                                               IAggrLoadListener adListener, IAggrSplashListener splashListener, int timeout, View skipView) {

        BaseAggrSplash aggrSplash;

        switch (channel) {
            case CSJ:
                aggrSplash = new TTAggrSplash(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            case GDT:
                aggrSplash = new GDTAggrSplash(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            case MOBIUS:
                aggrSplash = new p2(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            case KS:
                aggrSplash = new KsAggrSplash(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            case BD:
                aggrSplash = new BdAggrSplash(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            case MG:
                aggrSplash = new MgAggrSplash(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            case HW:
                aggrSplash = new HwAggrSplash(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            case AM:
                aggrSplash = new AmAggrSplash(activity, adContainer, posId, adListener, splashListener, timeout, skipView);
                break;
            // Unlisted channels give null rather than throwing, so a caller must check before
            // calling load.
            default:
                aggrSplash = null;
                break;
        }

        return aggrSplash;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * Only stores the value; it stays 0 unless this is called, and nothing here validates it.
     */
    public void setSplashLimitClickArea(int limitClickArea) {
        this.splashLimitClickArea = limitClickArea;
    }

    public abstract void load();

    public abstract void show();

}
