/*
 * Runs one DNS lookup over HTTPS from a worker thread, sending the same wire-format query as
 * asynchronous GET requests to the servers from ApiHostResolver, first a batch of five and later
 * the rest. resolve owns the per-lookup state: a results list, the calls it has sent and a pending
 * counter. This state is shared with OkHttp callback threads through a single lock object.
 * Callbacks add answers and call notifyAll, so the waiting loop checks the caller's stop condition
 * again. getClient builds one OkHttpClient that every lookup shares.
 */
package com.nortanex.httpclient.apihost;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * DNS over HTTPS 查询执行客户端。
 * <p>
 * 并发发向 {@link ApiHostResolver#getHostList()} 中的 DNS-over-HTTPS 服务器，按需扩展到全量。在主线程调用会抛
 * 异常。
 */
final class DohClient {

    /** 国内 DNS 服务器 IP 集合，用于为收集到的回答打标。 */
    final static Set<String> domesticDnsServers = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "223.5.5.5",
            "223.6.6.6",
            "1.12.12.12",
            "120.53.53.53"
    )));

    /** 首批发送的服务器个数。 */
    private static final int DOMESTIC_FIRST_COUNT = 5;
    /** 首批发送后，扩展到其余服务器前的宽限期（毫秒）。 */
    private static final long DOMESTIC_FIRST_GRACE_MS = 1200L;
    /** 单次等待的最长时间（毫秒），到时重新检查停止条件。 */
    private static final long DOHQ_WAIT_CHECK_MS = 250L;

    /**
     * No instances are made, because every member is static.
     */
    private DohClient() {
    }

    /**
     * 一条 DoH 回答：DNS 应答报文及其耗时。
     * 耗时从本次查询（{@link #resolve}）开始那一刻算起，直到收到该回答为止。
     */
    static final class DohAnswer {
        final String host;
        /**
         * True only when the URL host text exactly matches one of the addresses in
         * domesticDnsServers.
         */
        final boolean domestic;
        /**
         * Raw DNS response bytes, kept only for an HTTP 200 reply whose Content-Type contains
         * "dns-message".
         */
        final byte[] body;
        final long latencyMs;

        DohAnswer(String host, boolean domestic, byte[] body, long latencyMs) {
            this.host = host;
            this.domestic = domestic;
            this.body = body;
            this.latencyMs = latencyMs;
        }
    }

    /** 决定何时结束本次 DoH 查询等待：依据已收集的回答及本次查询已耗时。 */
    interface DohStopCondition {
        /**
         * Called while the lock is held, with the live results list, at the start of every loop
         * pass. Returning true ends the wait at once, even when no answer has arrived yet.
         */
        boolean enough(List<DohAnswer> answers, long roundtripMs);
    }

    /** DoH 客户端实例，使用 volatile + 双检锁确保只创建一次，避免重复开销并默认带有连接池。 */
    private static volatile OkHttpClient client;

    /**
     * 获取或懒加载创建一个 DoH 专用的 OkHttpClient 实例。
     * <ul>
     *   <li><b>意图</b>：为 DoH 查询提供一个独立的 HTTP 客户端，与其他网络请求隔离。</li>
     *   <li><b>重定向</b>：客户端不跟随重定向，因为 DoH 只需要简单的 GET 请求。</li>
     *   <li><b>超时控制</b>：设置较短的超时时间，因为 DoH 查询需要快速失败，避免长时间等待。</li>
     * </ul>
     *
     * @return 配置好的用于 DoH 查询的 OkHttpClient；整个应用生命周期只构建一次
     */
    static OkHttpClient getClient() {
        // The volatile field is read once into a local variable, so after the client is built each
        // call costs a single volatile read.
        OkHttpClient c = client;
        if (c == null) {
            synchronized (DohClient.class) {
                // The field is read again inside the lock, because another thread may have built
                // the client while this one waited.
                c = client;
                if (c == null) {
                    c = new OkHttpClient.Builder()
                            // 仅允许连接（connect）阶段最多等待 4 秒，超过则失败
                            .connectTimeout(4, TimeUnit.SECONDS)
                            // 仅允许读（read）阶段最多等待 4 秒，超过则失败
                            .readTimeout(4, TimeUnit.SECONDS)
                            // 仅允许写（write）阶段最多等待 4 秒，超过则失败
                            .writeTimeout(4, TimeUnit.SECONDS)
                            // 整个 call 的总时长上限（包括重试、重定向等），超过则失败；单位为秒
                            .callTimeout(5, TimeUnit.SECONDS)
                            // 不跟随同协议的重定向（HTTP->HTTP 、 HTTPS->HTTPS）
                            .followRedirects(false)
                            // 不跟随更换协议的重定向（HTTP->HTTPS 、 HTTPS->HTTP）
                            .followSslRedirects(false)
                            .build();
                    // The client is published only after it is fully built, and the volatile write
                    // makes its settings visible to other threads.
                    client = c;
                }
            }
        }
        return c;
    }

    /**
     * 用 GET&lt;?dns=base64(query)&gt; 方式向配置的 DoH 服务器并发查询 DNS，
     * 物理超时 {@code timeoutMs} 毫秒，逐条收集回答，每条带上自本次查询开始的耗时。
     * 成功条件由调用方通过 {@link DohStopCondition} 决定（早停条件）。
     */
    static List<DohAnswer> resolve(String domain, int type, long timeoutMs, DohStopCondition stopWhen) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("DohClient.resolve 会阻塞，不能在主线程调");
        }

        List<String> dnsServerList = ApiHostResolver.getHostList();
        // The query bytes are built once and reused for every server.
        byte[] query = DnsCodec.buildQuery(domain, type);

        Object lock = new Object();
        List<DohAnswer> results = new ArrayList<>();
        List<Call> inFlight = new ArrayList<>();
        // A one-element array lets the anonymous callbacks change the counter. It is only read or
        // changed while the lock is held.
        int[] pending = {0};
        final long t0 = SystemClock.elapsedRealtime();

        // 先向前 DOMESTIC_FIRST_COUNT 个服务器发送；宽限期后仍未满足停止条件才扩展到其余服务器。
        boolean fullSent = dnsServerList.size() <= DOMESTIC_FIRST_COUNT;
        // The lock is held while requests are sent, so callbacks block until lock.wait releases it
        // and cannot change the shared state before the loop starts.
        synchronized (lock) {
            for (int i = 0, n = Math.min(DOMESTIC_FIRST_COUNT, dnsServerList.size()); i < n; i++) {
                sendQuery(dnsServerList.get(i), query, lock, results, inFlight, pending, t0);
            }
            try {
                while (true) {
                    long roundtripMs = SystemClock.elapsedRealtime() - t0;
                    if (stopWhen.enough(results, roundtripMs)) break; // 已满足停止条件，不继续等
                    // 按需扩展：宽限期内仍未满足停止条件 → 扩展到其余服务器。
                    if (!fullSent && roundtripMs >= DOMESTIC_FIRST_GRACE_MS) {
                        for (int i = DOMESTIC_FIRST_COUNT; i < dnsServerList.size(); i++) {
                            sendQuery(dnsServerList.get(i), query, lock, results, inFlight, pending, t0);
                        }
                        fullSent = true;
                        // Goes back to the stop check at once instead of waiting.
                        continue;
                    }
                    // 已扩展的查询如已全部返回，无需再等剩余物理截止。
                    if (fullSent && pending[0] <= 0) break; // 全部返回，无需再等
                    // A hard limit. If timeoutMs is 1000, the loop ends here before the 1200 ms
                    // expansion, so only the first batch is ever queried.
                    if (roundtripMs >= timeoutMs) break;
                    long waitMs = timeoutMs - roundtripMs;
                    // 尚未扩展时，等待上限不超过按需扩展时刻，
                    // 确保已有回答但未满足停止条件时仍能按时发出后备查询。
                    if (!fullSent) waitMs = Math.min(waitMs, DOMESTIC_FIRST_GRACE_MS - roundtripMs);
                    // Each wait lasts at most 250 ms and at least 1 ms, since wait(0) would block
                    // until notified. Example: at 1100 ms, not yet expanded, with a 3000 ms
                    // timeout, waitMs = min(1900, 100) = 100.
                    lock.wait(Math.max(1, Math.min(waitMs, DOHQ_WAIT_CHECK_MS)));
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag, then falls through to cancel the calls and return
                // whatever has been collected.
                Thread.currentThread().interrupt();
            }
            for (Call call : inFlight) call.cancel(); // 取消仍在飞行中的 call，释放连接和 CPU 资源
            // A copy is returned, so answers that arrive after the calls are cancelled do not
            // change the caller's list.
            return new ArrayList<>(results);
        }
    }

    /**
     * Must be called while the lock is held, because it adds to inFlight and increments pending
     * without locking them itself.
     */
    private static void sendQuery(String serverUrl, byte[] query, Object lock,
                                  List<DohAnswer> results, List<Call> inFlight, int[] pending, long t0) {
        HttpUrl base = HttpUrl.parse(serverUrl);
        // A URL that cannot be parsed is skipped and is not counted as pending.
        if (base == null) return;
        String host = base.host(); // 即 IP 或主机名
        HttpUrl url = base.newBuilder().addQueryParameter("dns", ApiHostCodec.base64Encode(query)).build();
        Call call = DohClient.getClient().newCall(new Request.Builder()
                .url(url).get()
                // application/dns-message是IANA标准定义的，专门用于承载DNS二进制报文的媒体类型
                .header("Accept", "application/dns-message")
                .build());
        inFlight.add(call);
        pending[0]++;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (lock) {
                    pending[0]--;
                    lock.notifyAll();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] body = null;
                try {
                    String ct = response.header("Content-Type", "");
                    ResponseBody rb = response.body();
                    // Any other status, a missing body or another content type counts as a
                    // finished request with no answer.
                    if (response.code() == 200 && rb != null && ct != null && ct.contains("dns-message")) {
                        // If reading the body throws, body stays null and the request is counted
                        // as finished.
                        body = rb.bytes();
                    }
                } catch (IOException ignored) {
                } finally {
                    // The response is always closed so its connection is released, even after a
                    // failure.
                    response.close();
                }
                synchronized (lock) {
                    pending[0]--;
                    if (body != null) {
                        // Latency is measured when the callback runs, relative to the t0 of this
                        // lookup.
                        results.add(new DohAnswer(host, domesticDnsServers.contains(host), body,
                                SystemClock.elapsedRealtime() - t0));
                    }
                    lock.notifyAll();
                }
            }
        });
    }
}
