// Stand-in for MoPub's NativeAd (an ad service, not rebuilt): the ad with its tracker URLs.
package com.mopub.nativeads;

import org.json.JSONArray;

import java.util.HashSet;

/**
 * Unlike MoPub's NativeAd, this stub has no prepare, render or destroy methods; it only holds
 * data.
 */
public class NativeAd {
    private final StaticNativeAd baseNativeAd;
    private final HashSet<String> mImpressionTrackers;
    private final HashSet<String> mClickTrackers;

    NativeAd(StaticNativeAd baseNativeAd, JSONArray impressionTrackers, JSONArray clickTrackers) {
        this.baseNativeAd = baseNativeAd;
        this.mImpressionTrackers = urls(impressionTrackers);
        this.mClickTrackers = urls(clickTrackers);
    }

    private static HashSet<String> urls(JSONArray array) {
        HashSet<String> urls = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }

    public StaticNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }
}
