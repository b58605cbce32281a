// Stand-in for the TopOn ad SDK: one filled native ad.
package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;

import java.util.List;

public class NativeAd {

    private Context context;
    private ATAdInfo adInfo;
    private NativeAdContent content;
    private ATNativeEventListener eventListener;
    private ATNativeAdView preparedView;
    private View.OnAttachStateChangeListener attachListener;
    private boolean isImpressed = false;

    NativeAd(Context context, ATAdInfo adInfo, NativeAdContent content) {
        this.context = context;
        this.adInfo = adInfo;
        this.content = content;
    }

    public ATAdInfo getAdInfo() {
        return adInfo;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Nobody closes a stand-in ad, so the listener is never called.
     */
    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
    }

    /**
     * Replaces what the ad view holds with the renderer's view, then lets the renderer fill it in.
     */
    public void renderAdView(ATNativeAdView view, ATNativeAdRenderer<NativeAdContent> renderer) {
        View adContentView = renderer.createView(context, adInfo.getNetworkFirmId());
        view.removeAllViews();
        view.addView(adContentView);
        renderer.renderAdView(adContentView, content);
    }

    /**
     * The impression counts when the ad view gets attached to a window: onAdImpressed is called
     * then, once for this ad. The click views and layout params are not used.
     */
    public void prepare(final ATNativeAdView view, List<View> clickViews, FrameLayout.LayoutParams layoutParams) {
        preparedView = view;
        attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (isImpressed) {
                    return;
                }
                isImpressed = true;
                if (eventListener != null) {
                    eventListener.onAdImpressed(view, adInfo);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };
        view.addOnAttachStateChangeListener(attachListener);
    }

    public void destory() {
        if (preparedView != null) {
            preparedView.removeOnAttachStateChangeListener(attachListener);
            preparedView = null;
        }
        eventListener = null;
    }
}
