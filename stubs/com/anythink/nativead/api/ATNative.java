// Stand-in for the TopOn ad SDK: native ad requests.
package com.anythink.nativead.api;

import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StubAdLoader;

import java.util.Map;

public class ATNative {

    private Context context;
    private String placementId;
    private StubAdLoader loader;
    private ATNativeNetworkListener listener;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.loader = new StubAdLoader(placementId);
        this.listener = listener;
    }

    /**
     * Extras are dropped, while the TopOn SDK hands them on with the request.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void makeAdRequest() {
        loader.load(new StubAdLoader.Listener() {
            @Override
            public void onFilled() {
                listener.onNativeAdLoaded();
            }

            @Override
            public void onNoFill(AdError adError) {
                listener.onNativeAdLoadFail(adError);
            }
        });
    }

    /**
     * Hands out the filled ad once; null when nothing is filled.
     */
    public NativeAd getNativeAd() {
        ATAdInfo adInfo = loader.take();
        if (adInfo == null) {
            return null;
        }
        // The texts are made up here; the TopOn SDK gives the network's creative.
        NativeAdContent content = new NativeAdContent("Ad " + placementId,
                "Stand-in native ad for placement " + placementId);
        return new NativeAd(context, adInfo, content);
    }
}
