// Stand-in for the TopOn ad SDK: a splash ad that shows a plain "AD" view.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATMediationRequestInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StubAdLoader;

import java.util.Map;

/**
 * The fallback request and the timeout are not used: the stand-in answers every load at once.
 */
public class ATSplashAd {

    private StubAdLoader loader;
    private ATSplashAdListener listener;

    public ATSplashAd(Context context, String placementId, ATMediationRequestInfo requestInfo,
                      ATSplashAdListener listener, int fetchAdTimeout) {
        this.loader = new StubAdLoader(placementId);
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public boolean isAdReady() {
        return loader.isReady();
    }

    public void loadAd() {
        loader.load(new StubAdLoader.Listener() {
            @Override
            public void onFilled() {
                listener.onAdLoaded();
            }

            @Override
            public void onNoFill(AdError adError) {
                listener.onNoAdError(adError);
            }
        });
    }

    /**
     * Adds the ad view to the container, then posts onAdShow and onAdDismiss. Does nothing when no
     * ad is ready.
     */
    public void show(Activity activity, ViewGroup container) {
        final ATAdInfo adInfo = loader.take();
        if (adInfo == null) {
            return;
        }
        TextView adView = new TextView(activity);
        adView.setText("AD");
        adView.setTextColor(Color.WHITE);
        adView.setBackgroundColor(Color.DKGRAY);
        adView.setGravity(Gravity.CENTER);
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        StubAdLoader.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(adInfo);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdDismiss(adInfo, null);
            }
        });
    }

    public void onDestory() {
        loader.take();
    }
}
