/*
 * Robolectric tests of the explore page's WebItemFragment inside MainActivity. Each test points
 * the app at servers it starts, using michat. system properties, then launches the activity. It
 * drives the WebView, its clients, the tunnel and the nav bar, and checks loaded URLs, nav
 * messages, the dot colour, toasts and server requests. setUp must run before launch, because the
 * settings and the TunnelManager singleton are read during launch; tearDown clears the properties
 * and closes the servers. Waits poll with await or idleUntil, which keep the main looper running
 * while background work finishes.
 */
package com.jalnetra.michat.feature.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.browser.TunnelManager;
import com.jalnetra.michat.feature.main.MainActivity;
import com.nortanex.db.dao.CurrentUserDao;
import com.nortanex.wallet.yanxun.activity.PayWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import p.a.y.e.a.s.e.net.AppHostStore;
import standin.ApiStandIn;
import standin.DohStandIn;
import standin.ProxyStandIn;

/**
 * Runs under Robolectric, so views, WebView shadows and the main looper are simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WebItemFragmentTest {
    /**
     * The first explore page's home URL; most tests expect it to be the loaded URL once the tunnel
     * is up.
     */
    static final String HOME = "https://www.michat.example/explore";
    DohStandIn doh;
    ApiStandIn api;
    ProxyStandIn route1;
    ProxyStandIn route2;
    ActivityController<MainActivity> controller;
    WebItemFragment page;
    WebView webView;

    @Before
    public void setUp() throws Exception {
        // doh's URL becomes doh_servers, so the app resolves api.michat.example through it, and
        // api is then addressed by that host name.
        doh = new DohStandIn().a("api.michat.example", "127.0.0.1");
        api = new ApiStandIn(false, "/mytio/config/base");
        route1 = new ProxyStandIn(0);
        route2 = new ProxyStandIn(0);
        set("doh_servers", doh.url());
        set("api_url", api.base("api.michat.example") + "/");
        set("tunnel_routes", route1.route() + "," + route2.route());
        set("tunnel_direct_allowed", "false");
        set("explore_pages", "探索|" + HOME);
        set("explore_as_home", "true");
        // Clears any API host switch left by a previous test, so the api_url set above is used
        // again.
        AppHostStore.setApiUrl(null);
        // TunnelManager is a singleton that outlives each test. Its instance fields are reset by
        // reflection: lists are cleared in place, booleans set to false, ints to 0, Strings to
        // null. Static fields and fields of other types keep their values.
        TunnelManager tunnel = TunnelManager.getInstance();
        for (Field f : TunnelManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.get(tunnel) instanceof List) ((List<?>) f.get(tunnel)).clear();
            else if (f.getType() == boolean.class) f.setBoolean(tunnel, false);
            else if (f.getType() == int.class) f.setInt(tunnel, 0);
            else if (f.getType() == String.class) f.set(tunnel, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Covers every key these tests set, so each test starts from the properties file plus
        // setUp's values.
        for (String key : new String[]{"doh_servers", "api_url", "tunnel_routes", "tunnel_direct_allowed",
                "explore_pages", "explore_as_home", "user_site_url"}) {
            System.clearProperty("michat." + key);
        }
        doh.close();
        api.close();
        route1.close();
        route2.close();
    }

    static void set(String key, String value) {
        // AppConfig reads system properties on every get, so a value set in the middle of a test
        // applies from the next read.
        System.setProperty("michat." + key, value);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 800 times with 15 ms sleeps, about 12 seconds, draining the main looper each
        // round so callbacks posted from network threads run. It fails if the condition is still
        // false at the end.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    void launch() {
        // setup() takes the activity through create, start and resume; the first open page and its
        // WebView are then kept for the helpers below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = nav1().getOpenPages().get(0);
        webView = view(R.id.wv_web);
    }

    Nav1Fragment nav1() {
        // Looked up again on every call, so it still works after the activity is recreated.
        return (Nav1Fragment) controller.get().getFragmentManager().findFragmentByTag("nav1");
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) page.getView().findViewById(id);
    }

    String loaded() {
        // The last URL the WebView shadow recorded, null if nothing has been loaded yet.
        return shadowOf(webView).getLastLoadedUrl();
    }

    String navText() {
        return ((TextView) view(R.id.tv_nav_message)).getText().toString();
    }

    boolean navShown() {
        return view(R.id.ll_nav_bar).getVisibility() == View.VISIBLE;
    }

    int dot() {
        // Reads the dot's colour from its GradientDrawable background; the tests compare it with
        // 0xFF22C55E and 0xFFEF4444.
        return ((GradientDrawable) view(R.id.v_web_tunnel_dot).getBackground()).getColor().getDefaultColor();
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    void openedThroughTunnel() throws InterruptedException {
        // Treats HOME being loaded with the dot at 0xFF22C55E as the page having opened through
        // the tunnel.
        await(() -> HOME.equals(loaded()) && dot() == 0xFF22C55E);
    }

    /** The latest toast's text: utilcode's toasts carry it in their own view. */
    String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast without its own view falls back to the shadow's recorded text. Otherwise the
        // text is read from the android.R.id.message view inside the toast.
        CharSequence text = toast == null || toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) toast.getView().findViewById(android.R.id.message)).getText();
        return text == null ? null : text.toString();
    }

    @Test
    public void openLoadsTheHomeUrlThroughTheTunnelAndUpgradesHttp() throws Exception {
        set("explore_pages", "探索|http://www.michat.example/explore");
        // The page is configured with http, but the wait below is for HOME in its https form, so
        // the load must have been upgraded.
        launch();
        openedThroughTunnel();
        // The nav text still holds the connecting message while the bar itself is hidden.
        assertEquals("正在连接加密通道…", navText());
        assertFalse(navShown());
        // The first request route1 recorded must be OPTIONS *, showing the connection went through
        // the first listed route.
        assertEquals("OPTIONS * HTTP/1.1", route1.requests.get(0));
        assertEquals("探索", ((TextView) view(R.id.tv_web_status)).getText().toString());
    }

    @Test
    public void aFailedTunnelLoadsDirectlyWhenAllowedAndShowsAnErrorWhenNot() throws Exception {
        // With both routes closed the tunnel cannot connect. The three phases check three cases:
        // direct loading allowed, direct loading refused, and no routes configured.
        route1.close();
        route2.close();
        set("tunnel_direct_allowed", "true");
        launch();
        await(() -> dot() == 0xFFEF4444 && HOME.equals(loaded()));
        assertFalse(navShown());

        // setUp rebuilds the servers and settings for the next phase, which puts
        // tunnel_direct_allowed back to false.
        setUp();
        route1.close();
        route2.close();
        launch();
        await(() -> navShown() && navText().startsWith("加密通道不可用："));
        assertEquals(0xFFEF4444, dot());
        // When direct loading is refused, nothing is loaded at all.
        assertNull(loaded());

        setUp();
        set("tunnel_routes", "");
        // With tunnel_routes empty, the message differs from the one for a failed tunnel.
        launch();
        await(() -> navShown() && navText().equals("当前网络无法打开此页面"));
    }

    /** Clicks the one button the nav bar shows. */
    void navButton() {
        // If reload is hidden, refresh is clicked without checking whether it is visible.
        View reload = view(R.id.tv_nav_reload);
        (reload.getVisibility() == View.VISIBLE ? reload : view(R.id.tv_nav_refresh)).performClick();
    }

    /** Waits until the tunnel's last log says it is connected on route. */
    void connectedOn(String route) throws InterruptedException {
        await(() -> {
            // Only the latest TunnelManager log line counts, so an earlier connect on the same
            // route does not end the wait. The log must already hold an entry, or get throws.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TunnelManager");
            return logs.get(logs.size() - 1).msg.equals("通道连通: " + route);
        });
    }

    @Test
    public void pageErrorsShowInTheNavBarSwitchRoutesAndTheButtonRetriesThePage() throws Exception {
        launch();
        openedThroughTunnel();
        webView.loadUrl(HOME + "/news/5");
        // The error is fed straight into the WebViewClient; the -2 in the expected text is the
        // value of ERROR_HOST_LOOKUP.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", HOME + "/news/5");
        assertEquals("页面加载失败：net::ERR_NAME_NOT_RESOLVED (-2)", navText());
        navButton();
        // The button reloaded the page instead of loading a URL, as the shadow's reload count
        // shows.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A page start with no finish, followed by 21 seconds of looper time, triggers the
        // stuck-page message and a route change from 1/2 to 2/2.
        client().onPageStarted(webView, HOME + "/news/5", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(navText(), navText().startsWith("页面卡住，已换线路：www.michat.example · 线路 1/2"));
        assertEquals("线路 2/2", TunnelManager.getInstance().getRouteInfo());
        connectedOn("线路 2/2");
        assertTrue(navShown());
        // The last loaded URL is still /news/5, and the bar stays up until the button is pressed.
        assertEquals(HOME + "/news/5", loaded());
        navButton();
        assertEquals(2, shadowOf(webView).getReloadInvocations());

        // SslErrorHandler has no public constructor, so Robolectric creates the instance.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onPageStarted(webView, HOME + "/news/6", null);
        client().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME + "/news/6"));
        // An untrusted certificate on the page's own host names the route it failed on, 2/2, and
        // then the tunnel moves to route 1/2.
        assertEquals("页面加载失败：证书不可信 · www.michat.example · 线路 2/2", navText());
        assertEquals("线路 1/2", TunnelManager.getInstance().getRouteInfo());
        connectedOn("线路 1/2");
        assertTrue(navShown());
        assertEquals(HOME + "/news/5", loaded());
        navButton();
        // The button now loads /news/6, the page that failed, instead of reloading /news/5.
        assertEquals(HOME + "/news/6", loaded());
        client().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
        // A second SSL error right after does not switch the route again.
        assertEquals("线路 1/2", TunnelManager.getInstance().getRouteInfo());
        client().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null,
                "https://cdn.other.example/a.js"));
        assertEquals("页面加载失败：证书不可信 · www.michat.example · 线路 1/2", navText());
    }

    @Test
    public void buttonsReopenMinimizeAndClose() throws Exception {
        launch();
        openedThroughTunnel();
        webView.loadUrl("https://www.michat.example/elsewhere");
        // The home button goes back to HOME from another page.
        view(R.id.iv_web_home).performClick();
        await(() -> HOME.equals(loaded()));

        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", HOME);
        webView.loadUrl("about:blank");
        // Even though about:blank was loaded last, the button loads HOME, the URL that failed.
        navButton();
        await(() -> HOME.equals(loaded()));

        // Minimizing pauses the WebView and shows the activity's restore control; restoring hides
        // the control and resumes the WebView.
        view(R.id.iv_web_minimize).performClick();
        View restore = controller.get().findViewById(R.id.tv_explore_restore);
        assertEquals(View.VISIBLE, restore.getVisibility());
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        restore.performClick();
        assertEquals(View.GONE, restore.getVisibility());
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // While explore_as_home is true, close keeps the page. After the setting becomes false,
        // the next click removes it, so the setting is reread on each click.
        view(R.id.iv_web_close).performClick();
        assertEquals(1, nav1().getOpenPages().size());
        set("explore_as_home", "false");
        view(R.id.iv_web_close).performClick();
        assertTrue(nav1().getOpenPages().isEmpty());
    }

    @Test
    public void theUserSiteCarriesTheCurrentUser() throws Exception {
        set("explore_pages", "我的|https://user.michat.example/site");
        set("user_site_url", "https://user.michat.example/site");
        Context context = RuntimeEnvironment.getApplication();
        // Checks that no user exists yet, then writes one row straight into current_user in
        // michat.db, along with a session in tio_session preferences.
        assertNull(CurrentUserDao.query(context));
        ContentValues user = new ContentValues();
        user.put("uid", 7);
        user.put("loginname", "li");
        user.put("nick", "Li");
        user.put("phone", "138");
        user.put("avatar", "/a/7.png");
        context.openOrCreateDatabase("michat.db", 0, null).insert("current_user", null, user);
        context.getSharedPreferences("tio_session", 0).edit().putString("tio_session", "S1").commit();
        launch();
        await(() -> loaded() != null);
        // Each user field, then the session, is appended as a query parameter in this order, and
        // the values are not URL-encoded.
        assertEquals("https://user.michat.example/site?uid=7&loginname=li&nick=Li&phone=138"
                + "&avatar=https://res.michat.example/a/7.png&tio_session=S1", loaded());
    }

    @Test
    public void webPayOpensThePayPageAndChecksTheOrderOnReturn() throws Exception {
        launch();
        openedThroughTunnel();
        // The page's JavaScript bridge is registered under the name Android; payInfo is called by
        // reflection, the way page script would call it.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method payInfo = bridge.getClass().getMethod("payInfo", String.class);
        payInfo.invoke(bridge, "{\"tradeNo\":\"T1\",\"type\":\"wxpay\",\"name\":\"coins\",\"money\":\"6\"}");
        Intent[] started = new Intent[1];
        await(() -> {
            // Started activities are drained until one with an explicit component appears, so
            // implicit intents are skipped.
            for (Intent next; started[0] == null && (next = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) started[0] = next;
            }
            return started[0] != null;
        });
        assertEquals(PayWebView.class.getName(), started[0].getComponent().getClassName());
        // The order number R1000 comes from api's reply; the pay page is the base URL plus payWeb
        // with that number, and api stored it against tradeNo T1.
        assertEquals(AppHostStore.getBaseUrl() + "/mytio/config/payWeb?orderNo=R1000", started[0].getStringExtra("payUrl"));
        assertEquals("T1", api.orders.get("R1000"));

        // Pausing and resuming the activity triggers the order-status request; its answer appears
        // as a toast, and the page reloads once.
        controller.pause().resume();
        await(() -> "订单 R1000 未支付".equals(lastToast()));
        assertTrue(api.requests.contains("POST /mytio/wallet/recharge/orderstatus"));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        payInfo.invoke(bridge, "{\"tradeNo\":\"T2\",\"type\":\"alipay\",\"name\":\"coins\",\"money\":\"x\"}");
        // money x is rejected with a toast, and T3 with type alipay ends in a failure toast. Only
        // two orders reach api, and neither adds a reload.
        await(() -> "充值金额不正确".equals(lastToast()));
        payInfo.invoke(bridge, "{\"tradeNo\":\"T3\",\"type\":\"alipay\",\"name\":\"coins\",\"money\":\"8\"}");
        await(() -> "支付失败".equals(lastToast()));
        assertEquals(2, api.orders.size());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void uploadHandsThePickedFilesOrNullToThePage() throws Exception {
        launch();
        openedThroughTunnel();
        Uri[][] received = new Uri[1][];
        boolean[] called = {false};
        // The callback records both that it ran and what it received, so a call with null can be
        // told apart from no call.
        ValueCallback<Uri[]> callback = uris -> {
            called[0] = true;
            received[0] = uris;
        };
        // Returning true means the fragment has taken over the chooser.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picked = new Intent();
        // Multiple picks arrive as ClipData items and reach the page in the same order.
        picked.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(Uri.parse("content://f/1"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://f/2")));
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertEquals(Arrays.asList(Uri.parse("content://f/1"), Uri.parse("content://f/2")), Arrays.asList(received[0]));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // A single pick arrives as the intent's data.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/3")));
        assertEquals(Uri.parse("content://f/3"), received[0][0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // A cancelled chooser still answers the callback, with null, because WebView expects an
        // answer for every chooser it opens.
        called[0] = false;
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(called[0]);
        assertNull(received[0]);
    }

    @Test
    public void cameraAndMicrophoneAreRequestedGrantedAndRefusedWithAToast() throws Exception {
        launch();
        // Launching already requests permissions, with RECORD_AUDIO second in the request.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[1]);
        List<String> answers = new ArrayList<>();
        // For the app's own origin only video capture is granted and the protected-media resource
        // is dropped; another origin is denied outright.
        for (String origin : new String[]{"https://www.michat.example/", "https://other.example/"}) {
            shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() {
                    return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID};
                }
                @Override public void grant(String[] resources) { answers.add(origin + " " + Arrays.toString(resources)); }
                @Override public void deny() { answers.add(origin + " denied"); }
            });
        }
        assertEquals(Arrays.asList("https://www.michat.example/ [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]",
                "https://other.example/ denied"), answers);
        // Request code 100 with both permissions denied produces the refusal toast.
        controller.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝，无法使用摄像头或麦克风", lastToast());
    }

    @Test
    public void aTunnelDropShowsTheErrorAndReloadsOnRecovery() throws Exception {
        set("tunnel_routes", route1.route());
        launch();
        openedThroughTunnel();
        // The port is kept so a new server can take route1's address again.
        int port = route1.port();
        route1.close();
        // idleUntil advances the clock so the tunnel's periodic checks notice the drop.
        idleUntil(() -> navShown() && navText().startsWith("加密通道不可用："));
        assertEquals(0xFFEF4444, dot());

        // about:blank is loaded so that seeing HOME again proves a reload after recovery.
        webView.loadUrl("about:blank");
        route1 = new ProxyStandIn(port);
        idleUntil(() -> HOME.equals(loaded()) && !navShown() && dot() == 0xFF22C55E);
    }

    /** Lets the tunnel's 10-second checks run until condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 20 rounds, each advancing the looper 10 seconds and then polling up to 20 times at
        // 15 ms, so up to 200 seconds of looper time.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            for (int j = 0; j < 20 && !condition.getAsBoolean(); j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(15);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Test
    public void tabsSwitchAndAPageComesBackFromSavedState() throws Exception {
        set("explore_pages", "探索|" + HOME + ",新闻|https://news.michat.example/");
        launch();
        openedThroughTunnel();
        ViewGroup tabs = nav1().getView().findViewById(R.id.ll_explore_tabs);
        // Tapping the second tab opens the news page and hides the first; tapping back shows the
        // first and hides news.
        tabs.getChildAt(1).performClick();
        WebItemFragment news = nav1().getOpenPages().get(1);
        assertTrue(page.isHidden());
        await(() -> "https://news.michat.example/".equals(shadowOf((WebView) news.getView().findViewById(R.id.wv_web)).getLastLoadedUrl()));
        tabs.getChildAt(0).performClick();
        assertTrue(news.isHidden());
        assertFalse(page.isHidden());

        // showHeader is set directly so the test can see it survive recreate, along with homeUrl
        // and pageTitle, and h_view shows as visible.
        page.showHeader = true;
        // recreate destroys and rebuilds the activity, so the pages come back from saved state and
        // must be looked up again.
        controller.recreate();
        WebItemFragment restored = nav1().getOpenPages().get(0);
        assertEquals(HOME, restored.homeUrl);
        assertEquals("探索", restored.pageTitle);
        assertTrue(restored.showHeader);
        assertEquals(View.VISIBLE, restored.getView().findViewById(R.id.h_view).getVisibility());
    }
}
