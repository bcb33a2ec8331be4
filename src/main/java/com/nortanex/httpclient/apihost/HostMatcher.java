/*
 * Decides whether a host name belongs to the app's API entries by comparing normalized hosts with
 * the current API URL, the sticky API, learned URLs and learned backup URLs; isTrustedHost also
 * accepts the trusted URL's host. ApiDns uses isTrustedHost to decide whether to use DoH.
 */
package com.nortanex.httpclient.apihost;

import java.util.Locale;

import p.a.y.e.a.s.e.net.AppHostStore;

public final class HostMatcher {
    public static boolean isEnabled() {
        return ApiHostStore.isPinMode();
    }

    public static boolean isKnownHost(String host) {
        String normalized = normalizeHost(host);
        if (normalized.isEmpty()) {
            return false;
        }
        // Both sides go through normalizeHost, so case, surrounding spaces and IPv6 brackets do
        // not affect a match.
        if (normalized.equals(normalizeHost(ApiHostResolver.extractHost(AppHostStore.getApiUrl())))) {
            return true;
        }
        String stickyApi = ApiHostStore.stickyApi();
        if (stickyApi != null && normalized.equals(normalizeHost(ApiHostResolver.extractHost(stickyApi)))) {
            return true;
        }
        for (String api : ApiHostStore.learnedUrls()) {
            if (normalized.equals(normalizeHost(ApiHostResolver.extractHost(api)))) {
                return true;
            }
        }
        for (String api : ApiHostStore.learnedBackupUrls()) {
            if (normalized.equals(normalizeHost(ApiHostResolver.extractHost(api)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTrustedHost(String host) {
        String normalized = normalizeHost(host);
        if (normalized.isEmpty()) {
            return false;
        }
        // The trusted URL's host is checked here only, so isKnownHost alone does not accept it.
        if (normalized.equals(normalizeHost(ApiHostResolver.extractHost(AppHostStore.getTrustedUrl())))) {
            return true;
        }
        return isKnownHost(normalized);
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        String normalized = host.trim().toLowerCase(Locale.ROOT);
        // Example: "[::1]" becomes "::1", matching hosts extracted without brackets; "[]" becomes
        // "", which both public checks reject.
        if (normalized.length() >= 2 && normalized.charAt(0) == '['
                && normalized.charAt(normalized.length() - 1) == ']') {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }
}
