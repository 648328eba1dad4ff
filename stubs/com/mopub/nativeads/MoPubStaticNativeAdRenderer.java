// Stand-in for MoPub's MoPubStaticNativeAdRenderer (an ad service, not rebuilt): the stand-in renders no ad view.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
