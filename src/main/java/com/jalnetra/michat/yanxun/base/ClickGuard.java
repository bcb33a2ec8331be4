/*
 * Rate-limits clicks per view by storing the last accepted click time in the view's tag under
 * R.id.tag_click_time.
 */
package com.jalnetra.michat.yanxun.base;

import android.os.SystemClock;
import android.view.View;

import com.jalnetra.michat.R;

/**
 * 防连点：同一个 View 600 毫秒内的再次点击丢弃。
 */
public final class ClickGuard {
    private static final long INTERVAL_MS = 600L;

    private ClickGuard() {
    }

    public static boolean isClickAllowed(View view) {
        long now = SystemClock.elapsedRealtime();
        Object last = view.getTag(R.id.tag_click_time);
        // Only accepted clicks update the stored time. Example: for clicks at 0, 400 and 700 ms,
        // 400 is dropped and 700 passes because 700 − 0 ≥ 600.
        if (last instanceof Long && now - (Long) last < INTERVAL_MS) {
            return false;
        }
        view.setTag(R.id.tag_click_time, now);
        return true;
    }
}
