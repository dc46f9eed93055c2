/*
 * Starts one asynchronous GET per fetch call on this instance's OkHttp client, which has a
 * ten-second connect timeout. LoggingCallback receives the outcome on OkHttp's threads and logs a
 * failure as a warning.
 */
package com.example.app;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpFetcher {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

    public void fetch(String url) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new LoggingCallback());
    }

    private static class LoggingCallback implements Callback {
        @Override
        public void onFailure(okhttp3.Call call, java.io.IOException e) {
            android.util.Log.w("HttpFetcher", e);
        }

        @Override
        public void onResponse(okhttp3.Call call, okhttp3.Response response) {
            // Closing releases the response, and its status and body are ignored.
            response.close();
        }
    }
}
