// Stand-in for the TopOn ad SDK: the filled ad's info.
package com.anythink.core.api;

public class ATAdInfo {

    private String placementId;
    private double ecpm;

    ATAdInfo(String placementId, double ecpm) {
        this.placementId = placementId;
        this.ecpm = ecpm;
    }

    public double getEcpm() {
        return ecpm;
    }

    /**
     * The stand-in has no ad networks behind it, so the ad source is the placement itself.
     */
    public String getNetworkPlacementId() {
        return placementId;
    }

    public int getNetworkFirmId() {
        return 0;
    }

    @Override
    public String toString() {
        return "ATAdInfo{placementId=" + placementId + ", ecpm=" + ecpm + "}";
    }
}
