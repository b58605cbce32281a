// Stand-in for the TopOn ad SDK: the load and fill logic every stand-in ad type shares.
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the fill of one placement. A load answers on the main looper: it fills with the ecpm set
 * through ATSDK.setPlacementEcpm (10.0 when unset), or reports "no fill" when that ecpm is null.
 */
public class StubAdLoader {

    private String placementId;
    private ATAdInfo adInfo;

    public StubAdLoader(String placementId) {
        this.placementId = placementId;
    }

    public void load(final Listener listener) {
        final Double ecpm = ATSDK.fillEcpm(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (ecpm == null) {
                    listener.onNoFill(new AdError("4001", "no fill, placementId:" + placementId));
                } else {
                    adInfo = new ATAdInfo(placementId, ecpm);
                    listener.onFilled();
                }
            }
        });
    }

    public boolean isReady() {
        return adInfo != null;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(isReady(), adInfo);
    }

    /**
     * Hands out the filled ad and forgets it, since a shown ad is no longer ready. Null when
     * nothing is filled.
     */
    public ATAdInfo take() {
        ATAdInfo filled = adInfo;
        adInfo = null;
        return filled;
    }

    /**
     * Posts the steps to the main looper, in order.
     */
    public static void post(Runnable... steps) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable step : steps) {
            handler.post(step);
        }
    }

    public interface Listener {
        void onFilled();

        void onNoFill(AdError adError);
    }
}
