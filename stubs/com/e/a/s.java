// Stand-in name for OkHttp 2.7.5's OkHttpClient: hands on to it.
package com.e.a;

import com.squareup.okhttp.OkHttpClient;

public class s extends OkHttpClient {

    /** newCall(request) */
    public e a(u request) {
        return new e(newCall(request.request));
    }
}
