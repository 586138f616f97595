// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): why a load or play failed.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
