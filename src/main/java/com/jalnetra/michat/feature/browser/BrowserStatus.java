/*
 * Watches one WebView load at a time. onLoadUrl, or onPageStarted with a different URL, arms a
 * single main-thread check after STALL_MS. Progress changes, onPageVisible and restarts of the
 * same URL only move lastChangeAt forward, so the check reposts itself for the remaining time
 * instead of firing. When idle time reaches STALL_MS while the listener is interactive, the watch
 * is cleared before onPageStuck is called, so a listener that starts a new load gets a fresh
 * watch. onLoadEnded and stopWatching null url, which makes any pending check return without
 * reporting.
 */
package com.jalnetra.michat.feature.browser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

/**
 * 页面加载看门狗：主框架加载开始后 {@link #STALL_MS} 内进度没有变化，就报告卡住
 * （页面尚未显示为主框架卡住，已显示为页面内加载卡住）。
 */
public class BrowserStatus {
    /** 报告卡住 */
    public interface BrowserListener {
        void onPageStuck(boolean isMainFrame, String url, String reason);

        boolean isInteractive();
    }

    static final long STALL_MS = 20_000L;
    private static final String TAG = "BrowserStatus";

    private final WebView webView;
    private final String name;
    private final BrowserListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::check;
    private String url;
    private int progress;
    private boolean visible;
    private long lastChangeAt;

    public BrowserStatus(WebView webView, String name, BrowserListener listener) {
        this.webView = webView;
        this.name = name;
        this.listener = listener;
    }

    public static String hostOf(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    public void onLoadUrl(String url) {
        watch(url);
    }

    public void onPageStarted(String url) {
        // url must be non-null here. A redirect to another URL restarts the watch with progress 0,
        // while the same URL only counts as activity.
        if (!url.equals(this.url)) {
            watch(url);
        } else {
            lastChangeAt = SystemClock.elapsedRealtime();
        }
    }

    public void onProgress(int newProgress) {
        if (newProgress != progress) {
            progress = newProgress;
            lastChangeAt = SystemClock.elapsedRealtime();
        }
    }

    public void onPageVisible() {
        visible = true;
        lastChangeAt = SystemClock.elapsedRealtime();
    }

    public void onLoadEnded() {
        stopWatching();
    }

    public void stopWatching() {
        url = null;
        handler.removeCallbacks(check);
    }

    public void logAction(String action) {
        Log.i(TAG, name + " " + action + " " + (url == null ? webView.getUrl() : url));
    }

    private void watch(String url) {
        this.url = url;
        progress = 0;
        visible = false;
        lastChangeAt = SystemClock.elapsedRealtime();
        handler.removeCallbacks(check);
        handler.postDelayed(check, STALL_MS);
    }

    private void check() {
        if (url == null) return;
        long idle = SystemClock.elapsedRealtime() - lastChangeAt;
        // Example: if progress changed 15 s into the wait, the check at 20 s sees idle 5000 and
        // reposts itself for another 15000 ms.
        if (idle < STALL_MS) {
            handler.postDelayed(check, STALL_MS - idle);
            return;
        }
        if (!listener.isInteractive()) {
            // 看不到的页面不算卡住，等回到前台再看
            handler.postDelayed(check, STALL_MS);
            return;
        }
        // Copied first because stopWatching nulls url.
        String stuckUrl = url;
        stopWatching();
        Log.w(TAG, name + " 卡住 " + stuckUrl);
        // isMainFrame is true when onPageVisible never ran. idle is truncated to whole seconds, so
        // 23500 ms reads as 23.
        listener.onPageStuck(!visible, stuckUrl, (idle / 1000) + " 秒无进展（进度 " + progress + "%）");
    }
}
