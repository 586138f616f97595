package com.manage.managesdk.json;

/**
 * Turns the raw strings of a bid answer into typed objects.
 */
public interface ApsResponseParser {

    /**
     * @param adJsonResponse the whole bid answer as received from the server
     * @return the ad metadata it holds
     * @throws ParseException when the string is not a JSON object
     */
    AdMetadataObject parseCachedResponse(String adJsonResponse) throws ParseException;

    /**
     * @param externalArgsJsonResponse the external_args string of a bid answer
     * @return the external arguments it holds
     * @throws ParseException when the string is not a JSON object
     */
    ExternalArgsObject parseExternalArgs(String externalArgsJsonResponse) throws ParseException;
}
