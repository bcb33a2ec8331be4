/*
 * Sorts the IOException from a failed entry request into a fixed set of failure kinds, so callers
 * can branch on a kind instead of on exception types and messages.
 */
package com.nortanex.httpclient.apihost;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * 入口请求失败的种类。
 */
public enum BootstrapFail {
    CANCELED, DNS, TIMEOUT, REFUSED, TLS, RESET, OTHER;

    public static BootstrapFail classify(IOException e) {
        String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(java.util.Locale.ROOT);
        // Cancellation is checked first and by message alone, so a cancelled call is CANCELED
        // whatever its type; e.g. an InterruptedIOException with message "Canceled" gives
        // CANCELED, not TIMEOUT.
        if (message.contains("canceled") || message.contains("cancelled")) return CANCELED;
        if (e instanceof UnknownHostException) return DNS;
        if (e instanceof InterruptedIOException) return TIMEOUT;
        // Must stay ahead of the SocketException test below: ConnectException and
        // NoRouteToHostException are SocketException subclasses and would otherwise count as
        // RESET.
        if (e instanceof ConnectException || e instanceof NoRouteToHostException) return REFUSED;
        if (e instanceof SSLException) return TLS;
        if (e instanceof SocketException || message.contains("unexpected end of stream")) return RESET;
        return OTHER;
    }
}
