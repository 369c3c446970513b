// Stand-in name for commons-lang3's StringUtils: hands on to it.
package org.a.a.a;

import org.apache.commons.lang3.StringUtils;

public class a_2 {

    /** StringUtils.isEmpty(text) */
    public static boolean a(CharSequence text) {
        return StringUtils.isEmpty(text);
    }
}
