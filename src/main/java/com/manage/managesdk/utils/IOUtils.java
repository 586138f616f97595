/*
 * Stream helpers built on one loop: copyLarge drains an input into an output through a fixed
 * buffer, toString collects that output in memory and decodes it, and closeQuietly lets callers
 * close streams afterwards without a second exception.
 */
package com.manage.managesdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the SDK's network code.
 */
public final class IOUtils {

    /**
     * Bytes read per call; a longer stream just takes more turns of the loop.
     */
    private static final int BUFFER_SIZE = 4096;

    private IOUtils() {
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. The stream is not closed.
     */
    public static String toString(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyLarge(input, output);
        // Decoding happens once, after all bytes are in, so a multi-byte character split across
        // two reads stays whole.
        return output.toString("UTF-8");
    }

    /**
     * Copies the stream to its end and returns the number of bytes copied. Neither stream is
     * closed.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            // A long total stays correct past 2 GB; for example, 10,000 bytes read as 4,096 +
            // 4,096 + 1,808 give 10,000.
            count += read;
        }
        return count;
    }

    /**
     * Closes the stream if it is not null, ignoring any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing more can be done with a stream that fails to close
        }
    }
}
