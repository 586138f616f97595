/*
 * AdRequestHandler reports INTERNAL_ERROR when a request brought no response at all.
 */
package com.cyreno.mwx2;

/**
 * Why an ad request brought no ad.
 */
public enum MWXErrorCode {
    NO_FILL,
    SERVER_ERROR,
    INTERNAL_ERROR
}
