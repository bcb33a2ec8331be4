/*
 * Receives either the parsed data or an error text, at most one of the two for each request.
 */
package common.net;

/**
 * 接口请求回调，在主线程调用。
 */
public interface ResponseCallback<T> {
    void onSuccess(T data);

    void onError(String message);
}
