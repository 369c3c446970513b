// Stand-in for Galgo, an on-screen debug log (not served): plain stand-in that only logs.
package com.inaka.galgo;

import android.util.Log;

public class Galgo {

    public static void log(String message) {
        Log.d("Galgo", String.valueOf(message));
    }
}
