package com.calbelix.ioslocker15;

import com.e.a.s;
import com.e.a.u;

import java.io.IOException;

public class HttpClientHelper {
    /**
     * A single static client instance is shared by every call of enqueueRequest.
     */
    static s client = new s();

    public static com.e.a.e enqueueRequest(String url, com.e.a.f callback) throws IOException
    {
        u request = new u.a_2()
                .a(url)
                .a();

        com.e.a.e mCall = client.a(request);
        mCall.a(callback);
        return mCall;
    }
}
