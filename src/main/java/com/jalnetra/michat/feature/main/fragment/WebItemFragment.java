/*
 * Shows one explore web page in a WebView whose loading waits on TunnelManager. loadPage connects
 * the tunnel, and ensureLoaded then loads homeUrl once. WebViewClient callbacks feed the
 * BrowserStatus monitor and the NavBarView error bar. Shared flags (pageLoaded, loadFailed,
 * pendingUrl, retryPending, reloadPending) carry state between tunnel callbacks, page events and
 * button clicks, and loadCounter drops stale connect callbacks. A JavaScript bridge named Android
 * turns a page's pay request into a recharge order, opens a pay page or the Alipay SDK, and
 * onResume re-checks the order status afterwards. The parent calls onSelected, onUnselected,
 * onMinimize and onRestore to pause the page and to decide whether the tunnel listener stays
 * registered.
 */
package com.jalnetra.michat.feature.main.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.browser.BrowserStatus;
import com.jalnetra.michat.feature.browser.ExploreConfig;
import com.jalnetra.michat.feature.browser.NavBarView;
import com.jalnetra.michat.feature.browser.TunnelManager;
import com.jalnetra.michat.feature.main.MainActivity;
import com.jalnetra.michat.yanxun.base.ClickGuard;
import com.jalnetra.michat.yanxun.lable.EasyFragment;
import com.nortanex.db.dao.CurrentUserDao;
import com.nortanex.db.table.CurrentUser;
import com.nortanex.httpclient.model.request.WalletRechargeAppShopReq;
import com.nortanex.httpclient.model.request.WalletRechargeOrderStatusReq;
import com.nortanex.httpclient.model.response.AppletEnterResp;
import com.nortanex.httpclient.model.response.PayResp;
import com.nortanex.wallet.yanxun.activity.PayResult;
import com.nortanex.wallet.yanxun.activity.PayWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import common.net.AppConfig;
import common.net.AppHolder;
import common.net.HttpClientProvider;
import common.net.LoadingHelper;
import common.net.ResponseCallback;
import common.net.SessionHelper;
import common.net.UrlHelper;

/**
 * 探索页网页 Fragment
 */
public class WebItemFragment extends EasyFragment implements View.OnClickListener ,TunnelManager.TunnelListener {
    // ==================【UI结构】==================
    private WebView webView;
    private ProgressBar progressBar;

    // ==================【业务逻辑】==================
    private WebSettings webSettings;
    /**
     * Site opened by the home button. It may be rewritten in place, to https by loadPage or with
     * user query parameters by setupWebView. It is also compared against failing URLs and
     * permission origins.
     */
    public String homeUrl;
    public String pageTitle;
    /**
     * Read only in setupWebView, so it must be set before the view is first created. It is kept
     * across recreation through the saved state.
     */
    public boolean showHeader = false;

    /**
     * Filled from the last pay response and sent back by onShown to query the order status. They
     * keep earlier values until a later response overwrites them.
     */
    private int orderType;
    private String payChannel;
    private String orderId;


    /**
     * Used when the framework recreates the fragment. closeListener is then null, so the close
     * button falls back to MainActivity.backToHome.
     */
    public WebItemFragment() { }

    public WebItemFragment(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override protected int getLayoutId() { return R.layout.fragment_web_item; }

    /**
     * On the first creation the WebView, clients and listeners are built. On later calls
     * setupWebView is skipped, so the existing setup is reused and only the home page is
     * force-loaded again.
     */
    @Override
    protected void onViewCreated(Bundle savedInstanceState, boolean isFirstCreate) {
        if (isFirstCreate) {
            setupWebView();
        } else {
            visible = true;
            loadHomePage(true);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels requests tagged with this fragment, such as the order status query from onShown.
        HttpClientProvider.getInstance().cancel(this);
        // Unregistering is deferred by 800 ms and done only if the fragment is no longer added.
        scheduleTunnelUnregister();
        super.onDestroy();
    }

    /**
     * Wires views, the load monitor, the nav bar, buttons, permissions, WebView settings and both
     * clients, then builds homeUrl and loads it. It replaces the clients, so it runs once per
     * first view creation.
     */
    private void setupWebView() {
        findView(R.id.h_view).setVisibility(showHeader ? View.VISIBLE : View.GONE);
        webView = (WebView) findView(R.id.wv_web);
        progressBar = (ProgressBar) findView(R.id.pb_load_bar);

        // BrowserStatus watches the main-frame load and reports a stuck page through onPageStuck.
        // It asks isInteractive whether the user can currently see the page.
        tunnelMonitor = new BrowserStatus(webView, "Explore", new BrowserStatus.BrowserListener() {
            @Override public void onPageStuck(boolean isMainFrame, String url, String reason) {
                WebItemFragment.this.onPageStuck(isMainFrame, url, reason);
            }

            @Override public boolean isInteractive() {
                return WebItemFragment.this.isInteractive();
            }
        });
        tunnelDot = findView(R.id.v_web_tunnel_dot);
        statusText = (TextView) findView(R.id.tv_web_status);
        setStatus(pageTitle);
        setDotColor(0xFFCCCCCC);
        navBar = NavBarView.attach(getView(), new NavBarView.NavBarListener() {
            @Override public boolean isInteractive() {
                return WebItemFragment.this.isInteractive();
            }

            @Override public void onReload() {
                // Not forced, so after connecting, an already loaded page is not reloaded; only
                // the progress bar is synced.
                loadPage(false, false);
            }

            @Override public void onRefresh() {
                refreshPage();
            }
        });

        /* ===================== 底部栏按钮 ================= */

        findView(R.id.iv_web_home).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                reportAction("点主页重开");
                // Forced, so the home page reloads even if it was already loaded.
                loadHomePage(true);
            }
        });
        findView(R.id.iv_web_minimize).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Minimizing works only when the parent is a Nav1Fragment; otherwise the click
                // does nothing.
                if (getParentFragment() instanceof Nav1Fragment) {
                    ((Nav1Fragment) getParentFragment()).minimizeExplore();
                }
            }
        });
        findView(R.id.iv_web_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onCloseClick(v);
            }
        });

        /* ===================== 申请授权 ===================== */
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 100);
        }

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置WebView支持JavaScript
        // Lets page media start without a tap, for example a camera preview stream.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true); // 调整比例
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 单列显示
        webSettings.setJavaScriptEnabled(true);

        // Exposes JsBridge to page scripts as window.Android; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(new JsBridge(getContext()), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only camera and microphone resources are collected. For example, a request for
                // video plus another resource grants just video when it comes from the home
                // origin. super handles the request only when neither capture resource is asked
                // for.
                String[] resources = request.getResources();
                List<String> capture = new ArrayList<>();
                for (String resource : resources) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ||
                            resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        capture.add(resource);
                    }
                }
                if (!capture.isEmpty()) {
                    // 摄像头/麦克风只授予主页所在站点，其它来源拒绝
                    if (isHomeOrigin(request.getOrigin())) {
                        request.grant(capture.toArray(new String[0]));
                    } else {
                        request.deny();
                    }
                    return;
                }
                super.onPermissionRequest(request);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress drives both the bar and the stuck-page monitor.
                progressBar.setProgress(newProgress);
                if (tunnelMonitor != null) tunnelMonitor.onProgress(newProgress);
            }

            //截取文件选择事件
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback must be answered exactly once, which onActivityResult does. That
                // method does not check the request code 11; it answers any result while
                // fileCallback is set.
                fileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");  //选择文件类型，*表示全部
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 11);
                return true;
            }
        });

        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            /** 隧道恢复后重新连接并恢复当前页 */
            private void retryLoad() {
                // retryPending makes onConnected resume the current page (pendingUrl or a recover
                // reload) instead of only ensuring the home page. reconnect=true asks
                // TunnelManager for a fresh connection.
                if (webView != null && isAdded()) {
                    retryPending = true;
                    loadPage(true, false);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Tells the monitor that content is on screen, so a slow tail of the load is not
                // treated as stuck.
                if (tunnelMonitor != null) tunnelMonitor.onPageVisible();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                if (tunnelMonitor != null) tunnelMonitor.onLoadEnded();
                // clearHistoryPending is set by onDestroyView after loading about:blank. Skipping
                // about: URLs clears history only after the next real page finishes, so the blank
                // entry can't be navigated back to.
                if (clearHistoryPending && url != null && !url.startsWith("about:")) {
                    clearHistoryPending = false;
                    view.clearHistory();
                }
                // 加载成功 -> 清除顶栏错误提示
                if (!loadFailed && navBar != null && navBar.isErrorShown()) {
                    navBar.hide();
                }
                //添加Cookie
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);  //开启接收Cookie
                Log.i("XWEBVIEW","onPageFinished: hasCookie : "+(cm.getCookie(url) != null));
                // Persists cookies after each page; older platforms need CookieSyncManager instead
                // of flush.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs on every page start and every override, so each navigation is prepared for
                // the current route.
                TunnelManager.prepareWebView(view);
                currentUrl = url;
                loadFailed = false;
                if (tunnelMonitor != null) tunnelMonitor.onPageStarted(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadFailed = true;
                if (tunnelMonitor != null) tunnelMonitor.onLoadEnded();
                // 主页加载失败 -> 允许再次加载主页
                if (failingUrl != null && failingUrl.equals(homeUrl)) {
                    pageLoaded = false;
                }
                // failedUrl is set by onSslError, which has already shown the certificate error.
                // Returning here keeps that message from being replaced by a generic network
                // error.
                if (failingUrl != null && failingUrl.equals(failedUrl)) {
                    if(progressBar!=null) progressBar.setVisibility(View.GONE);
                    return;
                }
                // Called before the checks below so the recorded error is consumed for every
                // failure. When it reports a broken tunnel, the network error bar is not shown.
                boolean broken = TunnelManager.consumeError(view);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Only tunnel errors while the tunnel is required queue a retry; it runs when
                // TunnelManager reports recovery.
                if (isTunnelRequired() && TunnelManager.isTunnelError(description)) {
                    TunnelManager.getInstance().whenRecovered(() -> retryLoad());
                }
                if (!broken && TunnelManager.isNetworkError(errorCode, description)) {
                    onPageLoadError(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // The load is always cancelled, even if logging throws, so a page never continues
                // past a certificate error.
                try {
                    onSslError(err);
                } finally {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overrides share subFrame. It is true only while the String overload runs
                // and is reset in finally so later calls default to the main frame.
                subFrame = !request.isForMainFrame();
                try {
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                } finally {
                    subFrame = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TunnelManager.prepareWebView(view);
                // 必须走隧道时，把 http 链接改走同站点 https
                if (isTunnelRequired() && url.startsWith("http://")) {
                    String upgraded = "https://" + url.substring("http://".length());
                    if (subFrame) {
                        view.loadUrl(upgraded);
                    } else {
                        loadUrl(upgraded);
                    }
                    return true;
                }
                // http, https and ftp URLs load inside the WebView by returning false; any other
                // scheme returns true and is not loaded at all.
                if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
                    if (!subFrame) {
                        currentUrl = url;
                        failedUrl = null;
                    }
                    if (tunnelMonitor != null && !subFrame) tunnelMonitor.onLoadUrl(url);// 只监控主框架
                    return false;
                }
                return true;
            }
        });

        // Only the user-site URL gets the signed-in user's query parameters, with ":" and "/" left
        // unescaped. Once appended, homeUrl no longer equals the site URL, so the parameters are
        // not added twice.
        if (Objects.equals(AppConfig.INSTANCE.getUserSiteUrl(),homeUrl)){
            CurrentUser userInfo = CurrentUserDao.query(AppHolder.getContext());
            String session = SessionHelper.getSession();
            if (userInfo != null) {
                homeUrl = homeUrl
                        + "?uid=" + userInfo.getUid()
                        + "&loginname=" + Uri.encode(userInfo.getLoginname(), ":/")
                        + "&nick=" + Uri.encode(userInfo.getNick(), ":/")
                        + "&phone=" + Uri.encode(userInfo.getPhone(), ":/")
                        + "&avatar=" + Uri.encode(UrlHelper.getResourceUrl() + userInfo.getAvatar(), ":/")
                        + "&tio_session=" + Uri.encode(session, ":/");
            }
        }
        // With no homeUrl nothing loads until loadUrlAndTitle supplies one.
        if (!TextUtils.isEmpty(homeUrl)) {
            loadHomePage(true);
        }

    }

    /** 隧道状态圆点颜色：灰=连接中 绿=已连通 红=不可用 */
    private void setDotColor(int color) {
        // The dot view exists only after setupWebView, so earlier calls are ignored.
        if (tunnelDot == null) return;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        tunnelDot.setBackground(dot);
    }

    /** 页面加载失败：顶栏显示原因并记录诊断 */
    private void onPageLoadError(int errorCode, String description, String failingUrl) {
        if (navBar == null) return;
        // Example: a null description with code -2 gives "error (-2)".
        String reason = (TextUtils.isEmpty(description) ? "error" : description) + " (" + errorCode + ")";
        navBar.showLoadError(reason);
        String host = failingUrl == null ? "" : Uri.parse(failingUrl).getHost();
        TunnelManager.getInstance().logEvent("页面加载失败", "Explore " + host + " " + reason);
    }

    /** 页面卡住：换线路并在顶栏提示 */
    private void onPageStuck(boolean isMainFrame, String url, String reason) {
        // A stuck main frame clears pendingUrl, so recovery reloads home through ensureLoaded. A
        // stuck sub-resource keeps its URL in pendingUrl for resumePage or refreshPage to load.
        // The route is switched at once and the reason is logged.
        if (webView != null && isAdded()) {
            TunnelManager tm = TunnelManager.getInstance();
            String routeInfo = tm.getRouteInfo();
            String host = BrowserStatus.hostOf(url);
            tm.reportStuck(true, host, reason);
            LogUtils.i("探索页卡住，" + tm.switchRoute() + "：" + reason);
            pendingUrl = isMainFrame ? null : url;
            // Keeps onPageFinished, which fires after stopLoading, from hiding the stuck message.
            loadFailed = true;
            webView.stopLoading();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (navBar != null) {
                navBar.showStuck(host + (TextUtils.isEmpty(routeInfo) ? "" : " · " + routeInfo));
            }
        }
    }

    // ==================【SSL 证书错误】==================
    private long lastSwitchTime;                                  // 上次换线路的时间，防抖用

    private void onSslError(SslError error) {
        String missUrl = error == null ? null : error.getUrl();
        String host = BrowserStatus.hostOf(missUrl);
        String pageHost = BrowserStatus.hostOf(currentUrl);
        boolean mainFrame = !TextUtils.isEmpty(host) && host.equalsIgnoreCase(pageHost);
        TunnelManager tm = TunnelManager.getInstance();
        String routeInfo = tm.getRouteInfo();
        tm.logSslError(host,
                "url=" + missUrl + "\nmain=" + mainFrame + " page=" + currentUrl
                        + "\nerror=" + sslErrorName(error)
                        + "\ncert=" + sslCertDescription(error)
                        + "\ntunnelReady=" + tm.isTunnelReady() + " proxyApplied=" + tm.isProxyApplied());
        // 只拦截当前页面所在域名本身的错误
        if (mainFrame
                && webView != null && isAdded()) {
            // 1 分钟内换过线路就不重复换
            long now = SystemClock.elapsedRealtime();
            String action;
            // Example: a switch at 10 s and a new error at 50 s are 40 000 ms apart, so no switch
            // happens; an error at 80 s switches again and records the new time.
            if (lastSwitchTime != 0 && now - lastSwitchTime <= 60_000) {
                action = "未换线路(1 分钟内换过)";
            } else {
                lastSwitchTime = now;
                action = tm.switchRoute();
            }
            LogUtils.i("探索页证书不对已拦截（" + host + " · " + routeInfo + "），" + action);
            // failedUrl makes onReceivedError skip this URL. pendingUrl lets refresh or resume
            // retry it after the route change.
            failedUrl = missUrl;
            pendingUrl = missUrl;
            loadFailed = true;
            if (tunnelMonitor != null) tunnelMonitor.onLoadEnded();
            webView.stopLoading();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (navBar != null) {
                navBar.showLoadError(getString(R.string.page_cert_reason)
                        + " · " + host + (TextUtils.isEmpty(routeInfo) ? "" : " · " + routeInfo));
            }
        }
    }

    /**
     * Maps the primary error to a readable name for the diagnostic log. Unknown codes are shown as
     * numbers and a null error as "?".
     */
    private static String sslErrorName(SslError err) {
        if (err == null) return "?";
        switch (err.getPrimaryError()) {
            case SslError.SSL_EXPIRED:     return "EXPIRED";
            case SslError.SSL_IDMISMATCH:  return "IDMISMATCH";
            case SslError.SSL_UNTRUSTED:   return "UNTRUSTED";
            case SslError.SSL_DATE_INVALID:return "DATE_INVALID";
            case SslError.SSL_INVALID:     return "INVALID";
            case SslError.SSL_NOTYETVALID: return "NOTYETVALID";
            default:                       return String.valueOf(err.getPrimaryError());
        }
    }

    /**
     * Catches every Throwable so building the diagnostic text never breaks certificate handling. A
     * missing certificate gives "-".
     */
    private static String sslCertDescription(SslError error) {
        try {
            SslCertificate cert = error == null ? null : error.getCertificate();
            if (cert == null) return "-";
            SslCertificate.DName to = cert.getIssuedTo();
            SslCertificate.DName by = cert.getIssuedBy();
            return "to=" + (to == null ? "" : to.getCName())
                    + " by=" + (by == null ? "" : by.getCName() + "/" + by.getOName())
                    + " until=" + cert.getValidNotAfterDate();
        } catch (Throwable e) {
            return "?" + e.getClass().getSimpleName();
        }
    }

    // ==================【JS 支付接口】==================
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        // JS通过Android.payInfo调用该接口传递支付参数
        @JavascriptInterface
        public String payInfo(String tempValues) {
            // Example: {"type":"wxpay"} sends type "1"; any other or missing type sends "2". The
            // remaining fields are cast to String as they are read.
            Map map = JSON.parseObject(tempValues, Map.class);
            String tradeNo = (String) map.get("tradeNo");
            String tempType = Objects.equals(map.get("type"), "wxpay") ? "1" : "2";
            String tempName = (String) map.get("name");
            String tempMoney = (String) map.get("money");

            WalletRechargeAppShopReq req = new WalletRechargeAppShopReq(tradeNo, tempName, tempType, tempMoney);
            req.setCancelTag(this);

            req.request(new ResponseCallback<PayResp>() {
                @Override
                public void onSuccess(PayResp resp) {
                    // Routing depends on orderType. For type 1, the pay page opens when webPay is
                    // 1 and payUrl is non-empty. For type 2, the Alipay SDK is used when the
                    // channel is "alipay" with non-empty payInfo, otherwise the pay page as for
                    // type 1. Other outcomes show the generic error toast.
                    if (Objects.equals(resp.getPayInfo(), "") || Objects.equals(resp.getPayUrl(), "")) {
                        if (resp.getOrderType() == 1) {//微信
                            if (!Objects.equals(resp.getPayChannel(), "wxpay") || Objects.equals(resp.getPayInfo(), "")) {
                                if (resp.getWebPay() == 1 && !Objects.equals(resp.getPayUrl(), "")) {
                                    orderType = resp.getOrderType();
                                    payChannel = resp.getPayChannel();
                                    orderId = resp.getOrderNo();
                                    Intent intent = new Intent(getActivity(), PayWebView.class);
                                    String webUrl = resp.getPayUrl();
                                    // A relative pay path is prefixed with the request base URL;
                                    // the type 2 branch below passes payUrl unchanged.
                                    if(resp.getPayUrl().contains("/mytio/config/payWeb")){
                                        webUrl = req.getBaseUrl() + resp.getPayUrl();
                                    }

                                    intent.putExtra("payUrl", webUrl);
                                    startActivity(intent);
                                    // Makes the next onResume call onShown once, to query the
                                    // order status after the pay page or the SDK returns.
                                    payReturnPending = true;
                                    LoadingHelper.dismiss();
                                    return;
                                }

                                LoadingHelper.dismiss();
                                ToastUtils.showShort("系统异常,请稍后重试");
                                return;
                            }

                            ToastUtils.showShort("系统异常,请稍后重试");
                        }

                        if (resp.getOrderType() ==2) {
                            if (Objects.equals(resp.getPayChannel(), "alipay") && !Objects.equals(resp.getPayInfo(), "")) {
                                orderType = resp.getOrderType();
                                orderId = resp.getOrderNo();
                                payWithAlipay(resp.getPayInfo());
                                payReturnPending=true;
                                LoadingHelper.dismiss();
                                return;
                            }

                            if (resp.getWebPay() == 1 && !Objects.equals(resp.getPayUrl(), "")) {
                                orderType = resp.getOrderType();
                                payChannel = resp.getPayChannel();
                                orderId = resp.getOrderNo();

                                Intent intent = new Intent(getActivity(), PayWebView.class);
                                String webUrl = resp.getPayUrl();
                                intent.putExtra("payUrl", webUrl);
                                startActivity(intent);
                                payReturnPending=true;
                                LoadingHelper.dismiss();
                                return;
                            }

                            LoadingHelper.dismiss();
                            ToastUtils.showShort("系统异常,请稍后重试");
                        }

                        return;
                    }

                    LoadingHelper.dismiss();
                    ToastUtils.showShort("系统异常,请稍后重试");
                }

                @Override
                public void onError(String err) {
                    LogUtils.e("===Pay ERROR==>"+err);
                    LoadingHelper.dismiss();
                    ToastUtils.showShort(err);
                }
            });

            // The request runs asynchronously, so this fixed string reaches the page before any
            // payment result and says nothing about it.
            return "Hello, ";
        }
    }

    /**
     * Created without a Looper argument, so it handles messages on the thread that constructed the
     * fragment. This lets the Alipay worker thread hand its result back so webView.reload runs
     * there.
     */
    Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 同步通知结果仅作为支付结束的通知，支付结果以服务端异步通知为准。
                     */
                    payResult.getResult();
                    // 9000 means success and 6001 cancel; both reload the page. Any other status
                    // returns without reloading.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功

                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showShort("支付成功");
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        ToastUtils.showShort("支付取消");
                    } else {
                        ToastUtils.showShort("支付失败");
                        return;
                    }

                    webView.reload();
                    break;
                }
            }
        }
    };

    // ==================【页面状态】==================
    private ValueCallback<Uri[]> fileCallback;
    /**
     * URL of the last intercepted certificate error. Every main-frame load clears it so a fresh
     * error on the same URL is handled again.
     */
    private String failedUrl;
    /**
     * Main-frame URL, used by onSslError to tell page-host errors from sub-resource errors.
     */
    private String currentUrl;
    private String pendingUrl; // 隧道恢复后要重新加载的地址
    private boolean payReturnPending; // 从充值页返回时，复检一次订单状态
    /**
     * Meaningful only while shouldOverrideUrlLoading is running.
     */
    private boolean subFrame;
    /**
     * Set when ensureLoaded starts the home load, not when it finishes. Cleared when the home page
     * fails, the site changes or the view is destroyed, and ensureLoaded(false) does nothing while
     * it is true.
     */
    private boolean pageLoaded;
    private boolean loadFailed;   // 当前页加载出错，直到下一个页面开始加载时复位
    private boolean reloadPending; // 隧道连通后是否强制重开主页
    private boolean retryPending; // 隧道连通后恢复当前页而非重开主页
    private boolean clearHistoryPending; // 载入 about:blank 后，下一个真实页面加载完时清空历史
    private boolean minimized; // 最小化时 WebView 暂停，切走时不注销隧道监听
    /**
     * Cleared by onUnselected; isInteractive needs it, so the stuck monitor treats a switched-away
     * page as not interactive.
     */
    private boolean visible = true;

    // ==================【隧道状态】==================
    private final Handler mainHandler = new Handler(Looper.getMainLooper());  //主线程延时注销隧道监听

    private View tunnelDot;
    private TextView statusText;
    private NavBarView navBar;
    /**
     * Example: loadPage takes id 3, then another call takes 4. A late onConnected carrying 3 sees
     * 3 != 4 and does nothing. onDestroyView also increments it so callbacks after destruction are
     * dropped.
     */
    private int loadCounter; // 异步连接回调的序号，过期的回调丢弃
    private BrowserStatus tunnelMonitor; // 页面加载状态监控

    public View.OnClickListener closeListener;

    /**
     * When the explore page is home and exactly one page is configured, closing returns to home
     * instead of calling closeListener.
     */
    private void onCloseClick(View view) {
        reportAction("关闭");
        boolean singleHomePage = AppConfig.INSTANCE.isExploreAsHome()
                && hasSingleExplorePage();
        if (closeListener != null && !singleHomePage) {
            closeListener.onClick(view);
            return;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).backToHome();           //  回主页
        }
    }
    private boolean hasSingleExplorePage() {
        AppletEnterResp cfg = ExploreConfig.getAppletEnterResp();
        // A missing config counts as not single.
        return cfg != null && cfg.explorePages().size() == 1;
    }
    /** 记录用户动作到诊断轨迹 */
    private void reportAction(String action) {
        if (tunnelMonitor != null) tunnelMonitor.logAction(action);
    }


    private void loadHomePage(boolean forceLoad) {
        loadPage(false, forceLoad);
    }

    /** 连接隧道后加载主页；非 https 站点在必须走隧道时改为 https */
    private void loadPage(boolean reconnect, boolean forceReload) {
        if (webView != null && !TextUtils.isEmpty(homeUrl)) {
            if (!isHttpsUrl(homeUrl)) {
                if (!isTunnelRequired()) {
                    setDotColor(0xFFCCCCCC);
                    ensureLoaded(forceReload);
                    return;
                }
                String httpsUrl = toHttpsUrl(homeUrl);
                TunnelManager.getInstance().logEvent("非https站点改https", homeUrl + " -> " + httpsUrl);
                homeUrl = httpsUrl;
                if (!isHttpsUrl(httpsUrl)) {
                    showError("站点地址不是 https，无法走加密通道：" + homeUrl);
                    return;
                }
            }
            // OR-ing keeps an earlier forced request from being lost when a later unforced call
            // supersedes its callback.
            reloadPending = forceReload | reloadPending;
            showProgress();
            setDotColor(0xFFCCCCCC);
            if (navBar != null) {
                navBar.showConnecting();
            }
            int requestId = ++loadCounter;
            TunnelManager.getInstance().connect(this, reconnect, new TunnelManager.ConnectCallback() {
                @Override
                public void onConnected(String info) {
                    if (requestId == loadCounter && webView != null && isAdded()) {
                        if (navBar != null) {
                            navBar.hide();
                        }
                        setDotColor(0xFF22C55E);
                        boolean force = reloadPending;
                        reloadPending = false;
                        // After a retry with a page already loaded, the current page is resumed.
                        // Otherwise home is ensured. When that starts a fresh load, the bar stays
                        // at the 5 set by showProgress; else syncProgress shows the WebView's real
                        // progress or hides the bar at 100.
                        if (retryPending && pageLoaded) {
                            retryPending = false;
                            resumePage();
                        } else {
                            retryPending = false;
                            boolean skipProgress = force || !pageLoaded;
                            ensureLoaded(force);
                            if (!skipProgress) {
                                syncProgress();
                            }
                        }
                    }
                }

                @Override
                public void onFailed(String reason) {
                    if (requestId == loadCounter && webView != null && isAdded()) {
                        // When direct access is allowed, a tunnel failure falls back to loading
                        // without it and marks the dot with the failure colour.
                        if (!isTunnelRequired()) {
                            LogUtils.e("探索页隧道不可用，降级直连: " + reason);
                            if (navBar != null) {
                                navBar.hide();
                            }
                            setDotColor(0xFFEF4444);
                            boolean force = reloadPending;
                            reloadPending = false;
                            ensureLoaded(force);
                            return;
                        }
                        LogUtils.e("探索页隧道不可用，不直连，显示错误态: " + reason);
                        showError(reason);
                    }
                }
            });
        }
    }

    /** 显示错误态：停止加载并在顶栏提示 */
    private void showError(String reason) {
        // Also stops the monitor so the stopped load is not later reported as stuck.
        setDotColor(0xFFEF4444);
        if (tunnelMonitor != null) tunnelMonitor.stopWatching();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.stopLoading();
        }
        if (navBar == null) return;
        // Distinguishes a tunnel that is not configured at all from one that failed to connect.
        if (!TunnelManager.isTunnelConfigured()) {
            navBar.showUnavailable();
        } else {
            navBar.showTunnelError(reason);
        }
    }

    /** 主页未加载或强制时加载主页；必须走隧道而隧道未就绪时先连接 */
    private void ensureLoaded(boolean force) {
        // When the tunnel is required but not ready, this defers to loadPage, whose onConnected
        // calls back here once connected. pageLoaded is set before the load completes, so repeated
        // calls don't queue duplicate loads.
        if (webView != null && !TextUtils.isEmpty(homeUrl)) {
            if (pageLoaded && !force) return;
            if (isTunnelRequired() && !TunnelManager.getInstance().isTunnelReady()) {
                loadPage(false, force);
                return;
            }
            pageLoaded = true;
            pendingUrl = null;
            loadUrl(homeUrl);
        }
    }

    /**
     * Main-frame loads started by this class go through here so currentUrl, failedUrl and the
     * monitor stay in step with the WebView.
     */
    private void loadUrl(String url) {
        currentUrl = url;
        failedUrl = null;
        if (tunnelMonitor != null) tunnelMonitor.onLoadUrl(url);
        webView.loadUrl(url);
    }

    private static String toHttpsUrl(String url) {
        String trimmed = url == null ? "" : url.trim();
        if (trimmed.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + trimmed.substring(7);
        }
        if (trimmed.regionMatches(true, 0, "https://", 0, 8) || trimmed.contains("://")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    /** 来源与主页同站点：协议、域名、端口都相同 */
    private boolean isHomeOrigin(Uri origin) {
        Uri home = TextUtils.isEmpty(homeUrl) ? null : Uri.parse(homeUrl);
        return origin != null && home != null && home.getScheme() != null && home.getHost() != null
                && home.getScheme().equalsIgnoreCase(origin.getScheme())
                && home.getHost().equalsIgnoreCase(origin.getHost())
                && home.getPort() == origin.getPort();
    }

    private boolean isHttpsUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.getDefault()).startsWith("https://");
    }

    /** 不允许直连时必须走隧道 */
    private static boolean isTunnelRequired() {
        return !TunnelManager.isDirectAllowed();
    }

    /** 已加载过主页或当前停在网页上 */
    private boolean hasPage() {
        // True once the home load started, or while the WebView shows an http or https page.
        if (webView == null) return false;
        String url = webView.getUrl();
        return pageLoaded || url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    private boolean isInteractive() {
        // True only when the page is on screen and the app is in the foreground.
        return isAdded() && visible && webView != null && webView.isShown() && AppUtils.isAppForeground();
    }

    /** 恢复当前页：有待重载的地址就加载它，否则等隧道就绪后再加载 */
    private void resumePage() {
        if (webView == null) return;
        if (!TextUtils.isEmpty(pendingUrl)) {
            String url = pendingUrl;
            pendingUrl = null;
            loadUrl(url);
            return;
        }
        // With nothing pending, waits for the WebView's tunnel to be ready and then force-reloads
        // home through onRecoverPage.
        TunnelManager.runWhenReady(webView, () -> onRecoverPage());
    }

    /** 顶栏刷新 */
    private void refreshPage() {
        // Order matters. A missing tunnel reconnects first with retryPending so the page resumes.
        // A pending URL comes next, then a plain reload of the current http(s) page. Anything
        // else, such as about:blank, forces the home page.
        if (webView != null && isAdded()) {
            if (isTunnelRequired() && !TunnelManager.getInstance().isTunnelReady()) {
                retryPending = true;
                loadPage(false, false);
                return;
            }
            if (!TextUtils.isEmpty(pendingUrl)) {
                String url = pendingUrl;
                pendingUrl = null;
                loadUrl(url);
                return;
            }
            String url = webView.getUrl();
            if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                if (tunnelMonitor != null) tunnelMonitor.onLoadUrl(url);
                webView.reload();
            } else {
                ensureLoaded(true);
            }
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Starts at 5 so the bar shows at once, before the first progress callback.
            progressBar.setProgress(5);
        }
    }

    private void syncProgress() {
        if (progressBar != null && webView != null) {
            int progress = webView.getProgress();
            // A load that is already complete hides the bar instead of showing 100.
            if (progress >= 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(progress);
            }
        }
    }

    /** 显示状态文字 */
    private void setStatus(String text) {
        if (statusText != null) {
            statusText.setText(text == null ? "" : text);
            // Visibility follows the config on every call, so a config change applies at the next
            // status update.
            statusText.setVisibility(AppConfig.INSTANCE.isShowStatusText() ? View.VISIBLE : View.GONE);
        }
    }

    /** 支付宝支付 */
    private void payWithAlipay(String payInfo) {
        // payV2 blocks until the user finishes, so it runs on a new thread and posts its result
        // map to payHandler as message 1.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(getActivity());
                // 调用支付接口
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    // ==================【隧道回调】==================
    @Override
    public void onTunnelStateChanged(boolean connected, String reason) {
        if (webView == null || !isAdded()) return;
        // When the tunnel is required and drops, retryPending makes the next successful connect
        // resume the current page.
        if (!connected && isTunnelRequired()) { retryPending = true; showError(reason); return; }
        if (connected && navBar != null) {
            navBar.hide();
        }
        setDotColor(connected ? 0xFF22C55E : 0xFFEF4444);
        // A connection, or a drop when direct access is allowed, force-reloads home once
        // TunnelManager reports the WebView ready.
        TunnelManager.runWhenReady(webView, () -> onTunnelReady());
    }

    private void onTunnelReady() {
        ensureLoaded(true);
    }

    private void onRecoverPage() {
        ensureLoaded(true);
    }

    /** 视图已销毁后注销隧道监听 */
    private void unregisterTunnelIfRemoved() {
        // If the fragment was re-added within the 800 ms delay, the listener stays registered.
        if (!isAdded()) TunnelManager.getInstance().unregister(this);
    }

    private void scheduleTunnelUnregister() {
        mainHandler.postDelayed(() -> unregisterTunnelIfRemoved(), 800L);
    }

    public void loadUrlAndTitle(String url, String title) {
        // Example: passing the same URL gives siteChanged=false, so loadHomePage(false) leaves an
        // already loaded page alone and only the title updates.
        boolean siteChanged = !TextUtils.equals(homeUrl, url);
        homeUrl = url;
        pageTitle = title;
        setStatus(title);
        if (siteChanged) {
            pageLoaded = false;
        }
        loadHomePage(siteChanged);
    }

    /** 查询充值订单状态 */
    public void onShown() {
        WalletRechargeOrderStatusReq req = new WalletRechargeOrderStatusReq(
                orderType, payChannel, orderId
        );
        req.setCancelTag(this);
        req.request(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String s) {
                handleResult(s);
            }

            @Override
            public void onError(String error) {
                ToastUtils.showShort("支付系统异常,请稍后重试");
            }

            public void handleResult(String msg) {
                if (msg != null && !"".equals(msg)) {
                    ToastUtils.showShort(msg);
                    webView.reload();
                }
            }
        });
    }

    /**
     * Not forced, so returning to the tab doesn't reload a page that is already loaded.
     */
    public void onSelected() {
        visible = true;
        loadHomePage(false);
    }

    /**
     * minimized keeps the tunnel listener registered in onUnselected while the WebView is paused.
     */
    public void onMinimize() {
        reportAction("最小化");
        minimized = true;
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onRestore() {
        minimized = false;
        if (webView != null) {
            webView.onResume();
        }
        // With an error on screen, retryPending makes the reconnect in onSelected resume the
        // current page instead of doing nothing.
        if (navBar != null && navBar.isErrorShown()) {
            retryPending = true;
        }
        onSelected();
    }

    public void onUnselected() {
        reportAction("切走");
        visible = false;
        // With a required tunnel, a minimized page or one with content keeps its listener so it
        // can recover; otherwise the listener is dropped at once.
        if (isTunnelRequired() && (minimized || hasPage())) {
            return;
        }
        TunnelManager.getInstance().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving while no file chooser is pending are ignored.
        if (fileCallback == null) return;
        Uri[] results;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            // A multi-select ClipData fills the array, but a non-null data string then replaces it
            // with a single URI. Cancel or no data yields null, which tells the WebView the
            // chooser was dismissed.
            if (clipData != null) {
                int count = clipData.getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else {
                results = null;
            }
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        } else {
            results = null;
        }
        fileCallback.onReceiveValue(results);
        fileCallback = null;
    }

    @Override
    public void onClick(View view) {
        // ClickGuard filters rapid repeat clicks; nothing else is done with the view.
        if (!ClickGuard.isClickAllowed(view)) {
            return;
        }
        view.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved values are used only when the fields are empty, so values set by the caller before
        // adding the fragment take priority.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (TextUtils.isEmpty(homeUrl)) {
                homeUrl = savedInstanceState.getString("state_home_url");
            }
            if (TextUtils.isEmpty(pageTitle)) {
                pageTitle = savedInstanceState.getString("state_title");
            }
            showHeader = savedInstanceState.getBoolean("state_show_h_view", showHeader);
        }
    }

    @Override
    public void onDestroyView() {
        if (navBar != null) {
            navBar.hide();
        }
        reportAction("关闭");
        if (tunnelMonitor != null) tunnelMonitor.stopWatching();
        pendingUrl = null;
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            clearHistoryPending = true;
        }
        pageLoaded = false;
        loadCounter++;
        scheduleTunnelUnregister();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        reportAction("App退到后台");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 100 is the camera and microphone request from setupWebView; a refusal only shows
        // a toast.
        if (requestCode == 100 && (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(getActivity(), "权限被拒绝，无法使用摄像头或麦克风", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared right after onShown so the status is checked once per pay flow.
        if (payReturnPending) {
            onShown();
            payReturnPending = false;
        }
        if (navBar != null) {
            navBar.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putString("state_home_url", homeUrl);
        outState.putString("state_title", pageTitle);
        outState.putBoolean("state_show_h_view", showHeader);
    }
}
