// Stand-in name for OkHttp 2.7.5's Response (and its ResponseBody as w.Body): hands on to it.
package com.e.a;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class w {

    private final Response response;

    public w(Response response) {
        this.response = response;
    }

    /** body() */
    public Body g() {
        return new Body(response.body());
    }

    public static class Body {
        private final ResponseBody body;

        Body(ResponseBody body) {
            this.body = body;
        }

        /** string() */
        public String f() throws IOException {
            return body.string();
        }
    }
}
