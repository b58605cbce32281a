// Stand-in for the TopOn ad SDK: native close button callback; the stand-in has no close button.
package com.anythink.nativead.api;

import com.anythink.core.api.ATAdInfo;

public interface ATNativeDislikeListener {
    void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo entity);
}
