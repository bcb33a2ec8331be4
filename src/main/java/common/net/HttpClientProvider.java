/*
 * Builds the one OkHttpClient the app shares, when the class loads. The client takes its TLS
 * checks from TlsPolicy, does name lookup through ApiDns, and runs ApiHostFailover's interceptors.
 * The failover listener writes each new base into AppHostStore, so later requests built from
 * getBaseUrl go to the switched host. cancel finds calls by their tag.
 */
package common.net;

import com.nortanex.httpclient.apihost.ApiDns;
import com.nortanex.httpclient.apihost.ApiHostFailover;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import p.a.y.e.a.s.e.net.AppHostStore;
import p.a.y.e.a.s.e.net.TlsPolicy;

/**
 * 应用的 OkHttpClient：TLS 策略、DoH 解析、入口纠错；入口切换后 AppHostStore 跟着换。
 */
public final class HttpClientProvider {
    private static final HttpClientProvider instance = new HttpClientProvider();
    private final OkHttpClient client;

    private HttpClientProvider() {
        // The listener only records the new base; oldBase and reason are not used.
        ApiHostFailover.setListener((oldBase, newBase, reason) -> AppHostStore.setApiUrl(newBase));
        // Failover is an application interceptor, which OkHttp runs once per call. Tracking is a
        // network interceptor, which OkHttp runs for each network attempt, redirects included.
        client = TlsPolicy.apply(new OkHttpClient.Builder())
                .dns(ApiDns.getInstance())
                .addInterceptor(ApiHostFailover.getFailoverInterceptor())
                .addNetworkInterceptor(ApiHostFailover.getTrackingInterceptor())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public static HttpClientProvider getInstance() {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** 取消以 tag 发出的请求。 */
    public void cancel(Object tag) {
        // Queued and running calls are gathered together, so a tagged call is found in either
        // state.
        List<Call> calls = new ArrayList<>(client.dispatcher().queuedCalls());
        calls.addAll(client.dispatcher().runningCalls());
        for (Call call : calls) {
            // Tags match by identity, not equals, so the caller must pass the very object given to
            // setCancelTag.
            if (tag == call.request().tag()) {
                call.cancel();
            }
        }
    }
}
