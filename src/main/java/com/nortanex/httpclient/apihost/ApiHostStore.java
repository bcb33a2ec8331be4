/*
 * Keeps learned API addresses, the sticky API choice, pin mode and per-host release times in one
 * private SharedPreferences file. saveLearned writes a decoded ApiHostPayload, rejecting payloads
 * older than the stored timestamp, and passes its pin mode to TlsPolicy. The read methods parse
 * the comma-joined lists back through ApiHostCodec's normalizers, so stored entries get the same
 * checks as freshly decoded ones. Every method catches Throwable and returns a neutral value, such
 * as an empty list, null, false or 0, when preferences are unavailable. The two synchronized
 * methods keep their read-then-write sequences from interleaving.
 */
package com.nortanex.httpclient.apihost;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.List;

import p.a.y.e.a.s.e.net.TlsPolicy;

/**
 * API 地址持久化存储（SharedPreferences）：learned_*、sticky_*、pin_mode、blk_*。
 */
final class ApiHostStore {

    /**
     * Returns null when the application context is missing or cannot be reached; every caller
     * checks for null.
     */
    private static SharedPreferences getPreferences() {
        try {
            Application app = Utils.getApp();
            if (app != null) {
                return app.getSharedPreferences("tio_bootstrap_txt", Context.MODE_PRIVATE);
            }
        } catch (Throwable ignored) {
            // 获取失败时返回 null
        }
        return null;
    }

    /**
     * Joins entries with ',' and nothing else; an empty list gives "", which read methods turn
     * back into an empty list.
     */
    private static String joinCsv(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Returns the hosts that were not released within the last cooldownMs and stamps each returned
     * host with the current time, so a host is handed out at most once per window. Without
     * preferences, every non-empty host is returned.
     */
    static synchronized List<String> filterUnblocked(Iterable<String> hosts, long cooldownMs) {
        List<String> available = new ArrayList<>();
        try {
            SharedPreferences prefs = getPreferences();
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs == null ? null : prefs.edit();
            for (String host : hosts) {
                if (host == null || host.isEmpty()) {
                    continue;
                }
                long blockedAt = prefs == null ? 0L : prefs.getLong("blk_" + host, 0);
                // Example with cooldownMs = 60000: a stamp 30000 ms old keeps the host back, a
                // stamp 90000 ms old releases it, and a stamp of 0 means it was never released.
                boolean coolingDown = blockedAt > 0 && (now - blockedAt) < cooldownMs;
                // A stamp later than the current clock leaves coolingDown false, so the host is
                // released and re-stamped with the current time.
                if (blockedAt > now) {
                    coolingDown = blockedAt <= now;
                }
                if (!coolingDown) {
                    available.add(host);
                    if (editor != null) {
                        // 记录本次放行时间，冷却期内不再放行
                        editor.putLong("blk_" + host, now);
                    }
                }
            }
            // Stamps are written only when at least one host was released; if an error interrupts
            // the loop, the hosts collected so far are still returned but no stamps are written.
            if (editor != null && !available.isEmpty()) {
                editor.apply();
            }
        } catch (Throwable ignored) {
        }
        return available;
    }

    /**
     * Entries that fail normalizeApiUrl are dropped and duplicates are kept once, in stored order.
     */
    private static List<String> readHostList(String key) {
        List<String> list = new ArrayList<>();
        try {
            SharedPreferences prefs = getPreferences();
            String raw = prefs == null ? null : prefs.getString(key, null);
            if (raw != null) {
                for (String item : raw.split(",")) {
                    String url = ApiHostCodec.normalizeApiUrl(item);
                    if (url != null && !list.contains(url)) {
                        list.add(url);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    static void saveSticky(String apiUrl, boolean fromTxt) {
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs == null) {
                return;
            }
            // Saving a sticky choice also removes the primary_failed flag in the same edit.
            prefs.edit()
                    .putString("sticky_api", apiUrl)
                    .putBoolean("sticky_from_txt", fromTxt)
                    .remove("primary_failed")
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    static boolean isPinMode() {
        try {
            SharedPreferences prefs = getPreferences();
            return prefs != null && prefs.getBoolean("pin_mode", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false only when the payload's timestamp is older than the stored one; an equal
     * timestamp overwrites. Without preferences, pin mode is still applied and true is returned.
     */
    static synchronized boolean saveLearned(ApiHostCodec.ApiHostPayload payload) {
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs == null) {
                TlsPolicy.setPinMode(payload.pinMode);
                return true;
            }
            long currentT = prefs.getLong("learned_t", 0L);
            if (payload.timestamp < currentT) {
                return false;
            }
            prefs.edit()
                    .putLong("learned_t", payload.timestamp)
                    .putString("learned_urls", joinCsv(payload.urls))
                    .putString("learned_backup_urls", joinCsv(payload.backupUrls))
                    .putString("learned_avoid_hosts", joinCsv(payload.avoidHosts))
                    .putBoolean("pin_mode", payload.pinMode)
                    .apply();
            // TlsPolicy is updated only after the edit has been queued with apply().
            TlsPolicy.setPinMode(payload.pinMode);
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    static long learnedTimestamp() {
        try {
            SharedPreferences prefs = getPreferences();
            return prefs == null ? 0L : prefs.getLong("learned_t", 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    static List<String> learnedUrls() {
        return readHostList("learned_urls");
    }

    /** 备链不与主链重复。 */
    static List<String> learnedBackupUrls() {
        // The two lists are read independently, so primary URLs are removed again in case the
        // stored backup list overlaps the primary list.
        List<String> backups = readHostList("learned_backup_urls");
        backups.removeAll(learnedUrls());
        return backups;
    }

    /** 已持久化的避雷 host 列表（小写、已校验）。 */
    static List<String> learnedAvoidHosts() {
        // Same parsing as readHostList, but each entry goes through normalizeHost, so entries come
        // back lowercase and without scheme, port or path.
        List<String> list = new ArrayList<>();
        try {
            SharedPreferences prefs = getPreferences();
            String raw = prefs == null ? null : prefs.getString("learned_avoid_hosts", null);
            if (raw != null) {
                for (String item : raw.split(",")) {
                    String host = ApiHostCodec.normalizeHost(item);
                    if (host != null && !list.contains(host)) {
                        list.add(host);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    static String stickyApi() {
        try {
            SharedPreferences prefs = getPreferences();
            String sticky = prefs == null ? null : prefs.getString("sticky_api", null);
            // A blank stored value counts as no sticky API; anything else is returned trimmed.
            return sticky == null || sticky.trim().isEmpty() ? null : sticky.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    static boolean isStickyFromTxt() {
        try {
            SharedPreferences prefs = getPreferences();
            return prefs != null && prefs.getBoolean("sticky_from_txt", false);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
