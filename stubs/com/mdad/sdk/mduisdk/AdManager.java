// Stand-in for the offerwall SDK: init only checks that the app id and key are given.
package com.mdad.sdk.mduisdk;

import android.content.Context;

public class AdManager {

    private static AdManager instance;

    private AdManager() {
    }

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Answers at once: onSuccess naming the app id and user id when the app id and key are both
     * non-empty, onFailure otherwise.
     */
    public void init(Context context, String appId, String userId, String appKey, String imei,
                     CommonCallBack callBack) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            callBack.onFailure("appId or appKey is empty");
            return;
        }
        callBack.onSuccess("init appId:" + appId + " userId:" + userId);
    }
}
