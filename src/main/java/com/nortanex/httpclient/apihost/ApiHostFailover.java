/*
 * Keeps an app's HTTP traffic on a working API base URL by watching its requests, probing the
 * current base, and asking ApiHostResolver to race for a new one when the base looks dead. The
 * tracking interceptor records each call that reaches it, and the failover interceptor first
 * rewrites requests aimed at retired bases, then sorts each outcome. Gateway 5xx codes, failures
 * after connect and 10-second stalls start one throttled probe, while two connection-level
 * failures within 20 seconds go straight to failover. Probe results and resolver callbacks end in
 * applyApiBaseSwitch. Shared state is guarded by lock and reset whenever the stored base changes.
 */
package com.nortanex.httpclient.apihost;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.blankj.utilcode.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import p.a.y.e.a.s.e.net.AppHostStore;
import p.a.y.e.a.s.e.net.TlsPolicy;

/**
 * API入口自动纠错
 */
public final class ApiHostFailover {

    /** 接口根被换成新的时回调 */
    public interface ApiBaseListener {
        /**
         * Gets oldBase and newBase exactly as passed to the switch, before normalization; it runs
         * on the caller's thread, and anything it throws is caught and logged.
         */
        void onApiBaseSwitched(String oldBase, String newBase, String reason);
    }

    private static final String TAG = "ApiHostFailover";

    /** 改接口根之后记着回调 */
    private static volatile ApiBaseListener listener;
    /**
     * Guards activeHost, the failure counters, lastSuccessAt, lastProbeAt, fallbackHosts, probing
     * and the lazy creation of probeClient.
     */
    private static final Object lock = new Object();

    /* 请求超时检查挂在主线程 */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 在飞的请求：区分「连上后失败」和「连接级失败」 */
    private static final Set<Call> inFlightCalls = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>())
    );

    /** 当前用的哪个入口 */
    private static String activeHost;

    /** 连续连接级失败次数，抗一次网络抖动 */
    private static int consecutiveFailures;

    /** 连接失败窗口，20 秒外旧失败作废 */
    private static long failureWindowStart;

    /** 入口最近一次正常响应的时间 */
    private static long lastSuccessAt = -1L;

    /** 上次探测时间，30 秒内不重复探测 */
    private static long lastProbeAt = -1L;

    /** 换下来的旧入口，旧请求据此改发新入口 */
    private static final List<String> fallbackHosts = new ArrayList<>();

    /**
     * Volatile so the double-checked creation in getProbeClient publishes a fully built client.
     */
    private static volatile OkHttpClient probeClient; // 探测用 OkHttpClient（无重试、连接池不留）

    /** 给主 client 挂这个，记录在飞请求 */
    public static Interceptor getTrackingInterceptor() {
        return trackingInterceptor;
    }

    private static final Interceptor trackingInterceptor = chain -> trackCall(chain);

    /**
     * The set holds calls weakly, so a call the failover interceptor never removes does not stay
     * in memory.
     */
    private static Response trackCall(Interceptor.Chain chain) throws IOException {
        Call call = chain.call();
        inFlightCalls.add(call);
        return chain.proceed(chain.request());
    }

    /** 给业务层挂换根回调 */
    public static void setListener(ApiBaseListener l) {
        listener = l;
    }

    /** 纠错拦截器：旧入口的请求改发新入口，并按结果判定入口是否可用 */
    public static Interceptor getFailoverInterceptor() {
        return failoverInterceptor;
    }

    private static final Interceptor failoverInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request req = chain.request();
            // Read again on every request, so a base switch takes effect from the next request on.
            String base = normalizeBaseUrl(AppHostStore.getBaseUrl());
            String url = req.url().toString();

            String rewritten = rewriteToActiveBase(url, base);
            if (rewritten != null) {
                HttpUrl r = HttpUrl.parse(rewritten);
                if (r != null) {
                    logInfo("旧入口的请求改发新入口: " + url + " → " + rewritten);
                    req = req.newBuilder().url(r).build();
                    url = rewritten;
                }
            }
            // Requests outside the current base get no rewrite checks, timeout task or health
            // accounting beyond this point.
            if (base == null || !isUnderBase(url, base)) {
                return chain.proceed(req); // 业务层用别的完整地址，不关我事
            }

            Call call = chain.call();
            String path = req.url().encodedPath();
            long startTs = SystemClock.elapsedRealtime();

            // Clearing before proceed means that if the call is in the set later, the tracking
            // interceptor was reached during this attempt.
            inFlightCalls.remove(call); // 先清掉，之后只认本次请求的记录

            // Large uploads are exempt so a slow but healthy transfer is not taken for a stall.
            RequestTimeoutTask timeoutTask = isLargeRequestBody(req) ? null : new RequestTimeoutTask(base, path);
            if (timeoutTask != null) {
                mainHandler.postDelayed(timeoutTask, 10_000);
            }
            try {
                Response response = chain.proceed(req);
                // Any status other than 502/503/504 counts as proof the base is alive.
                handleResponseCode(base, response.code(), path);
                return response;
            } catch (IOException e) {
                // Being in inFlightCalls marks this as a failure after the tracking interceptor
                // ran, which handleConnectError treats as "connected, then failed".
                handleConnectError(base, e,
                        inFlightCalls.contains(call), call.isCanceled(), path, startTs);
                throw e;
            } finally {
                if (timeoutTask != null) {
                    // done is set before removeCallbacks so a task the main thread has already
                    // dequeued still returns early.
                    timeoutTask.done = true;
                    mainHandler.removeCallbacks(timeoutTask);
                }
                inFlightCalls.remove(call);
            }
        }
    };

    /** 外部触发一次探测（刚恢复 15 秒内跳过） */
    public static void triggerProbe(String reason) {
        // A switch also sets lastSuccessAt, so this 15-second quiet period follows both real
        // successes and fresh switches.
        String base = getCurrentHost();
        if (base == null || !isNetworkAvailable()) return;
        synchronized (lock) {
            updateActiveHost(base);
            if (lastSuccessAt >= 0 && SystemClock.elapsedRealtime() - lastSuccessAt < 15_000) {
                return; // 刚恢复，歇着
            }
        }
        startProbe(base, reason);
    }

    /** 业务层换根：先改本地状态，再回调 */
    static void switchApiBase(String oldBase, String newBase, String reason) {
        applyApiBaseSwitch(oldBase, newBase, reason);
    }

    /**
     * newBase is null when the resolver found no replacement; then only the message is logged and
     * the current base stays.
     */
    private static void onProbeFailover(String base, String reason, String newBase, String msg) {
        logWarn(msg);
        if (newBase != null) {
            applyApiBaseSwitch(base, newBase, reason);
        }
    }

    /** 钉扎模式切换：当前入口不是透传就重新跑马 */
    static void onPinningEnabled(boolean passThrough) {
        // Only the non-pass-through case acts; with passThrough true the method does nothing.
        String base = getCurrentHost();
        if (base == null) return;
        if (!passThrough) {
            HttpUrl pu = HttpUrl.parse(base);
            if (pu != null && !TlsPolicy.isPassThroughHost(pu.host())) {
                logWarn("钉扎模式刚打开，当前入口不是透传，重新跑马: " + base);
                failoverHost(base, "钉扎模式开");
            }
        }
    }

    /** 地址是不是在这根底下 */
    static boolean isUnderBase(String url, String base) {
        	if (url == null || base == null || !url.startsWith(base)) return false;
            // 相等直接 true，不越界；越界就看是不是 / ? #，别误匹配 example.com.evil
            if (url.length() == base.length()) return true;
            char c = url.charAt(base.length());
            return c == '/' || c == '?' || c == '#';
    }

    /** 根地址规整，存的和比较的统一口径 */
    static String normalizeBaseUrl(String baseUrl) {
        	HttpUrl u = baseUrl == null ? null : HttpUrl.parse(baseUrl.trim());
            if (u == null) return null;
            String s = u.toString();
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            return s;
    }

    /** 请求还落在旧入口下，就改发到当前入口 */
    static String rewriteToActiveBase(String url, String base) {
        // The first matching fallback wins; an entry equal to the current base is skipped so it is
        // never rewritten onto itself.
        if (base == null) return null;
        synchronized (lock) {
            for (String fh : fallbackHosts) {
                if (!fh.equals(base) && isUnderBase(url, fh)) {
                    return base + url.substring(fh.length());
                }
            }
        }
        return null;
    }

    private static void handleResponseCode(String base, int code, String path) {
        // The current host is read again here, so a response from a base that was replaced in
        // flight is ignored.
        if (!base.equals(getCurrentHost())) return; // 切完根了晚到的结果
        // Gateway errors only ask for a probe and do not touch consecutiveFailures.
        if (code == 502 || code == 503 || code == 504) {
            logWarn("网关 " + code + ": " + base + path);
            startProbe(base, "网关" + code);
        } else {
            synchronized (lock) {
                updateActiveHost(base);
                consecutiveFailures = 0;
                lastSuccessAt = SystemClock.elapsedRealtime();
            }
        }
    }

    private static void handleConnectError(String base, IOException e,
                                           boolean afterConnect, boolean canceled,
                                           String path, long startTs) {
        if (canceled) return; // 业务层自己取消，别骂后端
        if (!base.equals(getCurrentHost())) return; // 切完根了晚到的结果

        // Only the CANCELED result and an offline device are filtered out; every other category
        // counts against the base.
        BootstrapFail fail = BootstrapFail.classify(e);
        if (fail == BootstrapFail.CANCELED || !isNetworkAvailable()) return;

        synchronized (lock) {
            updateActiveHost(base);
            // 期间已经成功过一次（可能是并发请求），这就是抖动，别误判
            if (lastSuccessAt >= startTs) return;
        }

        // This path skips the failure counter, so one post-connect error can lead to failover only
        // through a failed probe.
        if (afterConnect) { // 连上后失败：探测确认
            logWarn("连上后失败 " + fail + ": " + base + path + " " + e);
            startProbe(base, "连上后失败(" + fail + ")");
            return;
        }

        long now = SystemClock.elapsedRealtime();
        int n;
        synchronized (lock) {
            updateActiveHost(base);
            // Example: a failure at 0 s opens the window and gives n=1 (probe); another at 12 s
            // gives n=2 (failover); had it come at 25 s the window would reset and n would be 1
            // again.
            if (consecutiveFailures == 0 || now - failureWindowStart > 20_000) {
                consecutiveFailures = 0;
                failureWindowStart = now;
            }
            n = ++consecutiveFailures;
        }
        // The "/2" in the log mirrors the threshold checked just below.
        logWarn("连接级失败 " + n + "/" + 2 + " " + fail + ": " + base + path + " " + e);
        if (n >= 2) {
            failoverHost(base, "连接失败×" + n + "(" + fail + ")");
        } else {
            // The probe is still subject to startProbe's single-probe and 30-second limits, so it
            // may be skipped.
            startProbe(base, "连接失败(" + fail + ")"); // 只失败一次，先探测确认
        }
    }

    /** 换根：旧入口收进备选，新入口设为当前，再回调 */
    private static void applyApiBaseSwitch(String oldBase, String newBase, String reason) {
        	// State uses normalized forms while the listener below gets the raw arguments.
        	String o = normalizeBaseUrl(oldBase);
            String n = normalizeBaseUrl(newBase);
            synchronized (lock) {
                if (o != null && !fallbackHosts.contains(o)) {
                    fallbackHosts.add(o); // 旧入口收编，晚到的旧请求还能改发
                }
                // Removing the new base lets a previously retired base become active again without
                // staying in the rewrite list.
                fallbackHosts.remove(n); // 新入口作主角了，别重复
                activeHost = n;
                consecutiveFailures = 0;
                lastSuccessAt = SystemClock.elapsedRealtime(); // 予它冷静期
            }
            // The volatile field is read once, and the callback runs outside lock so listener code
            // cannot block the other paths.
            final ApiBaseListener l = listener;
            if (l != null) {
                try {
                    l.onApiBaseSwitched(oldBase, newBase, reason);
                } catch (Throwable t) {
                    logWarn("换根回调出错: " + t);
                }
            }
    }

    /** 查期间连不上，但可能只是抖了下，入口真活着就别换 */
    private static boolean wasRecentlyOk(String base, long probeStartTs) {
        	// True only when the probed base is still active and a real response arrived after the
        	// probe began.
        	synchronized (lock) {
                if (base.equals(activeHost) && lastSuccessAt >= probeStartTs) {
                    logInfo("探测失败但期间入口已回过响应，不换: " + base);
                    return true;
                }
                return false;
            }
    }

    /** 大请求（multipart 或超过 256KB）不做 10 秒超时检查 */
    private static boolean isLargeRequestBody(Request request) {
        // An unknown length (-1) or a failure reading the length counts as small; a 300 KB body
        // counts as large.
        RequestBody body = request.body();
        if (body == null) return false;
        if (body instanceof MultipartBody) return true;
        try {
            long len = body.contentLength();
            return len > 256 * 1024;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * startTs is taken at construction, so any success recorded after the request began cancels
     * the stall probe.
     */
    private static final class RequestTimeoutTask implements Runnable {
        final String base;
        final String path;
        final long startTs = SystemClock.elapsedRealtime();
        volatile boolean done;

        RequestTimeoutTask(String base, String path) {
            this.base = base;
            this.path = path;
        }

        @Override
        public void run() {
            // done covers the race where the request finished just as the task became due.
            if (done || !base.equals(getCurrentHost()) || !isNetworkAvailable()) return;
            synchronized (lock) {
                updateActiveHost(base);
                if (lastSuccessAt >= startTs) return; // 已经回过了
            }
            logWarn("请求 10 秒没响应: " + base + path);
            startProbe(base, "请求卡住10s");
        }
    }

    /**
     * At most one probe runs at a time, none starts while the resolver is switching, and none
     * within 30 seconds of the previous probe start.
     */
    private static void startProbe(String base, String reason) {
        final long startTs = SystemClock.elapsedRealtime();
        synchronized (lock) {
            updateActiveHost(base);
            if (probing || ApiHostResolver.isSwitchRunning()) return;
            if (lastProbeAt >= 0 && startTs - lastProbeAt < 30_000) return;
            probing = true;
            // lastProbeAt is set before the call is built, so a probe that fails to build still
            // blocks others for 30 seconds.
            lastProbeAt = startTs;
        }

        final String probeUrl = ApiHostResolver.buildConfigUrl(base);
        logInfo("探测当前入口（" + reason + "）: " + probeUrl);

        final Call call;
        try {
            call = getProbeClient().newCall(ApiHostResolver.buildRequest(probeUrl, true));
        } catch (Throwable t) {
            // Resetting probing here keeps a construction error from blocking every later probe.
            synchronized (lock) {
                probing = false;
            }
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                BootstrapFail fail = BootstrapFail.classify(e);
                long ms = SystemClock.elapsedRealtime() - startTs;
                synchronized (lock) {
                    probing = false;
                }
                logWarn("探测失败 " + fail + " " + ms + "ms: " + base + " " + e);
                if (fail == BootstrapFail.CANCELED) return;
                if (!base.equals(getCurrentHost()) || !isNetworkAvailable()) return;  // 途中切根了，现在的入口不是查的那个
                if (!wasRecentlyOk(base, startTs)) {
                    failoverHost(base, reason + "+探测" + fail);
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                int code = response.code();
                // Only the status code matters, so the body is closed unread to free the
                // connection.
                response.close();
                long ms = SystemClock.elapsedRealtime() - startTs;
                synchronized (lock) {
                    probing = false;
                }
                // Any code below 500 counts as reachable; the health state is updated only if this
                // base is still the active one.
                if (code < 500) { // 4xx 也算通
                    logInfo("探测正常 HTTP " + code + " " + ms + "ms: " + base);
                    synchronized (lock) {
                        if (base.equals(activeHost)) {
                            consecutiveFailures = 0;
                            lastSuccessAt = SystemClock.elapsedRealtime();
                        }
                    }
                    return;
                }
                logWarn("探测 HTTP " + code + " " + ms + "ms: " + base);
                if (!base.equals(getCurrentHost())) return;  // 途中切根了，现在的入口不是查的那个
                if (!wasRecentlyOk(base, startTs)) {
                    failoverHost(base, reason + "+探测HTTP" + code);
                }
            }
        });
    }

    /** 触发重新跑马，结果在回调里处理 */
    private static void failoverHost(String oldBase, String reason) {
        // tryRunningSwitch returns whether a switch actually started, and only then is this
        // logged; the outcome comes later through onProbeFailover.
        if (ApiHostResolver.tryRunningSwitch(oldBase, reason, (cbNewBase, cbMsg) -> {
                onProbeFailover(oldBase, reason, cbNewBase, cbMsg);
        })) {
            logWarn("当前入口判定不通，重新跑马（" + reason + "）: " + oldBase);
        }
    }

    /**
     * Read and written only while holding lock, so it needs no volatile.
     */
    private static boolean probing;
    /**
     * Callers hold lock. When the stored base changed, counters reset and lastSuccessAt becomes -1
     * so that no earlier success is credited to the new base.
     */
    private static void updateActiveHost(String base) {
        	if (!base.equals(activeHost)) {
                activeHost = base;
                consecutiveFailures = 0;
                lastSuccessAt = -1L;
            }
    }

    private static String getCurrentHost() {
        return normalizeBaseUrl(AppHostStore.getBaseUrl());
    }

    private static boolean isNetworkAvailable() {
        try {
            return NetworkUtils.isConnected();
        } catch (Throwable t) {
            return true; // 拿不到就当在线
        }
    }

    /**
     * The pool keeps no idle connections, so each probe opens a new connection; retries are off so
     * a single failure is reported as is, and callTimeout caps the whole probe at 6 seconds.
     */
    static OkHttpClient getProbeClient() {
        OkHttpClient c = probeClient;
        if (c == null) {
            synchronized (lock) {
                c = probeClient;
                if (c == null) {
                    c = TlsPolicy.apply(new OkHttpClient.Builder())
                            .dns(ApiDns.getInstance())
                            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .callTimeout(6, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build();
                    probeClient = c;
                }
            }
        }
        return c;
    }

    private static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void logWarn(String msg) {
        Log.w(TAG, msg);
    }
}
