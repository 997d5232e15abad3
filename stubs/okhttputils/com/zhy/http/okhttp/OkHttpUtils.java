/*
 * Stand-in for com.zhy:okhttputils, the HTTP library the app was written against, which no
 * registry here serves. It has only the calls the app makes and hands each request on to okhttp3:
 * the request runs off the main thread, parseNetworkResponse runs there too, and every other
 * callback runs on the main looper.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static OkHttpClient client = new OkHttpClient();

    /**
     * Replaces the client that every request goes through.
     */
    public static void initClient(OkHttpClient okHttpClient) {
        // Every call takes effect here; the library keeps only its first client.
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class GetBuilder {
        private final Request.Builder request = new Request.Builder();

        public GetBuilder url(String url) {
            request.url(url);
            return this;
        }

        public GetBuilder addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public GetBuilder build() {
            return this;
        }

        public <T> void execute(final Callback<T> callback) {
            client.newCall(request.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " for " + call.request().url());
                        }
                        // id is always 0 here; the library passes the request's own id.
                        final T result = callback.parseNetworkResponse(response, 0);
                        runOnMain(() -> {
                            callback.onResponse(result, 0);
                            callback.onAfter(0);
                        });
                    } catch (Exception e) {
                        fail(call, e);
                    } finally {
                        response.close();
                    }
                }

                private void fail(Call call, Exception e) {
                    runOnMain(() -> {
                        callback.onError(call, e, 0);
                        callback.onAfter(0);
                    });
                }
            });
        }
    }
}
