// Stand-in for MoPub's MoPubNative (an ad service, not rebuilt): serves the ad unit's ad from a JSON
// file, stubs/ads.json or the file that the system property mopub.ads names, on the main thread.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    /**
     * The context is ignored in this stub, unlike MoPub's MoPubNative, which keeps it for loading
     * the ad.
     */
    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public void makeRequest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject ad;
                try {
                    String file = System.getProperty("mopub.ads", "stubs/ads.json");
                    String ads = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
                    ad = new JSONObject(ads).optJSONObject(adUnitId);
                } catch (Exception e) {
                    listener.onNativeFail(NativeErrorCode.NETWORK_INVALID_STATE);
                    return;
                }
                if (ad == null || renderer == null) {
                    listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                    return;
                }
                listener.onNativeLoad(new NativeAd(new StaticNativeAd(ad),
                        ad.optJSONArray("imptracker"), ad.optJSONArray("clktracker")));
            }
        });
    }
}
