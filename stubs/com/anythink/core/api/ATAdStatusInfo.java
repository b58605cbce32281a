// Stand-in for the TopOn ad SDK: the answer of checkAdStatus().
package com.anythink.core.api;

public class ATAdStatusInfo {

    private boolean isReady;
    private ATAdInfo topAdInfo;

    ATAdStatusInfo(boolean isReady, ATAdInfo topAdInfo) {
        this.isReady = isReady;
        this.topAdInfo = topAdInfo;
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Null when nothing is filled.
     */
    public ATAdInfo getATTopAdInfo() {
        return topAdInfo;
    }
}
