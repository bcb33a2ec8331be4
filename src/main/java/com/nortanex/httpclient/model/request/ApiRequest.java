/*
 * Base for form-POST API calls. request builds a form from params and posts it to the current base
 * URL plus path. On a reply whose ok is true, it hands the data field to parse, and the result or
 * an error text reaches the callback on the main thread. Subclasses supply only path, params and
 * parse. A cancel tag must be set before request, because the tag is read when the request is
 * built, and HttpClientProvider.cancel finds the call by that tag.
 */
package com.nortanex.httpclient.model.request;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import common.net.HttpClientProvider;
import common.net.ResponseCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import p.a.y.e.a.s.e.net.AppHostStore;

/**
 * 接口请求：表单 POST 到当前入口下的 path，回应为 {"ok":…, "msg":…, "data":…}；回调在主线程。
 */
abstract class ApiRequest<T> {
    /**
     * Shared by all requests, because OkHttp runs its callbacks on its own threads and every
     * outcome is posted here.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Object cancelTag;

    abstract String path();

    abstract Map<String, String> params();

    abstract T parse(JsonElement data);

    public void setCancelTag(Object tag) {
        cancelTag = tag;
    }

    public String getBaseUrl() {
        return AppHostStore.getBaseUrl();
    }

    public void request(ResponseCallback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params().entrySet()) {
            // A null value is sent as an empty field instead of being passed to the builder.
            form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        // The base URL is read on every call, so a host switch already recorded in AppHostStore
        // applies to the next request.
        Request request = new Request.Builder().url(getBaseUrl() + path()).post(form.build()).tag(cancelTag).build();
        HttpClientProvider.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call gets no callback at all, so a screen that cancelled by tag
                // hears nothing back.
                if (!call.isCanceled()) {
                    mainHandler.post(() -> callback.onError("网络异常: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A reply that is not a JSON object, such as an error page, throws here and is
                    // reported as HTTP plus the status code.
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // A missing ok, or ok false, goes to the error branch, which prefers the
                    // server's msg over the status code.
                    if (body.has("ok") && body.get("ok").getAsBoolean()) {
                        // parse runs on the OkHttp thread, so a parse failure lands in the catch
                        // below.
                        T data = parse(body.get("data"));
                        mainHandler.post(() -> callback.onSuccess(data));
                    } else {
                        String msg = body.has("msg") ? body.get("msg").getAsString() : "HTTP " + response.code();
                        mainHandler.post(() -> callback.onError(msg));
                    }
                } catch (IOException | RuntimeException e) {
                    mainHandler.post(() -> callback.onError("HTTP " + response.code()));
                } finally {
                    // Closed on every path, including failures, so the connection is released.
                    response.close();
                }
            }
        });
    }
}
