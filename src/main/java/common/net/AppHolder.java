/*
 * Returns the application Context that utilcode's Utils holds, for code that has no Context of its
 * own.
 */
package common.net;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

/**
 * 应用级 Context。
 */
public final class AppHolder {
    private AppHolder() {
    }

    public static Context getContext() {
        return Utils.getApp();
    }
}
