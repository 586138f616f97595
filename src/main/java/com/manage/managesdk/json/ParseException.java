/*
 * Wraps any parsing error in one checked exception, so callers of the parser catch a single type
 * and can still reach the cause.
 */
package com.manage.managesdk.json;

/**
 * Checked exception for a bid answer or external_args string that is not valid JSON. The original
 * error (usually a JSONException) is kept as the cause.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the error raised while parsing
     */
    public ParseException(final Throwable cause) {
        super(cause);
    }
}
