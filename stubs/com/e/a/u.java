// Stand-in name for OkHttp 2.7.5's Request (and its Builder as u.a_2): hands on to it.
package com.e.a;

import com.squareup.okhttp.Request;

public class u {

    public final Request request;

    public u(Request request) {
        this.request = request;
    }

    /** Request.Builder */
    public static class a_2 {
        private final Request.Builder builder = new Request.Builder();

        /** url(String) */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** build() */
        public u a() {
            return new u(builder.build());
        }
    }
}
