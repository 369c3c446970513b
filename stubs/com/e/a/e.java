// Stand-in name for OkHttp 2.7.5's Call: hands on to it.
package com.e.a;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class e {

    private final Call call;

    public e(Call call) {
        this.call = call;
    }

    /** enqueue(callback) */
    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException ex) {
                callback.a(new u(request), ex);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                callback.a(new w(response));
            }
        });
    }
}
