// Stand-in for the Google Mobile Ads SDK, which is not served here: every ad request is answered with no fill.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
