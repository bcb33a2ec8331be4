// Stand-in for the blankj utilcode library's shrunk class c (see Utils.java).
package com.blankj.utilcode.util;

public final class c {
    private c() {
    }

    /** Whether the app is in the foreground (an activity of it is started). */
    public static boolean a() {
        return Utils.isForeground();
    }

    /** Registers a foreground/background listener. */
    public static void a(aj.c listener) {
        Utils.addListener(listener);
    }
}
