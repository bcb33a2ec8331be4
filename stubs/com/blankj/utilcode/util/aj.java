// Stand-in for the blankj utilcode library's shrunk class aj (see Utils.java).
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;

public final class aj {
    private aj() {
    }

    /** The Application. */
    public static Application a() {
        return Utils.getApp();
    }

    /** Hears the app come to the foreground (a) and go to the background (b). */
    public interface c {
        void a(Activity activity);

        void b(Activity activity);
    }
}
