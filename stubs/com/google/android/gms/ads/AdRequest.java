// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it lets the app run
// with no network, and no ad ever loads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
