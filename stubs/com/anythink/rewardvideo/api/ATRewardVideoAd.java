// Stand-in for the TopOn ad SDK: a rewarded video that plays through at once.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StubAdLoader;

import java.util.Map;

public class ATRewardVideoAd {

    private StubAdLoader loader;
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) {
        this.loader = new StubAdLoader(placementId);
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Extras are dropped, while the TopOn SDK hands them on with the request.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void load() {
        loader.load(new StubAdLoader.Listener() {
            @Override
            public void onFilled() {
                listener.onRewardedVideoAdLoaded();
            }

            @Override
            public void onNoFill(AdError adError) {
                listener.onRewardedVideoAdFailed(adError);
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return loader.checkAdStatus();
    }

    /**
     * Posts play start, reward, play end and close, in that order. Does nothing when no ad is
     * ready.
     */
    public void show(Activity activity) {
        final ATAdInfo adInfo = loader.take();
        if (adInfo == null) {
            return;
        }
        // No video plays and onReward follows play start at once, whereas the TopOn SDK plays a
        // video first.
        StubAdLoader.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdPlayStart(adInfo);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onReward(adInfo);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdPlayEnd(adInfo);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdClosed(adInfo);
            }
        });
    }
}
