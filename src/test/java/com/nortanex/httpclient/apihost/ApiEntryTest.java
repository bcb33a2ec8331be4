/*
 * Exercises the app's API-entry logic on Robolectric: decoding signed TXT bundles, resolving app
 * hosts over DoH, picking among DoH answers, and switching the API base on refresh, on connection
 * failures and on gateway errors. Each test runs against loopback servers set up in setUp and
 * reached through host names that doh maps to 127.0.0.1. The app's settings are pointed at those
 * servers through michat.* system properties, which tearDown clears. Requests go through the
 * shared HttpClientProvider client, and results are awaited by pumping the main looper, so work
 * posted to the main thread runs while the test polls.
 */
package com.nortanex.httpclient.apihost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import common.net.HttpClientProvider;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import p.a.y.e.a.s.e.net.AppHostStore;
import p.a.y.e.a.s.e.net.TlsPolicy;
import standin.ApiStandIn;
import standin.DohStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApiEntryTest {
    /**
     * The name bundles are signed for and decoded under; decode always passes it, so a record
     * built for another name is rejected, as the decode test checks.
     */
    static final String TXT = "_entry.michat.example";
    DohStandIn doh;
    ApiStandIn api;
    ApiStandIn api2;

    @Before
    public void setUp() throws Exception {
        // utilcode's Utils is given the Robolectric application before any app code runs.
        Utils.init(RuntimeEnvironment.getApplication());
        doh = new DohStandIn();
        api = new ApiStandIn(true, "/mytio/config/base");
        api2 = new ApiStandIn(true, "/mytio/config/base");
        // Every host name the tests use resolves through doh to loopback, where api and api2
        // listen on their own ports, so only the port in a base URL decides which server answers.
        for (String host : Arrays.asList("api.michat.example", "api2.michat.example", "api3.michat.example", "www.michat.example")) {
            doh.a(host, "127.0.0.1");
        }
        System.setProperty("michat.doh_servers", doh.url());
        // The base is set with a trailing slash, yet the refresh test expects the listener to
        // report it without one, so the value reaches the listener trimmed.
        System.setProperty("michat.api_url", api.base("api.michat.example") + "/");
        // Resets the stored API URL, so getApiUrl gives the michat.api_url property until a
        // switch; the failover test relies on this when it reads the dead base back.
        AppHostStore.setApiUrl(null);
        TlsPolicy.setPinMode(true);
    }

    @After
    public void tearDown() {
        doh.close();
        api.close();
        api2.close();
        System.clearProperty("michat.doh_servers");
        System.clearProperty("michat.api_url");
    }

    static byte[] key(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    /**
     * A rejected record throws IllegalArgumentException whose message names the reason, which
     * assertDecodeFails compares.
     */
    static ApiHostCodec.ApiHostPayload decode(String record) {
        return ApiHostCodec.decodeBundle(TXT, record, key("OIFcb8z9R2dXh7ORBSNBbw=="),
                key("BBvgGpxaLYpczFk2tBI8mRdieo72KqAQqmukRPw9DUA60B6WXWI+TO9IGC4RQ5dpc4RPrv7+gJU5kc+T77QcMa8="));
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about 10 seconds plus idle time, idling the main
     * looper each round so callbacks posted there run; the final assert fails the test if the
     * condition still does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Runs the job on a fresh worker thread and blocks until it finishes, so the call is made off
     * the Robolectric main thread; an exception thrown by the job comes back wrapped in
     * ExecutionException.
     */
    static <T> T offMain(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    /** Sends a request through the app's client and waits for its outcome: the status, or -1 on failure. */
    static int send(String url) throws InterruptedException {
        // 0 means still pending, so any status or -1 ends the wait; the one-element array lets the
        // callbacks write the result from OkHttp's dispatcher thread.
        int[] code = {0};
        HttpClientProvider.getInstance().getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { code[0] = -1; }
            // Closing the response lets its connection go back to the client's pool.
            @Override public void onResponse(Call call, Response response) { code[0] = response.code(); response.close(); }
        });
        await(() -> code[0] != 0);
        return code[0];
    }

    @Test
    public void decodeBundleReadsTheStandInsRecordAndRejectsBadOnes() {
        String record = DohStandIn.tb1(TXT, "{\"t\":1700,\"u\":[\"https://a.michat.example/\"],\"b\":[\"b.michat.example\"],"
                + "\"x\":[\"c.michat.example\"],\"p\":1}");
        ApiHostCodec.ApiHostPayload payload = decode(record);
        assertEquals(1700, payload.timestamp);
        assertEquals(Collections.singletonList("https://a.michat.example"), payload.urls);
        assertEquals(Collections.singletonList("https://b.michat.example"), payload.backupUrls);
        assertEquals(Collections.singletonList("c.michat.example"), payload.avoidHosts);
        assertTrue(payload.pinMode);

        // substring(4) strips the "tb1:" prefix; flipping the low bit of byte 20 and re-encoding
        // gives a record that reaches the signature check and fails it.
        byte[] raw = ApiHostCodec.base64Decode(record.substring(4));
        raw[20] ^= 1;
        assertDecodeFails("tb1:" + ApiHostCodec.base64Encode(raw), "bad-signature");
        // Without the tb1: prefix the record is refused as not-tb1, whatever its content.
        assertDecodeFails(record.substring(4), "not-tb1");
        // A record signed for another name but read under TXT fails the signature check, so the
        // name is bound into what is verified.
        assertDecodeFails(DohStandIn.tb1("other.michat.example", "{\"t\":1,\"u\":[\"a.michat.example\"]}"), "bad-signature");
        // An http URL is dropped, and a bundle left with no URL is refused as empty-payload.
        assertDecodeFails(DohStandIn.tb1(TXT, "{\"t\":5,\"u\":[\"http://plain.michat.example\"]}"), "empty-payload");
    }

    /**
     * fail throws AssertionError, not IllegalArgumentException, so a record that does decode is
     * not swallowed by the catch.
     */
    static void assertDecodeFails(String record, String message) {
        try {
            decode(record);
            fail("decoded " + record);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void apiDnsResolvesAppHostsOverDohAndCachesThem() throws Exception {
        // The host is first made the API base, so that it counts as an app host that ApiDns
        // resolves over doh.
        System.setProperty("michat.api_url", "https://dns-test.michat.example");
        doh.a("dns-test.michat.example", "127.0.0.9");
        List<InetAddress> first = offMain(() -> ApiDns.getInstance().lookup("dns-test.michat.example"));
        assertEquals("127.0.0.9", first.get(0).getHostAddress());
        // Looked up again in other letter case, the same addresses come back, and doh has seen the
        // lowercase name only once.
        assertEquals(first, offMain(() -> ApiDns.getInstance().lookup("DNS-test.michat.example")));
        assertEquals(1, Collections.frequency(doh.queries, "dns-test.michat.example"));

        // doh has no record for this name, so the lookup fails; the UnknownHostException reaches
        // the test inside the executor's ExecutionException.
        System.setProperty("michat.api_url", "https://missing.michat.example");
        try {
            offMain(() -> ApiDns.getInstance().lookup("missing.michat.example"));
            fail("NXDOMAIN resolved");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof UnknownHostException);
        }
        // localhost resolves to loopback without any query reaching doh.
        assertEquals("127.0.0.1", offMain(() -> ApiDns.getInstance().lookup("localhost")).get(0).getHostAddress());
        assertFalse(doh.queries.contains("localhost"));
    }

    @Test
    public void pickResponseHoldsDomesticAnswersBackForOneSecond() {
        ApiDns.DohAnswer domestic = new ApiDns.DohAnswer("223.5.5.5", true, 0, Collections.singletonList("1.2.3.4"), 60);
        // The rcode 3 is NXDOMAIN, which the last assertion reads back as nxDomain.
        ApiDns.DohAnswer nx = new ApiDns.DohAnswer("9.9.9.9", false, 3, Collections.emptyList(), 0);
        // At 999 ms the domestic answer is still held back and nothing is picked; from 1000 ms it
        // wins, even beside an NXDOMAIN from another resolver.
        assertNull(ApiDns.pickResponse(Arrays.asList(domestic, nx), 999, false));
        assertEquals("223.5.5.5", ApiDns.pickResponse(Arrays.asList(domestic, nx), 1000, false).resolver);
        // An NXDOMAIN alone is not accepted even at 5000 ms while the last argument is false; with
        // it true, the NXDOMAIN answer is returned.
        assertNull(ApiDns.pickResponse(Collections.singletonList(nx), 5000, false));
        assertTrue(ApiDns.pickResponse(Collections.singletonList(nx), 0, true).nxDomain);
    }

    @Test
    public void refresherSwitchesAwayFromAnAvoidedEntry() throws Exception {
        String newBase = api2.base("api2.michat.example");
        // t carries the current time, u names api2's base, and x lists api.michat.example, the
        // current entry, as a host to avoid.
        doh.txt(TXT, DohStandIn.tb1(TXT, "{\"t\":" + System.currentTimeMillis() + ",\"u\":[\"" + newBase
                + "\"],\"x\":[\"api.michat.example\"],\"p\":1}"));
        List<String> heard = new ArrayList<>();
        HttpClientProvider.getInstance();
        // Plays the app's listener: it records old -> new and stores the new base, which is what
        // the await below watches.
        ApiHostFailover.ApiBaseListener appListener = (o, n, r) -> {
            heard.add(o + " -> " + n);
            AppHostStore.setApiUrl(n);
        };
        ApiHostFailover.setListener(appListener);
        ApiEntryRefresher.start();
        Robolectric.buildActivity(Activity.class).setup();
        // Advancing the main looper clock 12 minutes runs the refresher's timed work without real
        // waiting; the await then lets the DoH and config requests finish on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        await(() -> newBase.equals(AppHostStore.getApiUrl()));
        assertEquals(api.base("api.michat.example") + " -> " + newBase, heard.get(0));
        assertEquals(Collections.singletonList("api.michat.example"), ApiHostStore.learnedAvoidHosts());
        // api2 received the config GET, so the new base was checked over the network before it was
        // adopted.
        assertTrue(api2.requests.contains("GET /mytio/config/base"));
        assertTrue(ApiHostResolver.isCurrentHostPinned());
    }

    @Test
    public void failoverSwitchesAfterTwoConnectionFailuresAndRewritesOldRequests() throws Exception {
        // Port 1 and port 2 on loopback names: the test expects connections to both to fail.
        String dead = "https://api.michat.example:1";
        String deadLearned = "https://api3.michat.example:2";
        String live = api2.base("api2.michat.example");
        System.setProperty("michat.api_url", dead);
        // deadLearned is listed before live, so the switch must try api3 first and pass over it.
        ApiHostStore.saveLearned(decode(DohStandIn.tb1(TXT, "{\"t\":" + System.currentTimeMillis()
                + ",\"u\":[\"" + deadLearned + "\",\"" + live + "\"],\"p\":1}")));

        // One connection failure leaves the base unchanged; the second starts the switch.
        assertEquals(-1, send(dead + "/a"));
        assertEquals(dead, AppHostStore.getApiUrl());
        assertEquals(-1, send(dead + "/b"));
        await(() -> live.equals(AppHostStore.getApiUrl()));
        // api3, tried and refused, is recorded under the current network key, and later candidate
        // lists leave it out.
        assertTrue(NetBlockCache.loadHosts(NetBlockCache.getNetworkKey()).containsKey("api3.michat.example"));

        // A request still addressed to the dead base is rewritten to live, so it gets api2's 404
        // for /later.
        assertEquals(404, send(dead + "/later"));
        assertTrue(api2.requests.contains("GET /later"));
        // Connection failures switch without a HEAD probe of the config path, unlike the
        // gateway-error case.
        assertFalse(api2.requests.contains("HEAD /mytio/config/base"));
        assertFalse(ApiHostResolver.candidates(live, false).contains(deadLearned));
        assertFalse(ApiHostResolver.isSwitchRunning());
    }

    @Test
    public void gatewayErrorWithFailedProbeSwitches() throws Exception {
        String gateway = api.base("api.michat.example");
        String live = api2.base("api2.michat.example");
        ApiHostStore.saveLearned(decode(DohStandIn.tb1(TXT, "{\"t\":" + System.currentTimeMillis()
                + ",\"u\":[\"" + live + "\"],\"p\":1}")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // api now answers its config path with 503, so the app's HEAD probe of that path fails
        // too.
        api.configStatus = 503;
        // The caller still sees the 503; the switch happens afterwards, apart from this request.
        assertEquals(503, send(gateway + "/mytio/config/base"));
        await(() -> live.equals(AppHostStore.getApiUrl()));
        assertTrue(api.requests.contains("HEAD /mytio/config/base"));
    }

    @Test
    public void pinnedHostsNeedAPinnedKey() throws Exception {
        String learned = api2.base("api2.michat.example");
        ApiHostStore.saveLearned(decode(DohStandIn.tb1(TXT, "{\"t\":" + System.currentTimeMillis()
                + ",\"u\":[\"" + learned + "\"],\"p\":1}")));
        // Under the default pins the handshake with api2 succeeds and the unknown path gives 404.
        assertEquals(404, send(learned + "/x"));
        // Pooled connections are dropped so the next request opens a fresh TLS connection and its
        // pin is checked again.
        HttpClientProvider.getInstance().getClient().connectionPool().evictAll();
        // A pin that api2's key does not match makes the handshake fail, so /y never reaches the
        // server; finally restores the default pins for the other tests.
        System.setProperty("michat.tls_pins", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        try {
            assertEquals(-1, send(learned + "/y"));
        } finally {
            System.clearProperty("michat.tls_pins");
        }
        assertFalse(api2.requests.contains("GET /y"));
    }
}
