// Stand-in for the Google Mobile Ads SDK, which is not served here: every ad request is answered with no fill.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
