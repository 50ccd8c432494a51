// Stand-in for the maker's exit-ad helper, written from its callers: it shows nothing and answers so.
package com.chanel.lib;

import android.app.Activity;

public class a_2 {
    private static volatile boolean adClosed;

    /** Would show the exit ad; there is none here, so nothing shows and the answer is false. */
    public static boolean a(Activity activity, int mode, String config, String label) {
        return false;
    }

    /** Whether a shown exit ad has been closed. */
    public static boolean a() {
        return adClosed;
    }

    public static void a(boolean closed) {
        adClosed = closed;
    }
}
