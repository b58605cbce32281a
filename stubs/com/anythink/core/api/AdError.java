// Stand-in for the TopOn ad SDK: a load error.
package com.anythink.core.api;

public class AdError {

    private String code;
    private String desc;

    AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getFullErrorInfo() {
        return "code:" + code + " desc:" + desc;
    }

    public String printStackTrace() {
        return getFullErrorInfo();
    }
}
