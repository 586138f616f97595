/*
 * Builds HTTP connections with fixed timeouts and an optional user agent, rewriting the URL
 * through resolve first.
 */
package com.cyreno.mwx2.internal.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections to the MWX2 ad server and its trackers.
 *
 * The ad server is reached through a setting: when the system property "mwx2.server" is set
 * (for example "http://localhost:8089"), the scheme, host and port of every request URL are
 * replaced by it, so a stand-in server on this machine answers instead of the configured host.
 */
public final class HttpUtil {

    public static final String SERVER_PROPERTY = "mwx2.server";

    /**
     * Both timeouts are in milliseconds, so connecting and each read give up after ten seconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    private HttpUtil() {
    }

    public static HttpURLConnection getHttpUrlConnection(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        // HttpURLConnection follows redirects only within the same protocol, not from http to
        // https.
        connection.setInstanceFollowRedirects(true);
        if (userAgent != null && userAgent.length() > 0) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * The URL as given, or pointed at the server named by the "mwx2.server" setting.
     */
    public static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int path = url.indexOf('/', scheme + 3);
        String rest = path < 0 ? "" : url.substring(path);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + rest;
    }
}
