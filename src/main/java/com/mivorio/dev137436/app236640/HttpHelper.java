package com.mivorio.dev137436.app236640;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP helpers: opening a connection, checking its content type and saving its body.
 */
public class HttpHelper {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /**
         * Called after each chunk with the bytes saved so far; returning true stops the download.
         */
        boolean reportProgress(long bytesDownloaded);

        int getChunkSize();
    }

    /**
     * Opens a GET connection and checks its response code. A null accept header or user agent
     * leaves that request header out. A response other than 200 throws FileNotFoundException.
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // HttpURLConnection follows redirects only within the same protocol. A redirect from http
        // to https comes back as a non-200 code and is thrown below.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // This sends the request and blocks up to the timeouts.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The caller never gets this connection, so it is closed here before the throw.
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + ": " + spec);
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters such as the charset, is one of the
     * given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        // A response with no content type is never rejected.
        if (contentType == null) {
            return false;
        }
        int end = contentType.indexOf(';');
        // The media type is cut at the first ';' and trimmed, so "Text/HTML; charset=UTF-8" gives
        // "Text/HTML", which matches "text/html" case-insensitively.
        String mediaType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        for (String type : unacceptableTypes) {
            if (type.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the body to the file, reporting progress each time another chunk of the callback's
     * size has been written, and once at the end. When the callback asks to stop, the partial file
     * is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        if (callback != null) {
            // getContentLength() is -1 when the server sends no length or the length does not fit
            // an int.
            callback.setTotalBytes(connection.getContentLength());
        }
        File parent = file.getParentFile();
        if (parent != null) {
            // The result is not checked. If the directory cannot be made, opening the file below
            // throws.
            parent.mkdirs();
        }
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // Without a callback the threshold can never be reached, so the loop never calls the
            // null callback.
            long nextReport = callback != null ? callback.getChunkSize() : Long.MAX_VALUE;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (total >= nextReport) {
                    // The next threshold counts from the bytes actually saved, not from the
                    // previous threshold. With a chunk size of 10000 and full 8192-byte reads,
                    // reports come at 16384, 32768, 49152 and so on.
                    nextReport = total + callback.getChunkSize();
                    if (callback.reportProgress(total)) {
                        stopped = true;
                        break;
                    }
                }
            }
            // The final report always comes after a complete read, even if it repeats the last
            // total. A stop asked for here still deletes the finished file.
            if (!stopped && callback != null) {
                stopped = callback.reportProgress(total);
            }
        } finally {
            // try-with-resources closes both streams before this finally runs, so the disconnect
            // comes last.
            connection.disconnect();
        }
        if (stopped) {
            // Outside the try, so the output stream is already closed when the file is deleted.
            file.delete();
        }
    }
}
