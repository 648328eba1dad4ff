// Stand-in for MoPub's StaticNativeAd (an ad service, not rebuilt): one ad read from the ads file.
package com.mopub.nativeads;

import org.json.JSONObject;

public class StaticNativeAd {
    private final JSONObject json;

    StaticNativeAd(JSONObject json) {
        this.json = json;
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getCallToAction() {
        return json.optString("ctatext");
    }

    public String getClickDestinationUrl() {
        return json.optString("clk");
    }

    public Object getExtra(String key) {
        return json.opt(key);
    }
}
