// Stand-in for MoPub's NativeErrorCode (an ad service, not rebuilt): why no ad was served.
package com.mopub.nativeads;

/**
 * Only two of MoPub's error codes exist in this stub.
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE
}
