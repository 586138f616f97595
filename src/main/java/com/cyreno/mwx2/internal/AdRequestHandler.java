/*
 * Runs one ad request as an AsyncTask: doInBackground posts the RequestData to the URL from the
 * AdRequestUrlBuilder through the subclass's httpPost, and onPostExecute routes the result to the
 * AdResponseHandler on the UI thread. Exceptions and missing input turn into a null result, which
 * is reported as INTERNAL_ERROR.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.MWXErrorCode;

/**
 * Sends one ad request off the UI thread and hands the answer to the response handler on the UI
 * thread: processResponse when there is an ad, processError otherwise.
 */
public abstract class AdRequestHandler extends AsyncTask<RequestData, Void, AdResponse> {

    private final AdRequestUrlBuilder urlBuilder;
    private final AdResponseHandler responseHandler;

    public AdRequestHandler(AdRequestUrlBuilder urlBuilder, AdResponseHandler responseHandler) {
        this.urlBuilder = urlBuilder;
        this.responseHandler = responseHandler;
    }

    public abstract AdResponse httpGet(RequestData adData, String sessionUrl);

    public abstract AdResponse httpPost(RequestData adData, String sessionUrl);

    public AdResponseHandler getResponseHandler() {
        return responseHandler;
    }

    @Override
    protected AdResponse doInBackground(RequestData... data) {
        try {
            // Missing request data or a missing URL builder ends the task with null.
            if (data == null || data.length == 0 || data[0] == null || urlBuilder == null) {
                return null;
            }
            // the bidder tokens and device context go in the body, so ads are requested by POST
            return httpPost(data[0], urlBuilder.getAdRequestUrl());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdResponse adResponse) {
        // Without a handler the result is discarded.
        if (responseHandler == null) {
            return;
        }
        // No response at all gets a fresh INTERNAL_ERROR response; a response with an error code
        // or an empty body goes to processError as it is; only a non-empty body without an error
        // code reaches processResponse.
        if (adResponse == null) {
            DefaultAdResponse failed = new DefaultAdResponse();
            failed.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
            responseHandler.processError(failed);
        } else if (adResponse.getErrorCode() != null || adResponse.getResponse() == null
                || adResponse.getResponse().length() == 0) {
            responseHandler.processError(adResponse);
        } else {
            responseHandler.processResponse(adResponse);
        }
    }
}
