// Stand-in name for Galgo's on-screen debug log (not served): plain stand-in that only logs.
package com.inaka.galgo;

import android.util.Log;

public class a_2 {

    /** log(message) */
    public static void a(String message) {
        Log.d("Galgo", String.valueOf(message));
    }
}
