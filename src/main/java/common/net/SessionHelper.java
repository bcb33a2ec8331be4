/*
 * Reads the saved login session string from private preferences, and returns an empty string when
 * none is stored.
 */
package common.net;

import android.content.Context;

/**
 * 登录会话（tio_session），登录后保存在 SharedPreferences "tio_session" 里。
 */
public final class SessionHelper {
    private SessionHelper() {
    }

    public static String getSession() {
        return AppHolder.getContext().getSharedPreferences("tio_session", Context.MODE_PRIVATE)
                .getString("tio_session", "");
    }
}
