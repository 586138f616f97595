/*
 * Fixed device settings: the store and device type are constants, so getFormFactor, which maps
 * TABLET to 2 and anything else to 1, always returns 1 here.
 */
package com.manage.voxel.sdk.info;

public class Config {
    public static String getStore() {
        return "google_play";
    }

    public static DeviceType getDeviceType() {
        return DeviceType.PHONE;
    }

    public static int getFormFactor() {
        int formFactor = 1;
        switch (getDeviceType()) {
            case TABLET:
                formFactor = 2;
                break;
            default:
                break;
        }
        return formFactor;
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public enum DeviceType {
        PHONE,
        TABLET
    }
}
