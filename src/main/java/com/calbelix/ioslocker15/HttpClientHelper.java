/*
 * Builds a GET request for the given URL and hands it to one shared OkHttp client to run
 * asynchronously, returning the Call at once while the outcome arrives only through the supplied
 * Callback.
 */
package com.calbelix.ioslocker15;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

public class HttpClientHelper {
    static OkHttpClient client = new OkHttpClient();

    public static Call enqueueRequest(String url, Callback callback) throws IOException
    {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
