/*
 * Holds a single constant, DISABLED, the only location choice defined.
 */
package com.cyreno.mwx2;

/**
 * Whether the device location may be sent with ad requests.
 */
public enum LocationSetting {
    DISABLED
}
