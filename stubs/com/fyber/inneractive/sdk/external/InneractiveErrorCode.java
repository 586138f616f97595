// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// why an ad request failed. The stand-in always has an ad to give, so it names no errors.
package com.fyber.inneractive.sdk.external;

/**
 * The real enum lists many error codes.
 */
public enum InneractiveErrorCode {
}
