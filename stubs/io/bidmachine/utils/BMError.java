// Stand-in for the BidMachine SDK (ad service, not rebuilt): why a load or show failed.
package io.bidmachine.utils;

public class BMError {
    private final String message;

    public BMError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BMError{" + message + "}";
    }
}
