/*
 * AdRequestHandler calls exactly one of these per request, from onPostExecute.
 */
package com.cyreno.mwx2.internal;

/**
 * Told on the UI thread how an ad request ended.
 */
public interface AdResponseHandler {
    void processResponse(AdResponse adResponse);

    void processError(AdResponse adResponse);
}
