// Stand-in name for Facebook's YearClass 2.1.0: hands on to it.
package com.b.a.a;

import android.content.Context;

import com.facebook.device.yearclass.YearClass;

public class b_2 {

    /** YearClass.get(context) */
    public static int a(Context context) {
        return YearClass.get(context);
    }
}
