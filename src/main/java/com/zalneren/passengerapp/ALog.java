package com.zalneren.passengerapp;

import android.util.Log;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp interceptor that logs each request and response. It reads the whole response body, so a
 * large or streamed body is held in memory.
 */
public class ALog implements Interceptor {
    private static final String TAG = ALog.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long t1 = System.nanoTime();

        // The Authorization token is kept out of the log
        Headers loggedHeaders = request.headers().newBuilder().removeAll("Authorization").build();

        Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<< REQUEST START >>>>>>>>>>>>>>>>>>>>>>>>");
        Log.d(TAG, String.format("Sending request %s on %n%s",
                request.url(), loggedHeaders));

        Response response = chain.proceed(request);
        Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<< REQUEST END >>>>>>>>>>>>>>>>>>>>>>>>");

        Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<< RESPONSE START >>>>>>>>>>>>>>>>>>>>>>>>");
        // Taken after proceed() returns, so the time covers the network call but not the body read
        // below.
        long t2 = System.nanoTime();

        // Consumes the original body; it cannot be read again.
        byte[] bodyBytes = response.body().bytes();
        // Decoded as UTF-8 for the log only, whatever charset the content type declares.
        String body = new String(bodyBytes, "utf-8");

        Log.d(TAG, String.format("Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers()));
        Log.d(TAG, "CONTENT TYPE: " + response.body().contentType());
        Log.d(TAG, "RESPONSE: " + body);


        Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<< RESPONSE END >>>>>>>>>>>>>>>>>>>>>>>>");


        // The body was consumed above, so the response is rebuilt with a copy of its bytes
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), bodyBytes))
                .build();
    }
}
