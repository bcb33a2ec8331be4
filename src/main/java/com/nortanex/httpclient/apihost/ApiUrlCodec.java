/*
 * Small string helpers for API URLs: a Base64-plus-XOR decoder, a trimmer of trailing slashes and
 * a loose check for an http or https URL, each returning a default value instead of throwing on
 * null input.
 */
package com.nortanex.httpclient.apihost;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class ApiUrlCodec {
    /**
     * 用空密钥调用 {@link #decode(String, String)}。
     */
    public static String decode(String encoded) {
        return decode(encoded, "");
    }

    /**
     * URL 安全的 Base64 解码后，每个字节与密钥的 UTF-8 字节（循环使用）及下标异或，
     * 得到 UTF-8 字符串。输入为空或解码失败返回 ""。
     */
    public static String decode(String encoded, String xorKey) {
        if (encoded == null || encoded.trim().isEmpty()) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(encoded.trim(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (xorKey == null) {
                xorKey = "";
            }
            byte[] key = xorKey.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // Each byte is XORed with the key byte at i modulo the key length and with the low
                // 8 bits of its index; e.g. at i = 257 the index part is 1.
                out[i] = (byte) (bytes[i] ^ key[i % key.length] ^ (i & 0xFF));
            }
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // 解码失败返回空串
            return "";
        }
    }

    public static String trimmed(String value) {
        if (value == null) return "";
        String result = value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String normalized = url.trim();
        return normalized.length() >= 10
                && normalized.length() <= 256
                && !normalized.contains(" ")
                && (normalized.startsWith("http://") || normalized.startsWith("https://"));
    }
}
