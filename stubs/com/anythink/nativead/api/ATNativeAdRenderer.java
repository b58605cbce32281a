// Stand-in for the TopOn ad SDK: the app's renderer for native ad content.
package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;

public interface ATNativeAdRenderer<T> {
    View createView(Context context, int networkFirmId);

    void renderAdView(View view, T ad);
}
