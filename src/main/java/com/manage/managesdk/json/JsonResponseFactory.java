/*
 * Turns raw JSON strings into the read-only wrapper objects: a whole ad response becomes an
 * AdMetadataObject and an external-args string becomes an ExternalArgsObject. Each method only
 * checks that the text is a JSON object. Fields are read later through the wrappers' opt getters,
 * so a missing key gives a default (for example height 200) rather than an error here.
 */
package com.manage.managesdk.json;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class parses Manage ad json response
 */
public class JsonResponseFactory implements ApsResponseParser {

    /**
     * Debug tag
     */
    private static final String TAG = "MANAGE." + JsonResponseFactory.class.getSimpleName();

    @Override
    public AdMetadataObject parseCachedResponse(final String adJsonResponse) throws ParseException {
        try {
            // Create json object
            final JSONObject jsonObject = new JSONObject(adJsonResponse);

            // Create and return ad properties object
            final AdMetadataObject adMetadataObject = new JsonAdMetadataObject(jsonObject);
            return adMetadataObject;
        } catch (final JSONException jsonException) {
            // Malformed text is logged with the full input and rethrown as ParseException, so
            // callers handle one exception type, not the JSON library's.
            Log.e(TAG, String.format("Unable to parse json response '%s'", adJsonResponse), jsonException);
            throw new ParseException(jsonException);
        }
    }

    @Override
    public ExternalArgsObject parseExternalArgs(final String externalArgsJsonResponse)
            throws ParseException {
        try {
            // Create json object
            final JSONObject jsonObject = new JSONObject(externalArgsJsonResponse);

            // Create and return external arguments object
            final ExternalArgsObject externalArgsObject = new JsonExternalArgsObject(jsonObject);
            return externalArgsObject;
        } catch (final JSONException jsonException) {
            // Same failure handling as the ad response parser above.
            Log.e(TAG, String.format("Unable to parse external args '%s'", externalArgsJsonResponse), jsonException);
            throw new ParseException(jsonException);
        }
    }
}
