/*
 * Keeps, per network, a list of hosts with a fail type and a write time, stored in
 * SharedPreferences as one string for each network under "n:" plus the network key. getNetworkKey
 * derives that key from the active network. saveHosts merges new entries into a bucket, prunes it
 * and removes the least recently updated other buckets. loadHosts reads a bucket and formats it
 * for display, and removeHost deletes one host. serialize and deserialize convert between the map
 * and "host|TYPE|time" records joined by ';'. pruneExpired applies the 24-hour limit and the cap
 * of 16 entries per bucket.
 */
package com.nortanex.httpclient.apihost;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.Utils;

import java.net.InetAddress;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 按网络分桶的域名条目持久缓存层封装。
 * <ul>
 *   <li><b>按网络指纹分桶</b>：从系统 LinkProperties 取出的本地参数（默认网关 / DNS 服务器 /
 *       搜索域）序列化后哈希得到一个指纹 key；默认网关 / DNS 变化时指纹变化，不变时缓存自然复用。</li>
 *   <li><b>TTL 过期</b>：条目最大有效期 {@link #CACHE_TTL_MS}（24 小时），超期视同未命中。</li>
 *   <li><b>名单大小上限</b>：条目数超 {@link #MAX_CACHE_ENTRIES} 时删最旧；
 *       网络指纹数超 {@link #MAX_CACHE_NETWORKS} 时删最旧整桶。</li>
 * </ul>
 */
final class NetBlockCache {

    /** 最大有效期（毫秒）：24 小时。超期条目在读取时被丢弃，每次保存时被清理。 */
    private static final long CACHE_TTL_MS = 24L * 3600 * 1000;
    /** 每个网络下的最大条目数。 */
    private static final int MAX_CACHE_ENTRIES = 16;
    /** SharedPreferences 中保存的条目总数上限，超出时删除最久未更新的网络桶。 */
    private static final int MAX_CACHE_NETWORKS = 24;

    /** 某条缓存记录的 (failType, time)：该 host 在这个网络失败的种类与时间。 */
    static final class CacheEntry {
        final String failType;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis when the entry was written.
         */
        final long time;

        CacheEntry(String failType, long time) {
            this.failType = failType;
            this.time = time;
        }
    }

    /**
     * 从系统 LinkProperties 取出本地参数（默认网关 / DNS 服务器 / 搜索域）并哈希为
     * 固定宽度的网络指纹 key。缓存按此分桶。蜂窝网指纹收敛到运营商标识（MCC+MNC），避免按小区变。
     */
    static String getNetworkKey() {
        // Any exception returns null. saveHosts, loadHosts and removeHost treat a null key as "do
        // nothing".
        try {
            Application application = Utils.getApp();
            ConnectivityManager cMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cMgr == null ? null : cMgr.getActiveNetwork();
            if (active == null) return null;
            NetworkCapabilities nc = cMgr.getNetworkCapabilities(active);
            LinkProperties lp = cMgr.getLinkProperties(active);
            String iface = "net";
            if (nc != null) {
                // VPN is checked first, so a VPN running over Wi-Fi gets the "vpn" prefix.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) iface = "vpn";
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) iface = "cell";
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) iface = "wifi";
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) iface = "eth";
            }
            if ("cell".equals(iface)) {
                TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                String op = tm == null ? null : tm.getNetworkOperator();
                // A cellular network uses the unhashed operator code. If that code is empty, the
                // key falls back to the route and DNS hash below.
                if (op != null && !op.trim().isEmpty()) return "cell:" + op.trim();
            }
            StringBuilder sb = new StringBuilder();
            if (lp != null) {
                for (RouteInfo ri : lp.getRoutes()) {
                    if (ri.isDefaultRoute()) {
                        InetAddress gw = ri.getGateway();
                        // Only default routes that have a specific gateway add to the key.
                        if (gw != null && !gw.isAnyLocalAddress()) sb.append('g').append(gw.getHostAddress()).append(',');
                    }
                }
                for (InetAddress dns : lp.getDnsServers())
                    sb.append('d').append(dns.getHostAddress()).append(',');
                if (lp.getDomains() != null) sb.append('s').append(lp.getDomains());
            }
            // When LinkProperties is null the builder stays empty, so every such network of the
            // same transport type shares one key.
            return iface + ":" + hash(sb.toString());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 字符串轻量哈希（取低 48 位），用于网络指纹 key。 */
    static String hash(String s) {
        long h = 1125899906842597L;
        // Polynomial hash with a fixed seed and multiplier 31. The long silently wraps on
        // overflow.
        for (int i = 0; i < s.length(); i++) h = h * 31 + s.charAt(i);
        // The mask keeps the low 48 bits. toHexString drops leading zeros, so the result has at
        // most 12 hex digits.
        return Long.toHexString(h & 0xFFFFFFFFFFFFL);
    }

    /**
     * 将 host|failType|time 条目以分号分隔序列化（failType 中的 '|' 和 ';' 替换为 '_'）。
     * <p>
     * 按 LinkedHashMap 的迭代顺序输出（最早写入在前）。
     */
    static String serialize(Map<String, CacheEntry> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, CacheEntry> e : map.entrySet()) {
            // Example: {a.com → (DNS, 100)} becomes "a.com|DNS|100", and a second entry follows
            // after ';'.
            if (sb.length() > 0) sb.append(';');
            // Only the fail type is escaped. Keys are written as they are and must not contain '|'
            // or ';'.
            sb.append(e.getKey()).append('|').append(e.getValue().failType.replace('|', '_').replace(';', '_')).append('|').append(e.getValue().time);
        }
        return sb.toString();
    }

    /** 从指定网络桶中删除某个域名的缓存条目。 */
    static synchronized void removeHost(String netKey, String host) {
        if (netKey == null || host == null) return;
        try {
            SharedPreferences prefs = getPrefs();
            if (prefs == null) return;
            Map<String, CacheEntry> map = deserialize(prefs.getString("n:" + netKey, null));
            // Nothing is written when the host is not in the bucket. Keys read back have been
            // normalized by deserialize.
            if (map.remove(host) == null) return;
            prefs.edit().putString("n:" + netKey, serialize(map)).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 将新的域名→失败类型条目合并到本地网络桶中。
     * <p>
     * 合并：将所有新条目写入（覆盖同名条目），然后检查所有桶计数，按最新更新时间删除最旧桶。
     */
    static synchronized void saveHosts(String netKey, Map<String, String> hostFailTypes) {
        if (netKey == null || hostFailTypes == null || hostFailTypes.isEmpty()) return;
        try {
            SharedPreferences prefs = getPrefs();
            if (prefs == null) return;
            // Every entry in one save gets the same timestamp.
            long now = System.currentTimeMillis();
            Map<String, CacheEntry> map = deserialize(prefs.getString("n:" + netKey, null));
            for (Map.Entry<String, String> e : hostFailTypes.entrySet()) {
                // 重新插入可将该域名置于末尾（最近写入）。
                map.remove(e.getKey());
                map.put(e.getKey(), new CacheEntry(e.getValue(), now));
            }
            // Example: 14 live entries plus 4 new ones make 18, so the two oldest are dropped.
            map = pruneExpired(map, now);
            SharedPreferences.Editor ed = prefs.edit().putString("n:" + netKey, serialize(map));
            // getAll reflects the stored file before this edit and counts every key in it; a new
            // bucket for this network is counted on top. The current bucket is never chosen for removal.
            Map<String, ?> all = prefs.getAll();
            // Example: with 24 stored keys and a new network, buckets is 25, so one other bucket
            // is removed.
            int buckets = all.size() + (all.containsKey("n:" + netKey) ? 0 : 1);
            if (buckets > MAX_CACHE_NETWORKS) {
                List<Map.Entry<String, Long>> order = new ArrayList<>();
                for (Map.Entry<String, ?> e : all.entrySet()) {
                    if (!e.getKey().startsWith("n:") || e.getKey().equals("n:" + netKey)) continue;
                    long last = 0;
                    // A bucket's age is the time of its newest entry. A bucket that cannot be
                    // parsed gets 0 and sorts first.
                    for (CacheEntry ce : deserialize(String.valueOf(e.getValue())).values())
                        last = Math.max(last, ce.time);
                    order.add(new AbstractMap.SimpleEntry<>(e.getKey(), last));
                }
                // Sorted oldest first, so the loop below removes the least recently updated
                // buckets.
                Collections.sort(order, NetBlockCache::compareEntryTime);
                int need = buckets - MAX_CACHE_NETWORKS;
                // Stops early if there are fewer candidate buckets than need.
                for (int i = 0; i < order.size() && need > 0; i++) {
                    ed.remove(order.get(i).getKey());
                    need--;
                }
            }
            // apply writes asynchronously. The bucket is saved and the evictions happen in one
            // edit.
            ed.apply();
        } catch (Throwable ignored) {
        }
    }

    private static SharedPreferences getPrefs() {
        try {
            Application application = Utils.getApp();
            if (application == null) return null;
            return application.getSharedPreferences("tio_entry_netblock", Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int compareEntryTime(Map.Entry<String, Long> left, Map.Entry<String, Long> right) {
        return Long.compare(left.getValue(), right.getValue());
    }

    /**
     * 返回给定网络指纹 key 下所有未过期的条目，每个条目的值格式为
     * {@code failType + " " + 距写入时长（小时）}。
     */
    static Map<String, String> loadHosts(String netKey) {
        Map<String, String> out = new LinkedHashMap<>();
        if (netKey == null) return out;
        try {
            SharedPreferences prefs = getPrefs();
            long now = System.currentTimeMillis();
            // Missing SharedPreferences gives an empty result. Pruned entries are not written back
            // here.
            Map<String, CacheEntry> map = pruneExpired(deserialize(prefs != null ? prefs.getString("n:" + netKey, null) : null), now);
            for (Map.Entry<String, CacheEntry> e : map.entrySet()) {
                // Hours are rounded down. Example: 30 minutes gives 0 and the text for "within 1
                // hour"; 150 minutes gives 2 and the text for "2 hours ago".
                long hours = Math.max(0L, (now - e.getValue().time) / (3600L * 1000));
                out.put(e.getKey(), e.getValue().failType + " " + (hours == 0 ? "1" + " 小时内" : hours + " 小时前"));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * 从序列化字符串解析映射（跳过格式错误的条目，处理空/null）。
     * 返回一个 LinkedHashMap，迭代顺序：最早写入在前。
     */
    static Map<String, CacheEntry> deserialize(String raw) {
        Map<String, CacheEntry> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String part : raw.split(";")) {
            String[] kv = part.split("\\|");
            // split drops trailing empty fields, so "host|addr|" has two fields and is skipped.
            // "host||5" has three fields but is skipped below for its empty fail type.
            if (kv.length != 3) continue;
            // Hosts are normalized with ApiHostCodec, and a null result drops the record.
            String host = ApiHostCodec.normalizeHost(kv[0]);
            try {
                // A record whose time is not a number is skipped.
                long time = Long.parseLong(kv[2]);
                if (host == null || kv[1].isEmpty()) continue;
                map.remove(host);
                // Fail types always come back upper-cased, whatever case was saved. A later
                // duplicate of a host replaces the earlier one and moves to the end.
                map.put(host, new CacheEntry(kv[1].toUpperCase(Locale.ROOT), time));
            } catch (NumberFormatException e) {
            }
        }
        return map;
    }

    /** 丢弃过期条目（写入时间超过 {@link #CACHE_TTL_MS}）。 */
    static Map<String, CacheEntry> pruneExpired(Map<String, CacheEntry> map, long now) {
        Map<String, CacheEntry> out = new LinkedHashMap<>();
        for (Map.Entry<String, CacheEntry> e : map.entrySet()) {
            long age = now - e.getValue().time;
            // An entry written in the future (negative age) or exactly 24 hours old is dropped as
            // well.
            if (age < 0 || age >= CACHE_TTL_MS) continue;
            out.put(e.getKey(), e.getValue());
        }
        // 当条目超过上限时丢弃最早写入的条目
        int need = out.size() - MAX_CACHE_ENTRIES;
        if (need > 0) {
            List<String> keys = new ArrayList<>(out.keySet());
            // The keys are copied first so the map can be changed safely. The first need keys are
            // the oldest in insertion order.
            for (int i = 0; i < need; i++) out.remove(keys.get(i));
        }
        return out;
    }
}
