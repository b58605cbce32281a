// Stand-in for the TopOn ad SDK: init does nothing; tests choose here what each placement fills with.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ATSDK {

    private static String TAG = "ATSDK::";

    /**
     * The ecpm a placement fills with when nothing was set for it.
     */
    private static final double DEFAULT_ECPM = 10.0;

    private static Map<String, Double> placementEcpm = new HashMap<>();

    public static void init(Context context, String appId, String appKey) {
        Log.d(TAG, "init appId:" + appId);
    }

    public static void integrationChecking(Context context) {
    }

    public static void setNetworkLogDebug(boolean debug) {
    }

    /**
     * Test hook: loads of this placement fill with the given ecpm from now on; null means "no fill".
     */
    public static void setPlacementEcpm(String placementId, Double ecpm) {
        placementEcpm.put(placementId, ecpm);
    }

    static Double fillEcpm(String placementId) {
        if (placementEcpm.containsKey(placementId)) {
            return placementEcpm.get(placementId);
        }
        return DEFAULT_ECPM;
    }
}
