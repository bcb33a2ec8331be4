/*
 * Picks a working API base URL by racing config requests. startRace claims the single race slot
 * under lock, builds the candidate list and hands it to a Race, which enqueues one GET per
 * candidate on the probe client. OkHttp callbacks settle each call; the first response below 500
 * wins and is saved as sticky. finish then frees the slot and posts the result to the main thread.
 * Hosts that failed before the race ended are stored under the network key, so later candidate
 * lists skip them. The static getters read the settings other code uses to learn hosts.
 */
package com.nortanex.httpclient.apihost;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import common.net.AppConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import p.a.y.e.a.s.e.net.AppHostStore;
import p.a.y.e.a.s.e.net.TlsPolicy;

/**
 * 入口选择：对候选 API 根地址同时发配置请求（跑马），最先回应的胜出。
 */
public final class ApiHostResolver {
    /** 跑马结果：新入口（没有则为 null）与说明。 */
    public interface SwitchCallback {
        void onResult(String newBase, String message);
    }

    private static final String TAG = "ApiHostResolver";
    /** 刚参加过跑马的入口，这段时间内不再参加 */
    private static final long RACE_COOLDOWN_MS = 10_000L;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Object lock = new Object();
    /**
     * Guarded by lock. activeSwitch only means something while switchRunning is true.
     */
    private static boolean switchRunning;
    private static boolean activeSwitch;

    private ApiHostResolver() {
    }

    public static String extractHost(String url) {
        return ApiHostCodec.extractHost(url);
    }

    public static boolean isSameHost(String a, String b) {
        String host = extractHost(a);
        // Empty hosts never match, so two unparsable URLs are not counted as the same host.
        return !host.isEmpty() && host.equals(extractHost(b));
    }

    /** DoH 服务器地址。 */
    public static List<String> getHostList() {
        return AppConfig.INSTANCE.getList("doh_servers");
    }

    public static List<String> getTxtQueryNames() {
        return AppConfig.INSTANCE.getList("txt_names");
    }

    public static byte[] getSecretKey() {
        return decodeSetting("txt_aes_key");
    }

    public static byte[] getPublicKey() {
        return decodeSetting("txt_public_key");
    }

    private static byte[] decodeSetting(String key) {
        try {
            String value = AppConfig.INSTANCE.get(key);
            // An empty setting and invalid Base64 both give null.
            return value.isEmpty() ? null : Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String buildConfigUrl(String base) {
        return ApiUrlCodec.trimmed(base) + AppConfig.INSTANCE.get("config_path");
    }

    /** 配置请求；探测只看状态码，用 HEAD。 */
    public static Request buildRequest(String url, boolean probe) {
        Request.Builder builder = new Request.Builder().url(url).header("Cache-Control", "no-cache");
        // Race always passes false, so races send GET.
        return (probe ? builder.head() : builder.get()).build();
    }

    /** 当前入口来自 TXT。 */
    public static boolean isCurrentHostPinned() {
        // Compares hosts only, so differences in scheme or path still count as the same entry.
        return ApiHostStore.isStickyFromTxt() && isSameHost(ApiHostStore.stickyApi(), AppHostStore.getApiUrl());
    }

    public static boolean isPassThrough() {
        return TlsPolicy.isPassThroughHost(extractHost(AppHostStore.getApiUrl()));
    }

    public static boolean isSwitchRunning() {
        synchronized (lock) {
            return switchRunning;
        }
    }

    /** 主动切换（入口刷新发起的）跑马进行中。 */
    public static boolean isBootstrapping() {
        synchronized (lock) {
            return switchRunning && activeSwitch;
        }
    }

    /** 主动换入口；当前入口已被撤下或降为备用时不参加。已有跑马时返回 false。 */
    public static boolean tryActiveSwitch(String reason, SwitchCallback callback) {
        // Passes active true, so candidates keeps the current base only while it is still learned
        // or configured.
        return startRace(ApiUrlCodec.trimmed(AppHostStore.getApiUrl()), reason, true, callback);
    }

    /** 当前入口不通，换一个；旧入口不参加。已有跑马时返回 false。 */
    public static boolean tryRunningSwitch(String oldBase, String reason, SwitchCallback callback) {
        return startRace(ApiUrlCodec.trimmed(oldBase), reason, false, callback);
    }

    private static boolean startRace(String current, String reason, boolean active, SwitchCallback callback) {
        synchronized (lock) {
            // Only one race runs at a time. A refused caller gets false and its callback is never
            // called.
            if (switchRunning) return false;
            switchRunning = true;
            activeSwitch = active;
        }
        // Built outside the lock, since the slot is already claimed.
        List<String> candidates = candidates(current, active);
        Log.i(TAG, "跑马（" + reason + "）: " + candidates);
        if (candidates.isEmpty()) {
            // Still returns true: finish frees the slot and the callback gets a null base.
            finish(callback, null, "没有可跑马的入口（" + reason + "）");
            return true;
        }
        // The network key is read now, so failures are saved under the network the race started
        // on.
        new Race(candidates, NetBlockCache.getNetworkKey(), callback).start();
        return true;
    }

    /**
     * 学到的主链、配置的入口、上次胜出的入口、备链；去掉 TXT 避雷、本网络被拦过的 host 和冷却中的入口。
     */
    static List<String> candidates(String current, boolean active) {
        List<String> learned = ApiHostStore.learnedUrls();
        String configured = ApiUrlCodec.trimmed(AppConfig.INSTANCE.get("api_url"));
        // Order of the candidates: learned main URLs, the configured URL, the sticky URL, then
        // learned backups. It decides which duplicate is kept and the start order, not the winner.
        List<String> all = new ArrayList<>(learned);
        all.add(configured);
        all.add(ApiHostStore.stickyApi());
        all.addAll(ApiHostStore.learnedBackupUrls());
        // Example: an active switch whose current base equals the configured one keeps it, while a
        // running switch always drops the current base.
        boolean keepCurrent = active && (learned.contains(current) || configured.equals(current));
        List<String> avoid = ApiHostStore.learnedAvoidHosts();
        Map<String, String> blocked = NetBlockCache.loadHosts(NetBlockCache.getNetworkKey());
        List<String> picked = new ArrayList<>();
        for (String url : all) {
            // Trimmed before the duplicate check so variants of one base collapse. Null entries
            // are passed on as null for isHttpUrl to reject.
            String base = url == null ? null : ApiUrlCodec.trimmed(url);
            if (!ApiUrlCodec.isHttpUrl(base) || picked.contains(base)) continue;
            if (base.equals(current) && !keepCurrent) continue;
            String host = extractHost(base);
            // Avoid and block lists match by host, so one entry removes every base on that host.
            if (avoid.contains(host) || blocked.containsKey(host)) continue;
            picked.add(base);
        }
        // The cooldown filter may leave the list empty, which startRace handles.
        return ApiHostStore.filterUnblocked(picked, RACE_COOLDOWN_MS);
    }

    private static void finish(SwitchCallback callback, String newBase, String message) {
        synchronized (lock) {
            switchRunning = false;
        }
        // The slot is freed before posting, so the callback may start a new race.
        mainHandler.post(() -> callback.onResult(newBase, message));
    }

    /** 一次跑马：第一个 5xx 以下的回应胜出，之前失败的记入本网络的拦截名单。 */
    private static final class Race implements Callback {
        private final List<String> candidates;
        private final String netKey;
        private final SwitchCallback callback;
        /**
         * Entries are removed as calls settle, so an empty map means every call has answered.
         */
        private final Map<Call, String> calls = new LinkedHashMap<>();
        private final Map<String, String> failed = new LinkedHashMap<>();
        /**
         * Set once the race ends. Later callbacks, including those of cancelled calls, are
         * ignored.
         */
        private boolean done;

        Race(List<String> candidates, String netKey, SwitchCallback callback) {
            this.candidates = candidates;
            this.netKey = netKey;
            this.callback = callback;
        }

        /**
         * Synchronized with settle, so no callback can settle until every call is in the map.
         * Otherwise an early failure could see too few calls and end the race.
         */
        synchronized void start() {
            for (String base : candidates) {
                calls.put(ApiHostFailover.getProbeClient().newCall(buildRequest(buildConfigUrl(base), false)), base);
            }
            for (Call call : calls.keySet()) {
                call.enqueue(this);
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            settle(call, BootstrapFail.classify(e).name());
        }

        @Override
        public void onResponse(Call call, Response response) {
            int code = response.code();
            // Only the status matters, so the body is closed at once. A 4xx still wins because the
            // server answered.
            response.close();
            settle(call, code < 500 ? null : "HTTP " + code);
        }

        private synchronized void settle(Call call, String failType) {
            String base = calls.remove(call);
            if (done || base == null) return;
            if (failType != null) {
                failed.put(extractHost(base), failType);
                // A failure ends the race only when it was the last outstanding call.
                if (!calls.isEmpty()) return;
            }
            done = true;
            // The cancelled calls' onFailure arrives later and is dropped because done is set.
            for (Call other : calls.keySet()) other.cancel();
            // Only failures seen before the end are saved. Example: with candidates A, B and C, A
            // fails and B answers 404, so B wins, A is saved as failed, and C is cancelled and not
            // recorded.
            NetBlockCache.saveHosts(netKey, failed);
            if (failType != null) {
                finish(callback, null, "跑马全部失败: " + failed);
                return;
            }
            // Counts as from TXT when the winner came from either learned list.
            boolean fromTxt = ApiHostStore.learnedUrls().contains(base) || ApiHostStore.learnedBackupUrls().contains(base);
            ApiHostStore.saveSticky(base, fromTxt);
            finish(callback, base, "跑马胜出: " + base + (failed.isEmpty() ? "" : "，失败 " + failed));
        }
    }
}
