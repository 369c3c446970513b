// Stand-in name for OkHttp 2.7.5's Callback (onFailure, onResponse).
package com.e.a;

import java.io.IOException;

public interface f {

    /** onFailure(request, e) */
    void a(u request, IOException e);

    /** onResponse(response) */
    void a(w response) throws IOException;
}
