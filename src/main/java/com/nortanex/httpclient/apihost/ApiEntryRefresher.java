/*
 * Keeps the app's API entry under review on a timer while in the foreground, and after network
 * changes, by querying TXT records over DoH and deciding whether to switch entries. start
 * registers a foreground/background listener, a network callback and a 30-second main-thread tick.
 * Ticks and foreground events call refreshIfNeeded, which schedules a refresh once 12 minutes have
 * passed or when a network change was deferred while in the background. A refresh runs
 * probeTxtRecords on a single daemon worker, then posts finishRefresh to the main thread, which
 * clears the refreshing flag and lets applyRefresh choose a reason for
 * ApiHostResolver.tryActiveSwitch. The worker reads none of the mutable static fields.
 */
package com.nortanex.httpclient.apihost;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import p.a.y.e.a.s.e.net.AppHostStore;
import p.a.y.e.a.s.e.net.TlsPolicy;

public final class ApiEntryRefresher {
    private static final String TAG = "ApiEntryRefresher";
    // 前台时约每 12 分钟刷新一次入口
    private static final long REFRESH_INTERVAL = 12 * 60 * 1000;
    // 定时检查的间隔
    private static final long TICK_INTERVAL = 30 * 1000;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs at most one probe at a time; the thread is a daemon, so it does not
     * keep the process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(ApiEntryRefresher::newWorkerThread);
    // 刷新正在进行中，过程中的新请求丢弃（不重试）
    private static boolean refreshing;
    /**
     * Last network key seen; it stays null until NetBlockCache returns a key.
     */
    private static String currentNetwork;
    private static boolean inForeground;
    /**
     * Set once and never reset, so repeated start calls do not register listeners or the tick loop
     * twice.
     */
    private static boolean started;
    // 上次发起刷新的时间（elapsedRealtime），-1 表示还没有
    private static long lastRefreshTime = -1;
    private static final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            onPeriodicTick();
            // Re-posting after each run keeps the tick loop going for the life of the process once
            // started.
            mainHandler.postDelayed(this, TICK_INTERVAL);
        }
    };
    /**
     * Held in one field so removeCallbacks can cancel exactly this instance when debouncing.
     */
    private static final Runnable networkRefresh = ApiEntryRefresher::checkEntryChanged;
    // 在后台发生的网络切换，留到回前台再刷新
    private static String pendingLogMessage;

    private static Thread newWorkerThread(Runnable r) {
        Thread t = new Thread(r, "api-entry-refresh");
        t.setDaemon(true);
        return t;
    }

    // region 启动

    public static void start() {
        if (started) return;
        started = true;
        currentNetwork = NetBlockCache.getNetworkKey();
        // The start time counts as the last refresh, so the first timed refresh comes about 12
        // minutes later unless a network change triggers one sooner.
        lastRefreshTime = SystemClock.elapsedRealtime();
        try {
            inForeground = AppUtils.isAppForeground();
            AppUtils.registerAppStatusChangedListener(new Utils.OnAppStatusChangedListener() {
                @Override
                public void onForeground(Activity activity) {
                    inForeground = true;
                    // Posted to the main handler so the check runs on the same thread as the tick
                    // loop.
                    mainHandler.post(ApiEntryRefresher::onForegroundTick);
                }

                @Override
                public void onBackground(Activity activity) {
                    inForeground = false;
                }
            });
        } catch (Throwable t) {
            Log.println(Log.WARN, TAG, "注册前后台监听失败，只按定时器判断: " + t);
            // Without the listener the app is treated as always in the foreground, so timed
            // refreshes still happen.
            inForeground = true;
        }
        registerNetworkCallback();
        mainHandler.postDelayed(periodicRefresh, TICK_INTERVAL);
        Log.println(Log.INFO, TAG, "启动：每 12 分钟（前台）+ 换网络时刷新入口，当前网络 " + currentNetwork);
    }

    // endregion

    // region 触发点

    private static void onForegroundTick() {
        onPeriodicTick();
    }

    /**
     * 定时检查：只在前台时按需刷新入口。
     */
    static void onPeriodicTick() {
        refreshIfNeeded();
    }

    /**
     * 网络变化时防抖后检查网络是否真的切换了。
     */
    static void onNetworkChanged() {
        scheduleNetworkRefresh();
    }

    // endregion

    // region TXT 查询 + 切换

    private static void refreshIfNeeded() {
        if (!inForeground) {
            return;
        }
        // A deferred network change takes priority over the 12-minute check; the message is
        // cleared before scheduling, so if scheduleRefresh then skips, it is not retried.
        String msg = pendingLogMessage;
        if (msg != null) {
            pendingLogMessage = null;
            scheduleRefresh(msg, true);
            return;
        }
        // Example: with lastRefreshTime at 1,000,000 a tick at 1,719,999 does nothing and one at
        // 1,720,000 schedules a refresh.
        if (lastRefreshTime < 0 || SystemClock.elapsedRealtime() - lastRefreshTime >= REFRESH_INTERVAL) {
            scheduleRefresh("", false);
        }
    }

    /**
     * 从 DoH 回答里解析 TXT 条目并解码，取 timestamp 最新的载荷；都无效时返回 null。
     */
    private static ApiHostCodec.ApiHostPayload selectBestRecord(
            String queryName,
            List<DohClient.DohAnswer> answers,
            byte[] secret,
            byte[] publicKey) {
        ApiHostCodec.ApiHostPayload best = null;
        for (DohClient.DohAnswer answer : answers) {
            try {
                // A body that fails to parse skips that whole answer; an entry that fails to
                // decode skips only itself; on equal timestamps the first payload found is kept.
                for (String entry : DnsCodec.parseTxtRecords(answer.body).texts) {
                    try {
                        ApiHostCodec.ApiHostPayload parsed =
                                ApiHostCodec.decodeBundle(queryName, entry, secret, publicKey);
                        if (best == null || parsed.timestamp > best.timestamp) {
                            best = parsed;
                        }
                    } catch (IllegalArgumentException ignore) {
                        // 无法解码的条目跳过
                    }
                }
            } catch (RuntimeException ignore) {
            }
        }
        return best;
    }

    /**
     * 根据当前入口的状态决定是否主动切换入口，并记录日志。
     */
    private static void applyRefresh(String reason, boolean network, String txtResult) {
        // Trailing slashes are removed so the URL compares the same way as learned URLs.
        String currentUrl = ApiUrlCodec.trimmed(AppHostStore.getApiUrl());
        String currentHost = ApiHostResolver.extractHost(currentUrl);
        Map<String, String> blockedHosts = NetBlockCache.loadHosts(currentNetwork);

        // The checks run in order and the first match gives the reason; if none matches, the
        // refresh only logs and no switch is tried.
        String forcedReason = null;
        if (ApiHostStore.learnedAvoidHosts().contains(currentHost)) {
            forcedReason = "当前入口在 TXT 禁用名单里";
        } else if (blockedHosts.containsKey(currentHost)) {
            String failType = blockedHosts.get(currentHost);
            forcedReason = "当前入口在这个网络被拦过（" + failType + "";
        } else if (containsHost(ApiHostStore.learnedBackupUrls(), currentUrl)) {
            forcedReason = "当前入口被降成备用";
        } else if (ApiHostResolver.isCurrentHostPinned() && !containsHost(ApiHostStore.learnedUrls(), currentUrl)) {
            forcedReason = "当前入口已从 TXT 撤掉";
        } else if (network) {
            forcedReason = "新网络里确认一下当前入口";
        }
        if (forcedReason == null) {
            Log.println(Log.INFO, TAG, reason + ""
            + currentUrl + "" + txtResult + "");
            return;
        }
        forcedReason = reason + "" + forcedReason;
        Log.println(Log.INFO, TAG, forcedReason + "" + txtResult + "");
        String finalForcedReason = forcedReason;
        // currentUrl was captured before the switch attempt, so reportResult gets the URL being
        // replaced even if the stored one changes meanwhile.
        ApiHostResolver.tryActiveSwitch(forcedReason,
                (newUrl, message) -> reportResult(currentUrl, finalForcedReason, newUrl, message));
    }

    /**
     * 切换结果回调：记录日志，有新入口时切换过去。
     */
    private static void reportResult(String oldUrl, String reason, String newUrl, String message) {
        Log.println(Log.INFO, TAG, message);
        if (newUrl != null) {
            ApiHostFailover.switchApiBase(oldUrl, newUrl, reason);
        }
    }

    /**
     * 在后台线程发起一次入口刷新；已有刷新在进行或条件不满足时跳过。
     */
    private static void scheduleRefresh(String reason, boolean network) {
        // lastRefreshTime is updated only after every check passes, so a skipped attempt is tried
        // again on the next tick.
        if (refreshing) {
            return;
        }
        String currentUrl = ApiUrlCodec.trimmed(AppHostStore.getApiUrl());
        if (!ApiUrlCodec.isHttpUrl(currentUrl)) {
            return;
        }
        if (ApiHostResolver.isBootstrapping()) {
            return;
        }
        if (!isNetworkAvailable()) {
            return;
        }
        refreshing = true;
        lastRefreshTime = SystemClock.elapsedRealtime();

        // Pinning state is captured before the worker starts so finishRefresh can tell whether it
        // was enabled during the refresh.
        final boolean wasDnsSafe = isDnsSafe();
        executor.execute(() -> prepareRefresh(wasDnsSafe, reason, network));
    }

    /**
     * 在后台线程查询 TXT，结果交回主线程处理。
     */
    private static void prepareRefresh(boolean wasDnsSafe, String reason, boolean network) {
        String txtResult;
        try {
            // Any Throwable turns into the log text, so finishRefresh is still posted and
            // refreshing still gets cleared.
            txtResult = probeTxtRecords();
        } catch (Throwable t) {
            txtResult = "" + t;
        }
        final String finalTxt = txtResult;
        mainHandler.post(() -> finishRefresh(wasDnsSafe, reason, network, finalTxt));
    }

    /**
     * 清除 refreshing 标志；刷新期间 isDnsSafe 由否变是时通知 ApiHostFailover，然后检查当前入口。
     */
    private static void finishRefresh(boolean wasDnsSafe, String reason, boolean network, String txtResult) {
        // Cleared first, so an exception later in this method does not leave refreshing stuck at
        // true and block every later refresh.
        refreshing = false;
        if (!wasDnsSafe && isDnsSafe()) {
            ApiHostFailover.onPinningEnabled(ApiHostResolver.isPassThrough());
        }
        applyRefresh(reason, network, txtResult);
    }

    private static boolean isValidRecord(String queryName, byte[] secret, byte[] publicKey, List<DohClient.DohAnswer> answers, long elapsedMs) {
        // Used as the DohClient callback: it returns true as soon as any collected answer holds a
        // TXT entry that decodes.
        return selectBestRecord(queryName, answers, secret, publicKey) != null;
    }

    /**
     * Matching is by host through isSameHost, so two URLs on the same host with different paths
     * count as the same.
     */
    private static boolean containsHost(List<String> urls, String target) {
        for (String url : urls) {
            if (ApiHostResolver.isSameHost(url, target)) {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region 网络切换监听

    /**
     * 网络标识变化时刷新入口；在后台时留到回前台再刷新。
     */
    private static void checkEntryChanged() {
        String network = NetBlockCache.getNetworkKey();
        // A null key is ignored and a repeated key means no change, so only a real switch to a
        // known network goes on.
        if (network == null || network.equals(currentNetwork)) {
            return;
        }
        String oldNetwork = currentNetwork;
        currentNetwork = network;
        // Example: null → A only records A; A → B logs and refreshes now in the foreground, or
        // defers it in the background.
        if (oldNetwork == null) {
            return;
        }
        String reason = "" + oldNetwork + "" + network;
        Log.println(Log.INFO, TAG, reason + (inForeground ? "" : "（在后台，回前台再刷新）"));
        if (inForeground) {
            scheduleRefresh(reason, true);
        } else {
            // Only the latest background change is kept; a later one overwrites the earlier
            // message.
            pendingLogMessage = reason;
        }
    }

    /**
     * 防抖：3 秒内多次网络变化只检查一次。
     */
    private static void scheduleNetworkRefresh() {
        // Example: events at 0 s, 1 s and 2 s each cancel the pending check, leaving a single
        // check at 5 s.
        mainHandler.removeCallbacks(networkRefresh);
        mainHandler.postDelayed(networkRefresh, 3000);
    }

    /**
     * 监听默认网络的变化。
     */
    private static void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onNetworkChanged();
                }

                @Override
                public void onLost(Network network) {
                    onNetworkChanged();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    onNetworkChanged();
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                    onNetworkChanged();
                }
            };
            // On Android 7.0+ only default-network changes are reported; older versions report
            // changes on any network with internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(cb);
            } else {
                NetworkRequest req = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                cm.registerNetworkCallback(req, cb);
            }
        } catch (Throwable t) {
            Log.println(Log.WARN, TAG, "" + t);
        }
    }

    // endregion

  private static String probeTxtRecords() {
    List<String> queryNames = ApiHostResolver.getTxtQueryNames();
    byte[] secret = ApiHostResolver.getSecretKey();
    byte[] publicKey = ApiHostResolver.getPublicKey();
    // Without query names or both keys nothing is queried or saved, and the log text is empty.
    if (queryNames.isEmpty() || secret == null || publicKey == null) return "";

    ApiHostCodec.ApiHostPayload best = null;
    String source = null;
    // Names are queried one after another on the worker thread; the newest timestamp across all
    // names wins, and with strict > an earlier name wins ties.
    for (String name : queryNames) {
      ApiHostCodec.ApiHostPayload payload =
          selectBestRecord(
              name,
              DohClient.resolve(
                  name,
                  16,
                  6_000L,
                  (answers, elapsedMs) -> isValidRecord(name, secret, publicKey, answers, elapsedMs)
              ),
              secret,
              publicKey
          );
      if (payload != null && (best == null || payload.timestamp > best.timestamp)) {
        source = name;
        best = payload;
      }
    }
    if (best == null) return "TXT 没查到有效载荷";
    // The return value only changes the log prefix; the text still names the best payload when it
    // was not applied.
    boolean applied = ApiHostStore.saveLearned(best);
    return (applied ? "TXT " : "") + source + "" + best.timestamp + " " + best.urls
        + (best.backupUrls.isEmpty() ? "" : "" + best.backupUrls)
        + (best.avoidHosts.isEmpty() ? "" : "" + best.avoidHosts);
  }

  private static boolean isDnsSafe() {
        try {
            // Any Throwable counts as not enabled.
            return TlsPolicy.isPinningEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isNetworkAvailable() {
        try {
            return NetworkUtils.isConnected();
        } catch (Throwable t) {
            // 检测失败时当作有网络
            return true;
        }
    }
}
