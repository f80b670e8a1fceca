/*
 * Sends one request synchronously and reads the whole answer into a Response. It sets timeouts and
 * headers, writes the body if there is one, reads the status, then reads the body from the error
 * or normal stream. The connection is disconnected on every path, including failures.
 */
package com.dranotia.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Runs a Request over HttpURLConnection on the calling thread. A JSON body is assumed unless the
 * headers name another content type.
 */
public class UrlConnectionHttpHandler {

    /**
     * The same 15-second limit applies to connecting and to each read; a timeout reaches the
     * caller as an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    public Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.method);
            // Set before the caller's headers, so a Content-Type among them overrides this
            // default.
            connection.setRequestProperty("Content-Type", "application/json");
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.body != null) {
                // Output is enabled only when there is a body; without one, nothing is written.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(request.body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above use the error stream, which can be null; readAll turns
            // null into an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return new Response(status, new String(readAll(in), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing stream yields an empty array instead of an exception.
        if (in == null) {
            return bytes.toByteArray();
        }
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
        return bytes.toByteArray();
    }
}
