/*
 * Returned by RequestData.getNetworkType; ethernet is reported as WIFI and a disconnected device
 * as UNKNOWN.
 */
package com.cyreno.mwx2.internal;

/**
 * The kind of connection the device is on.
 */
public enum NetworkType {
    UNKNOWN,
    WIFI,
    MOBILE
}
