/*
 * Drives the status bar above a web page. Each show method sets a message from a string resource
 * and chooses which button, reload or refresh, is visible. errorShown records whether either
 * button is up. Button clicks and onResume both go through listener.isInteractive. onResume
 * replays the visible button's action, so an error shown while the page was away is retried when
 * it comes back.
 */
package com.jalnetra.michat.feature.browser;

import android.view.View;
import android.widget.TextView;

import com.jalnetra.michat.R;

/**
 * 网页顶部的状态栏：连接中、加载失败、卡住、通道不可用；出错时带重试或刷新按钮。
 */
public class NavBarView {
    /** 按钮回调 */
    public interface NavBarListener {
        boolean isInteractive();

        void onReload();

        void onRefresh();
    }

    private final View bar;
    private final TextView message;
    private final View reload;
    private final View refresh;
    private final NavBarListener listener;
    private boolean errorShown;

    private NavBarView(View root, NavBarListener listener) {
        this.listener = listener;
        bar = root.findViewById(R.id.ll_nav_bar);
        message = root.findViewById(R.id.tv_nav_message);
        reload = root.findViewById(R.id.tv_nav_reload);
        refresh = root.findViewById(R.id.tv_nav_refresh);
        // Clicks are dropped while the listener reports that it is not interactive.
        reload.setOnClickListener(v -> {
            if (listener.isInteractive()) listener.onReload();
        });
        refresh.setOnClickListener(v -> {
            if (listener.isInteractive()) listener.onRefresh();
        });
    }

    public static NavBarView attach(View root, NavBarListener listener) {
        return new NavBarView(root, listener);
    }

    public void showConnecting() {
        show(bar.getContext().getString(R.string.nav_connecting), false, false);
    }

    public void showLoadError(String reason) {
        show(bar.getContext().getString(R.string.nav_load_error, reason), false, true);
    }

    public void showStuck(String detail) {
        show(bar.getContext().getString(R.string.nav_stuck, detail), false, true);
    }

    public void showTunnelError(String reason) {
        show(bar.getContext().getString(R.string.nav_tunnel_error, reason), true, false);
    }

    public void showUnavailable() {
        show(bar.getContext().getString(R.string.nav_unavailable), true, false);
    }

    public void hide() {
        errorShown = false;
        bar.setVisibility(View.GONE);
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    /** 回到页面时，出错的页面自动再试一次 */
    public void onResume() {
        if (errorShown && listener.isInteractive()) {
            // Refresh takes priority when it is visible. Otherwise reload must be the button that
            // set errorShown.
            if (refresh.getVisibility() == View.VISIBLE) listener.onRefresh();
            else listener.onReload();
        }
    }

    private void show(String text, boolean withReload, boolean withRefresh) {
        // showConnecting passes no buttons, so it clears errorShown. Load errors and stuck pages
        // get refresh. Tunnel problems get reload.
        errorShown = withReload || withRefresh;
        message.setText(text);
        reload.setVisibility(withReload ? View.VISIBLE : View.GONE);
        refresh.setVisibility(withRefresh ? View.VISIBLE : View.GONE);
        bar.setVisibility(View.VISIBLE);
    }
}
