// Stand-in for the offerwall SDK: init result callback.
package com.mdad.sdk.mduisdk;

public interface CommonCallBack {
    void onSuccess(String msg);

    void onFailure(String err);
}
