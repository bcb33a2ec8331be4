/*
 * Resolves host names for OkHttp. Hosts that pass the TlsPolicy and HostMatcher checks, when
 * looked up off the main looper, go through DohClient; the rest go to Dns.SYSTEM. DoH results are
 * cached per lowercased host until an expiry built from the clamped TTL. A per-host lock makes
 * concurrent lookups of one host share a single DoH query, after which each waiter rereads the
 * cache. queryDoh passes raw answers through toAnswers and pickResponse, using acceptPartial as
 * the DohClient callback. If DoH gives nothing and it is not NXDOMAIN, the system resolver is
 * tried, then a cached entry fetched under 24 hours ago.
 */
package com.nortanex.httpclient.apihost;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

import p.a.y.e.a.s.e.net.TlsPolicy;

/**
 * 受信任的 API 域名在非主线程上走 DoH 解析，结果按 TTL 缓存；其它域名交给系统 DNS。
 */
public final class ApiDns implements Dns {
    // region 单例
    private static final ApiDns instance = new ApiDns();

    private ApiDns() {
    }

    public static Dns getInstance() {
        return instance;
    }

    // endregion
    private final ConcurrentHashMap<String, CachedAddresses> addressCache = new ConcurrentHashMap<>();
    /**
     * One monitor object per host, created on first need and kept; putIfAbsent makes every racing
     * thread end up with the same object.
     */
    private final ConcurrentHashMap<String, Object> pendingLocks = new ConcurrentHashMap<>();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Only the cache and lock keys use this normalized form; the caller's original hostname
        // still goes to the system resolver and to getByAddress.
        String host = hostname.trim().toLowerCase(Locale.ROOT);
        boolean useDoh = false;
        // Any Throwable from these checks leaves useDoh false, so the lookup quietly falls back to
        // system DNS.
        try {
            // 只有非主线程、受信任且不绕过的域名才走 DoH
            if (!TlsPolicy.isBypassHost(host) && HostMatcher.isTrustedHost(host)
                    && Looper.myLooper() != Looper.getMainLooper()) {
                useDoh = true;
            }
        } catch (Throwable ignore) {
        }
        if (!useDoh) {
            return Dns.SYSTEM.lookup(hostname);
        }
        CachedAddresses cached = addressCache.get(host);
        long now = SystemClock.elapsedRealtime();
        // expiresAt is measured on elapsedRealtime, so changing the wall clock neither extends nor
        // cuts short a cached entry.
        if (cached != null && now < cached.expiresAt) {
            return cached.addresses;
        }

        Object pendingLock = pendingLocks.get(host);
        if (pendingLock == null) {
            Object created = new Object();
            Object existing = pendingLocks.putIfAbsent(host, created);
            pendingLock = existing == null ? created : existing;
        }
        synchronized (pendingLock) {
            // Re-check under the lock: another thread may have filled the cache while this one
            // waited, and that result is reused instead of querying again.
            CachedAddresses afterLock = addressCache.get(host);
            // Waiting for the lock may have taken a while; this fresh value is the base for
            // fetchedAt, the expiry and the stale-age check.
            now = SystemClock.elapsedRealtime();
            if (afterLock != null && now < afterLock.expiresAt) {
                return afterLock.addresses;
            }
            DohResponse resp = null;
            try {
                // Exceptions from the query are only logged and leave resp null, which leads to
                // the system DNS path.
                resp = queryDoh(host);
            } catch (Throwable t) {
                Log.println(Log.WARN, "ApiDns", "" + host + "" + t);
            }
            if (resp != null && !resp.addresses.isEmpty()) {
                List<InetAddress> result = new ArrayList<>();
                for (String ip : resp.addresses) {
                    try {
                        // An address that parseIpv4 rejects is skipped, so one malformed string
                        // does not discard the others.
                        result.add(InetAddress.getByAddress(hostname, parseIpv4(ip)));
                    } catch (UnknownHostException ignore) {
                    }
                }
                if (!result.isEmpty()) {
                    // TTL 限定在 300~3600 秒之间
                    long ttl = Math.max(300L, Math.min(3600L, resp.ttl));
                    List<InetAddress> finalResult = Collections.unmodifiableList(result);
                    addressCache.put(host, new CachedAddresses(finalResult, now, now + ttl * 1000L));
                    Log.println(Log.INFO, "ApiDns", "" + host + "" + resp.addresses + "" + resp.resolver + "" + ttl + "" );
                    return finalResult;
                }
            }
            // NXDOMAIN ends the lookup with an exception, without trying system DNS or the stale
            // cache entry.
            if (resp != null && resp.nxDomain) {
                Log.println(Log.WARN, "ApiDns", "" + host + "");
                throw new UnknownHostException("DoH NXDOMAIN " + hostname);
            }

            Log.println(Log.WARN, "ApiDns", "" + host + " 没有结果，退回系统 DNS");
            try {
                return Dns.SYSTEM.lookup(hostname);
            } catch (UnknownHostException e) {
                // afterLock may already be past expiresAt; it is still returned if fetched less
                // than 86,400,000 ms (24 hours) ago.
                if (afterLock != null && (now - afterLock.fetchedAt) < 24L * 60L * 60L * 1000L) {
                    Log.println(Log.WARN, "ApiDns", "系统 DNS 也失败，用 " + ((now - afterLock.fetchedAt) / 60_000L) + "" + host );
                    return afterLock.addresses;
                }
                throw e;
            }
        }
    }

    /**
     * 从各解析器的回答里挑结果：优先非备选且有地址的回答；备选回答在查询结束或
     * 已过 1 秒后才采用；查询结束时若只有 NXDOMAIN，返回 NXDOMAIN 结果。
     */
    static DohResponse pickResponse(List<DohAnswer> answers, long elapsedMs, boolean finished) {
        boolean sawNxDomain = false;
        DohAnswer fallback = null;
        for (DohAnswer answer : answers) {
            if (!answer.addresses.isEmpty()) {
                // The first non-fallback answer with addresses wins at once, whatever comes after
                // it; e.g. [fallback with IPs, primary with IPs] returns the primary.
                if (!answer.fallback) {
                    return new DohResponse(answer.addresses, answer.ttl, answer.resolver, false);
                }
                if (fallback == null) {
                    fallback = answer;
                }
                continue;
            }
            // 3 = NXDOMAIN
            if (!answer.fallback && answer.rcode == 3) {
                sawNxDomain = true;
            }
        }
        // Example: with only a fallback answer at 600 ms and finished false the result is null, so
        // DohClient keeps waiting; at 1000 ms or once finished that answer is used.
        if (fallback != null && (finished || elapsedMs >= 1000L)) {
            return new DohResponse(fallback.addresses, fallback.ttl, fallback.resolver, false);
        }
        // NXDOMAIN is reported only when finished and no answer had addresses; rcode 3 from a
        // fallback answer is not counted.
        if (finished && sawNxDomain) {
            return new DohResponse(Collections.emptyList(), 0L, "", true);
        }
        return null;
    }

    /**
     * Bodies that make DnsCodec.parseARecords throw a RuntimeException are dropped; the raw
     * domestic flag becomes the answer's fallback flag.
     */
    static List<DohAnswer> toAnswers(List<DohClient.DohAnswer> rawAnswers) {
        List<DohAnswer> result = new ArrayList<>();
        for (DohClient.DohAnswer raw : rawAnswers) {
            try {
                DnsCodec.DnsARecords parsed = DnsCodec.parseARecords(raw.body);
                result.add(new DohAnswer(raw.host, raw.domestic, parsed.rcode, parsed.addresses, parsed.ttl));
            } catch (RuntimeException ignore) {
            }
        }
        return result;
    }

    /**
     * The one-element array lets the callback pass the latest elapsed time back to queryDoh, since
     * a lambda cannot assign a local variable.
     */
    private static boolean acceptPartial(long[] elapsedHolder, List<DohClient.DohAnswer> answers, long elapsedMs) {
        elapsedHolder[0] = elapsedMs;
        return pickResponse(toAnswers(answers), elapsedMs, false) != null;
    }

    static byte[] parseIpv4(String ip) throws UnknownHostException {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw new UnknownHostException(ip);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value;
            try {
                value = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new UnknownHostException(ip);
            }
            if (value < 0 || value > 255) {
                throw new UnknownHostException(ip);
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    private static DohResponse queryDoh(String host) {
        // 记录回调里最后一次的耗时
        long[] elapsed = new long[1];
        // The final pick runs with finished true and the elapsed time of the last callback, or 0
        // if the callback never ran.
        return pickResponse(toAnswers(DohClient.resolve(host, 1, 3500L,
                (answers, elapsedMs) -> acceptPartial(elapsed, answers, elapsedMs))), elapsed[0], true);
    }

    /**
     * 缓存的解析结果。{@link #addresses} 是不可变 List；{@link #fetchedAt} 用于系统 DNS
     * 也失败时，在 24 小时内回退到旧结果。
     */
    private static final class CachedAddresses {
        final List<InetAddress> addresses;
        /**
         * fetchedAt and expiresAt are elapsedRealtime milliseconds.
         */
        final long fetchedAt;
        final long expiresAt;

        CachedAddresses(List<InetAddress> addresses, long fetchedAt, long expiresAt) {
            this.addresses = addresses;
            this.fetchedAt = fetchedAt;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * DoH 查询结果：地址列表、TTL、解析器，或 NXDOMAIN。
     */
    static final class DohResponse {
        final List<String> addresses;
        final long ttl; // 单位秒
        final String resolver;
        final boolean nxDomain; // NXDOMAIN：域名不存在

        DohResponse(List<String> addresses, long ttl, String resolver, boolean nxDomain) {
            this.addresses = addresses;
            this.ttl = ttl;
            this.resolver = resolver;
            this.nxDomain = nxDomain;
        }
    }

    /**
     * One resolver's parsed reply: rcode and TTL come from DnsCodec, fallback from DohClient's
     * domestic flag.
     */
    static final class DohAnswer {
        final String resolver;
        final boolean fallback;
        final int rcode;
        final List<String> addresses;
        final long ttl;

        DohAnswer(String resolver, boolean fallback, int rcode, List<String> addresses, long ttl) {
            this.resolver = resolver;
            this.fallback = fallback;
            this.rcode = rcode;
            this.addresses = addresses;
            this.ttl = ttl;
        }
    }

}
