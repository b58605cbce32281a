// Stand-in for the TopOn ad SDK: the texts of a native ad, made up from the placement id.
package com.anythink.nativead.api;

public class NativeAdContent {

    private String title;
    private String descriptionText;

    NativeAdContent(String title, String descriptionText) {
        this.title = title;
        this.descriptionText = descriptionText;
    }

    public String getTitle() {
        return title;
    }

    public String getDescriptionText() {
        return descriptionText;
    }
}
