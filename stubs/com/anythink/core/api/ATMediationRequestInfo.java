// Stand-in for the TopOn ad SDK: a fallback ad source request; the stand-in never uses it.
package com.anythink.core.api;

public abstract class ATMediationRequestInfo {

    protected String adSourceId;

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }
}
