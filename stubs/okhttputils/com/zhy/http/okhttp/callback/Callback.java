/*
 * Stand-in for com.zhy:okhttputils' callback (see OkHttpUtils): parseNetworkResponse runs off the
 * main thread, the others on the main looper.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /**
     * For a failed call, a status other than 2xx, or a throw in parseNetworkResponse.
     */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /**
     * progress runs from 0 to 1 of total bytes.
     */
    public void inProgress(float progress, long total, int id) {
    }

    /**
     * No onBefore runs here, unlike the library.
     */
    public void onAfter(int id) {
    }
}
