/*
 * Keeps one process-wide tunnel state for web pages. connect and switchRoute call dial, which
 * probes the routes from routeIndex onward on a single worker thread and posts the outcome to the
 * main thread. onDialed then moves routeIndex to the route that answered, sets ready and answers
 * every queued ConnectCallback. setReady keeps the WebView proxy override in step with ready,
 * schedules checkHealth every HEALTH_INTERVAL_MS while connected, flags prepared WebViews when the
 * tunnel drops, notifies listeners on a change and runs queued recovery actions on connect. The
 * worker only ever uses captured locals; routeIndex, dialing, proxyRoute, waiting and recoveries
 * are read and written without locks.
 */
package com.jalnetra.michat.feature.browser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.net.AppConfig;

/**
 * 网页的加密通道：设置 tunnel_routes 里的 HTTP 代理线路。连上后把当前线路设为 WebView 的代理
 * （WebView 支持 PROXY_OVERRIDE 时；不支持时不设，网页照常加载），断了清除；
 * 每 {@link #HEALTH_INTERVAL_MS} 检查一次，断了通知监听者并逐条线路重连，恢复后再通知。
 */
public class TunnelManager {
    /** 通道断开或恢复 */
    public interface TunnelListener {
        void onTunnelStateChanged(boolean connected, String reason);
    }

    /** 一次连接的结果，在主线程回调 */
    public interface ConnectCallback {
        void onConnected(String info);

        void onFailed(String reason);
    }

    static final long HEALTH_INTERVAL_MS = 10_000L;
    private static final String TAG = "TunnelManager";
    private static final TunnelManager instance = new TunnelManager();
    /** 通道断开时正在用的 WebView，其后的加载错误算通道错误 */
    private static final Map<WebView, Boolean> preparedViews = Collections.synchronizedMap(new WeakHashMap<>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tunnel-check");
        t.setDaemon(true);
        return t;
    });
    private final List<TunnelListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks from connect that wait for the next onDialed. Each is answered once and then
     * removed.
     */
    private final List<ConnectCallback> waiting = new ArrayList<>();
    /**
     * Run once by the next setReady(true), then removed.
     */
    private final List<Runnable> recoveries = new ArrayList<>();
    private final Runnable healthCheck = this::checkHealth;
    /**
     * Reduced modulo the current route count wherever it is read, so it stays usable if
     * tunnel_routes shrinks.
     */
    private int routeIndex;
    private volatile boolean ready;
    private volatile String appliedRoute;
    /**
     * Route last requested from ProxyController, or null once a clear was requested. It suppresses
     * repeat requests. appliedRoute changes only when WebView confirms.
     */
    private String proxyRoute;
    /**
     * True from dial until onDialed. It stops overlapping dials and makes checkHealth stand aside.
     */
    private boolean dialing;

    public static TunnelManager getInstance() {
        return instance;
    }

    private static List<String> routes() {
        return AppConfig.INSTANCE.getList("tunnel_routes");
    }

    public static boolean isTunnelConfigured() {
        return !routes().isEmpty();
    }

    public static boolean isDirectAllowed() {
        return Boolean.parseBoolean(AppConfig.INSTANCE.get("tunnel_direct_allowed"));
    }

    /** 注册监听并连接；已连通且不要求重连时直接回调。 */
    public void connect(TunnelListener listener, boolean reconnect, ConnectCallback callback) {
        // The listener is registered even when the call then fails.
        if (!listeners.contains(listener)) listeners.add(listener);
        if (!isTunnelConfigured()) {
            mainHandler.post(() -> callback.onFailed("未配置加密通道"));
            return;
        }
        // reconnect true forces a fresh dial even when the tunnel is already up.
        if (ready && !reconnect) {
            mainHandler.post(() -> callback.onConnected(getRouteInfo()));
            return;
        }
        waiting.add(callback);
        // If a dial is already running, dial returns at once and this callback is answered by that
        // dial's onDialed. notify is false, so a state change found here reaches only the
        // callbacks, not the listeners.
        dial(false);
    }

    public void unregister(TunnelListener listener) {
        listeners.remove(listener);
    }

    public boolean isTunnelReady() {
        return ready;
    }

    /** 网页的代理已指向当前线路（设置已由 WebView 确认） */
    public boolean isProxyApplied() {
        String route = appliedRoute;
        // Stays false between switchRoute and WebView's confirmation of the new override.
        return ready && route != null && route.equals(currentRoute());
    }

    public String getRouteInfo() {
        List<String> routes = routes();
        // Example: routeIndex 4 with 3 routes reads as 2/3.
        return routes.isEmpty() ? "" : "线路 " + (routeIndex % routes.size() + 1) + "/" + routes.size();
    }

    /** 换到下一条线路并重连，返回说明。连上了不通知监听者；没有线路连得上才算断开并通知。 */
    public String switchRoute() {
        List<String> routes = routes();
        if (routes.size() < 2) {
            return "只有 " + routes.size() + " 条线路，未换";
        }
        // applyProxy runs while ready is still true, so the override moves to the new route at
        // once. dial(true) then verifies it; if no route answers, setReady(false) clears the
        // override and notifies.
        routeIndex = (routeIndex + 1) % routes.size();
        applyProxy();
        dial(true);
        return "已换到" + getRouteInfo();
    }

    /** 通道下次确认可用时执行；先立即检查一次当前线路。 */
    public void whenRecovered(Runnable action) {
        recoveries.add(action);
        if (ready) {
            // Runs checkHealth now instead of at the next interval. A healthy result calls
            // setReady(true), which runs the action on this pass.
            mainHandler.removeCallbacks(healthCheck);
            mainHandler.post(healthCheck);
        }
    }

    public void reportStuck(boolean mainFrame, String host, String reason) {
        Log.w(TAG, "卡住 " + (mainFrame ? "主框架 " : "") + host + " " + getRouteInfo() + " " + reason);
    }

    public void logEvent(String event, String detail) {
        Log.i(TAG, event + ": " + detail);
    }

    public void logSslError(String host, String detail) {
        Log.w(TAG, "证书错误 " + host + " " + getRouteInfo() + "\n" + detail);
    }

    /** 加载前调用：记下 WebView，并让代理与通道状态一致。 */
    public static void prepareWebView(WebView view) {
        // Resets any pending drop flag. applyProxy catches the override up if the state changed
        // without a proxy request.
        preparedViews.put(view, Boolean.FALSE);
        instance.applyProxy();
    }

    /** 这个 WebView 的加载错误是不是通道断开造成的（只报一次）。 */
    public static boolean consumeError(WebView view) {
        // put returns the previous value. The result is TRUE only if the tunnel dropped since the
        // last prepare or consume, and the reset to FALSE makes a second call return false.
        return preparedViews.put(view, Boolean.FALSE) == Boolean.TRUE;
    }

    public static boolean isTunnelError(String description) {
        // Case-sensitive substring test on the error description.
        return description != null && (description.contains("PROXY") || description.contains("TUNNEL"));
    }

    public static boolean isNetworkError(int errorCode, String description) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            case WebViewClient.ERROR_UNKNOWN:
                return true;
            default:
                // Other codes count only when the description carries a Chromium net error name.
                return description != null && description.contains("net::ERR_");
        }
    }

    /** 可以直连或通道已通时马上执行，否则等通道恢复。 */
    public static void runWhenReady(WebView view, Runnable action) {
        // When direct loading is allowed, the action always runs on the view's thread, whatever
        // the tunnel state.
        if (isDirectAllowed() || instance.ready) {
            view.post(action);
        } else {
            instance.whenRecovered(action);
        }
    }

    private String currentRoute() {
        List<String> routes = routes();
        // null when no routes are configured, which makes applyProxy clear the override and
        // checkHealth dial.
        return routes.isEmpty() ? null : routes.get(routeIndex % routes.size());
    }

    /** 网页走的线路跟上通道状态：连通时为当前线路，否则不走代理。 */
    private void applyProxy() {
        String route = ready ? currentRoute() : null;
        // Nothing is requested if the route matches the last request. When PROXY_OVERRIDE is
        // unsupported, proxyRoute is never updated.
        if (Objects.equals(route, proxyRoute)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return;
        proxyRoute = route;
        if (route != null) {
            // The executor posts to the main thread. The captured route is written to appliedRoute
            // only once WebView confirms.
            ProxyController.getInstance().setProxyOverride(new ProxyConfig.Builder().addProxyRule(route).build(),
                    mainHandler::post, () -> appliedRoute = route);
        } else {
            ProxyController.getInstance().clearProxyOverride(mainHandler::post, () -> appliedRoute = null);
        }
    }

    /** 从当前线路起逐条试连；notify 时把连通（状态有变）告诉监听者。 */
    private void dial(boolean notify) {
        if (dialing) return;
        dialing = true;
        List<String> routes = routes();
        // Captured so onDialed can tell whether switchRoute moved routeIndex during the probes.
        int start = routeIndex;
        worker.execute(() -> {
            String error = "无可用线路";
            // Example: with 3 routes and start 2, the order is 2, 0, 1 and the first that passes
            // wins. With no routes the loop is skipped and the default reason is reported.
            for (int i = 0; i < routes.size(); i++) {
                int index = (start + i) % routes.size();
                String problem = check(routes.get(index));
                if (problem == null) {
                    mainHandler.post(() -> onDialed(start, index, null, notify));
                    return;
                }
                // Only the last failure is kept for the reason.
                error = routes.get(index) + " " + problem;
            }
            String reason = error;
            mainHandler.post(() -> onDialed(start, -1, reason, notify));
        });
    }

    private void onDialed(int start, int index, String error, boolean notify) {
        dialing = false;
        if (start != routeIndex) {
            // 试连期间换了线路，从新线路重来
            dial(notify);
            return;
        }
        if (index >= 0) {
            routeIndex = index;
            setReady(true, getRouteInfo(), notify);
        } else {
            setReady(false, error, notify);
            // Only notifying dials retry after a failure: checkHealth sees ready false and dials
            // again. A failed dial from connect is not retried here.
            if (notify) mainHandler.postDelayed(healthCheck, HEALTH_INTERVAL_MS);
        }
        // Copied before clearing, so a callback that calls connect again queues for a new dial
        // instead of changing this loop's list.
        List<ConnectCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (ConnectCallback callback : callbacks) {
            if (index >= 0) callback.onConnected(getRouteInfo());
            else callback.onFailed(error);
        }
    }

    private void setReady(boolean connected, String reason, boolean notify) {
        // Computed before ready is overwritten.
        boolean changed = ready != connected;
        ready = connected;
        applyProxy();
        if (connected) {
            mainHandler.removeCallbacks(healthCheck);
            // removeCallbacks keeps exactly one pending check however often success is reported.
            mainHandler.postDelayed(healthCheck, HEALTH_INTERVAL_MS);
        } else if (changed) {
            synchronized (preparedViews) {
                // Only on a real drop, every prepared WebView is flagged, so its next load error
                // is read as a tunnel error by consumeError.
                preparedViews.replaceAll((view, dropped) -> Boolean.TRUE);
            }
        }
        logEvent(connected ? "通道连通" : "通道不可用", reason);
        if (changed && notify) {
            // listeners is copy-on-write, so a listener may unregister during this loop.
            for (TunnelListener listener : listeners) listener.onTunnelStateChanged(connected, reason);
        }
        if (connected) {
            // Copied and cleared first, so an action that queues another recovery waits for the
            // next recovery.
            List<Runnable> actions = new ArrayList<>(recoveries);
            recoveries.clear();
            for (Runnable action : actions) action.run();
        }
    }

    private void checkHealth() {
        // A running dial will settle the state itself.
        if (dialing) return;
        String route = currentRoute();
        if (!ready || route == null) {
            dial(true);
            return;
        }
        worker.execute(() -> {
            String problem = check(route);
            mainHandler.post(() -> {
                // The result is discarded if a dial started or the route changed while the probe
                // ran.
                if (dialing || !route.equals(currentRoute())) {
                    return; // 检查期间换了线路，结果作废
                }
                if (problem == null) {
                    // Success reschedules the next check through setReady.
                    setReady(true, getRouteInfo(), true);
                } else {
                    setReady(false, route + " " + problem, true);
                    // Listeners are told of the drop first, then all routes are tried from the
                    // current one.
                    dial(true);
                }
            });
        });
    }

    /** 线路是活的 HTTP 代理：能连上并回应 OPTIONS。返回问题，正常为 null。 */
    private static String check(String route) {
        // Expects "host:port". With no colon, substring throws, which the catch below turns into a
        // failed probe.
        int colon = route.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(route.substring(0, colon),
                    Integer.parseInt(route.substring(colon + 1))), 3000);
            socket.setSoTimeout(3000);
            OutputStream out = socket.getOutputStream();
            out.write("OPTIONS * HTTP/1.1\r\nHost: tunnel\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.US_ASCII)).readLine();
            // Any HTTP/1.x status line passes, whatever the status code. null means the peer
            // closed without a reply.
            return status != null && status.startsWith("HTTP/1.") ? null : "不是代理: " + status;
        } catch (IOException | RuntimeException e) {
            // A bad port or host format raises a RuntimeException, so a malformed route simply
            // counts as failed.
            return e.toString();
        }
    }
}
