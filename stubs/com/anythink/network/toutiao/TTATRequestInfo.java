// Stand-in for the TopOn ad SDK: the Toutiao fallback request; the stand-in never uses it.
package com.anythink.network.toutiao;

import com.anythink.core.api.ATMediationRequestInfo;

public class TTATRequestInfo extends ATMediationRequestInfo {

    public TTATRequestInfo(String appId, String slotId, boolean isExpress) {
    }
}
