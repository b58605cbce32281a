// Stand-in for the TopOn ad SDK: an interstitial (also used for full-screen video) that closes at once.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StubAdLoader;

public class ATInterstitial {

    private StubAdLoader loader;
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        this.loader = new StubAdLoader(placementId);
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        loader.load(new StubAdLoader.Listener() {
            @Override
            public void onFilled() {
                listener.onInterstitialAdLoaded();
            }

            @Override
            public void onNoFill(AdError adError) {
                listener.onInterstitialAdLoadFail(adError);
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return loader.checkAdStatus();
    }

    /**
     * Posts show and close, in that order. Does nothing when no ad is ready.
     */
    public void show(Activity activity) {
        final ATAdInfo adInfo = loader.take();
        if (adInfo == null) {
            return;
        }
        // Nothing is shown and close follows at once; the TopOn SDK calls close only when the user
        // dismisses the ad.
        StubAdLoader.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialAdShow(adInfo);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialAdClose(adInfo);
            }
        });
    }
}
