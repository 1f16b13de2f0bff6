/*
 * Blocking HTTP helper over HttpURLConnection: get and post both call request, which can stream a
 * JSON body, reads the whole response into a byte array and disconnects in a finally block. HTTP
 * error statuses do not throw, so callers must judge the returned bytes themselves.
 */
package com.zalneren.passengerapp.Login;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {
    private HttpUtils() {}

    public static byte[] get(String url) throws IOException {
        Log.i("HttpUtils", "HTTP GET " + url);
        return request("GET", url, null);
    }

    /**
     * data must not be null: its length fixes the streamed body size, and null throws
     * NullPointerException before anything is sent.
     */
    public static byte[] post(String url, byte[] data) throws IOException {
        Log.i("HttpUtils", "HTTP POST " + url);
        return request("POST", url, data);
    }

    private static byte[] request(String method, String uri, byte[] postData) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);

            // Any method other than "POST" sends no body and keeps HttpURLConnection's default
            // GET.
            if (method.equals("POST")) {
                OutputStream out;
                urlConnection.setDoOutput(true);
                // Fixed-length mode streams without buffering and needs exactly postData.length
                // bytes, which the single write supplies.
                urlConnection.setFixedLengthStreamingMode(postData.length);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                out = urlConnection.getOutputStream();
                out.write(postData);
                out.close();
            }

            BufferedInputStream in;
            // A status below 400 is read from the input stream, an error from the error stream;
            // an error without a body gives no bytes.
            if (urlConnection.getResponseCode() < 400) {
                in = new BufferedInputStream(urlConnection.getInputStream());
            } else if (urlConnection.getErrorStream() != null) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                return new byte[0];
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read gives -1; a 2500-byte body may arrive as 1024,
            // 1024 and 452 bytes.
            byte[] buff = new byte[1024];
            int len;

            while ((len = in.read(buff)) != -1) {
                bytes.write(buff, 0, len);
            }

            in.close();

            return bytes.toByteArray();

        } finally {
            // Disconnect runs on every exit, including the empty-array return and any IOException.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
