/*
 * Tracks the API base URL. The api_url setting is used until setApiUrl stores a switched host.
 * getBaseUrl trims the URL for joining with request paths.
 */
package p.a.y.e.a.s.e.net;

import com.nortanex.httpclient.apihost.ApiUrlCodec;

import common.net.AppConfig;

/**
 * 当前 API 入口（切换前为设置里的 api_url）与受信任地址。
 */
public final class AppHostStore {
    /**
     * Volatile, so a switch made on a network thread is seen by the next request on any thread;
     * null means the setting is used.
     */
    private static volatile String apiUrl;

    private AppHostStore() {
    }

    public static String getApiUrl() {
        String url = apiUrl;
        return url != null ? url : AppConfig.INSTANCE.get("api_url");
    }

    /** 请求拼接用的根地址（不带结尾的 /）。 */
    public static String getBaseUrl() {
        return ApiUrlCodec.trimmed(getApiUrl());
    }

    public static String getTrustedUrl() {
        return AppConfig.INSTANCE.get("trusted_url");
    }

    /** 入口切换后由 ApiHostFailover 的监听器调用。 */
    public static void setApiUrl(String url) {
        // Passing null goes back to the configured api_url.
        apiUrl = url;
    }
}
