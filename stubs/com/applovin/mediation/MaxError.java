// Stand-in for AppLovin MAX (ad service, not rebuilt): why a load or display failed.
package com.applovin.mediation;

public class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
