// Stand-in for MoPub's ViewBinder (an ad service, not rebuilt): the stand-in renders no ad view.
package com.mopub.nativeads;

public class ViewBinder {

    public static class Builder {
        public Builder(int layoutId) {
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
