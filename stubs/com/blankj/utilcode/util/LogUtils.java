// Stand-in for the blankj utilcode library's LogUtils (see Utils.java): b logs at info, c at error.
package com.blankj.utilcode.util;

import android.util.Log;

import java.util.Arrays;

public final class LogUtils {
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void b(Object... contents) {
        Log.i(TAG, join(contents));
    }

    public static void c(Object... contents) {
        Log.e(TAG, join(contents));
    }

    private static String join(Object[] contents) {
        return contents.length == 1 ? String.valueOf(contents[0]) : Arrays.toString(contents);
    }
}
