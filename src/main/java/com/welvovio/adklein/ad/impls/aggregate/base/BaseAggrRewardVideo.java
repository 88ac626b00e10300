/*
 * Base type for reward-video ad wrappers, one subclass per ad network, holding the launching
 * activity, placement id, fullscreen orientation, sound flag and the two listeners a subclass
 * reports through. The static factory maps a channel value to the matching subclass and passes the
 * same arguments to it unchanged, so each subclass built here takes the same six constructor
 * arguments. A caller gets an instance from the factory, may set the ad type, and then drives it
 * through the abstract load and show that each subclass implements.
 */
package com.welvovio.adklein.ad.impls.aggregate.base;

import android.app.Activity;

import com.welvovio.adklein.ad.impls.aggregate.base.listener.IAggrRewardVideoListener;
import com.welvovio.adklein.am.adapter.reward.AmAggrRewardVideo;
import com.welvovio.adklein.baidu.adapter.reward.BdAggrRewardVideo;
import com.welvovio.adklein.gdt.adapter.video.reward.GDTAggrRewardVideo;
import com.welvovio.adklein.hw.adapter.reward.HwAggrRewardVideo;
import com.welvovio.adklein.ks.adapter.reward.KsAggrRewardVideo;
import com.welvovio.adklein.mimo.adapter.reward.MimoAggrRewardVideo;
import com.welvovio.adklein.sm.adapter.reward.SmAggrRewardVideo;
import com.welvovio.adklein.t2;
import com.welvovio.adklein.toutiao.adapter.video.reward.TTAggrRewardVideo;
import com.welvovio.adklein.y3;

import java.lang.ref.WeakReference;

public abstract class BaseAggrRewardVideo {

    /**
     * Held weakly so the wrapper does not keep a finished activity alive; get() returns null once
     * the activity has been collected, so subclasses must check it before use.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Not set by the constructor; stays 0 until setAdType is called.
     */
    public int adType;
    public String placeId;
    public int orientation;//广告全屏的方向
    public boolean volumeOn;//是否开启声音
    public IAggrRewardVideoListener rewardVideoListener;//回调接口
    /**
     * Separate from rewardVideoListener; both are stored exactly as passed, including null.
     */
    public IAggrLoadListener loadListener;

    public BaseAggrRewardVideo(Activity activity, String placeId, int orientation, boolean volumeOn,
                               IAggrRewardVideoListener rewardVideoListener,IAggrLoadListener loadListener) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.orientation = orientation;
        this.volumeOn = volumeOn;
        this.rewardVideoListener = rewardVideoListener;
        this.loadListener = loadListener;
    }

    /**
     * Returns null for any channel without a case here: MG, for example, has a splash wrapper in
     * BaseAggrSplash but falls to default in this switch, so callers must null-check the result
     * before calling load.
     */
    public static BaseAggrRewardVideo getAggrRewardVideo(y3 channel, Activity activity, String posId,
                                                         int orientation, boolean volumeOn,
                                                         IAggrRewardVideoListener rewardVideoListener,IAggrLoadListener loadListener) {

        BaseAggrRewardVideo aggrRewardVideo;

        switch (channel) {
            case CSJ:
                aggrRewardVideo = new TTAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case GDT:
                aggrRewardVideo = new GDTAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case KS:
                aggrRewardVideo = new KsAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case BD:
                aggrRewardVideo = new BdAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case AM:
                aggrRewardVideo = new AmAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case SM:
                aggrRewardVideo = new SmAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case MOBIUS:
                aggrRewardVideo = new t2(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case HW:
                aggrRewardVideo = new HwAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            case MIMO:
                aggrRewardVideo = new MimoAggrRewardVideo(activity, posId, orientation, volumeOn, rewardVideoListener,loadListener);
                break;
            default:
                aggrRewardVideo = null;
                break;
        }

        return aggrRewardVideo;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * Implemented per network subclass; the base class keeps no loaded state of its own for show
     * to check.
     */
    public abstract void load();

    public abstract void show();

}
