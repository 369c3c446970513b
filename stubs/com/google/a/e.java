// Stand-in name for Gson's Gson: hands on to it.
package com.google.a;

import com.google.gson.Gson;

public class e {

    private final Gson gson = new Gson();

    /** fromJson(json, type) */
    public <T> T a(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
