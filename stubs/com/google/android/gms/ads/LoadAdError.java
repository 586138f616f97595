// Stand-in for Google Mobile Ads (ad service, not rebuilt): why an ad failed to load. The stand-in
// always has an ad to give, so it never makes one itself.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * No getCode() here, unlike the real LoadAdError; the code shows only through toString().
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
