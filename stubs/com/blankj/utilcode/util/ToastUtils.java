// Stand-in for the blankj utilcode library's ToastUtils (see Utils.java).
package com.blankj.utilcode.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    /** Shows a short toast, on the main thread. */
    public static void b(CharSequence text) {
        mainHandler.post(() -> Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show());
    }
}
