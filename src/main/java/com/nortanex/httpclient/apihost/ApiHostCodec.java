/*
 * Turns a tb1 text bundle into a verified ApiHostPayload. decodeBundle strips quotes and
 * whitespace and base64-decodes the body into an IV, a ciphertext and a 64-byte raw signature. It
 * checks a SHA256withECDSA signature over the prefix, domain, IV and ciphertext with a key built
 * by toPublicKey, then AES-CTR decrypts the ciphertext into JSON. normalizeApiUrl and
 * normalizeHost decide which primary URLs, backup URLs and avoid-hosts are kept, with caps and
 * de-duplication across the three lists. The package-visible helpers also hold the URL, host and
 * base64 rules that ApiHostStore and DnsCodec reuse.
 */
package com.nortanex.httpclient.apihost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * tb1 载荷的编解码（纯算法：base64、签名验证、AES-CTR 解密）。
 */
public final class ApiHostCodec {

    /**
     * Accepts only lowercase names with at least two dot-separated labels, each 1 to 63 letters,
     * digits or hyphens, with no hyphen at either end of a label; uppercase input must be
     * lowercased first.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile(
            "^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+$");

    /**
     * 解码后的负载。
     */
    public static final class ApiHostPayload {
        /**
         * Value of the t field; decodeBundle only returns payloads where it is positive.
         */
        public final long timestamp;
        /**
         * https origins from normalizeApiUrl, de-duplicated, at most 8, and never empty in a
         * payload returned by decodeBundle.
         */
        public final List<String> urls;
        public final boolean pinMode;
        /**
         * Never repeats an entry of urls, and urls plus backupUrls together hold at most 8
         * entries.
         */
        public final List<String> backupUrls;
        /**
         * Lowercase hosts that passed normalizeHost, at most 6, excluding any host already used by
         * urls or backupUrls.
         */
        public final List<String> avoidHosts;

        /**
         * The lists are wrapped in read-only views of the lists passed in, so callers cannot add
         * or remove entries through the payload.
         */
        ApiHostPayload(long timestamp, List<String> urls, boolean pinMode,
                       List<String> backupUrls, List<String> avoidHosts) {
            this.timestamp = timestamp;
            this.urls = Collections.unmodifiableList(urls);
            this.pinMode = pinMode;
            this.backupUrls = Collections.unmodifiableList(backupUrls);
            this.avoidHosts = Collections.unmodifiableList(avoidHosts);
        }
    }

    /**
     * 解码并验签一段 tb1 原始载荷。失败抛 {@link IllegalArgumentException}。
     * backupUrls / avoidHosts 为可选；解析时的运行时异常都容错为空，不拖累主链。
     */
    public static ApiHostPayload decodeBundle(String domain, String tb1Raw, byte[] aesKey,
                                              byte[] verifyPublicKey) {
        // Stripping runs before the prefix check, so a quoted or line-wrapped record such as
        // "\"tb1:...\"" still matches.
        String clean = stripQuotesAndSpaces(tb1Raw);
        if (!clean.startsWith("tb1:")) {
            throw new IllegalArgumentException("not-tb1");
        }
        // substring(4) skips the four characters of "tb1:"; a null result means the body held a
        // character outside both base64 alphabets.
        byte[] combined = base64Decode(clean.substring(4));
        // 82 bytes is the minimum: a 16-byte IV, a 64-byte signature and at least 2 ciphertext
        // bytes.
        if (combined == null || combined.length < 16 + 64 + 2) {
            throw new IllegalArgumentException("bad-length");
        }
        // Layout example: a 100-byte buffer gives iv = bytes 0..16, ciphertext = bytes 16..36 (20
        // bytes), and sig = bytes 36..100.
        byte[] iv = copyRange(combined, 0, 16);
        byte[] ciphertext = copyRange(combined, 16, combined.length - 64);
        byte[] sig = copyRange(combined, combined.length - 64, combined.length);

        List<String> urls = new ArrayList<>();
        List<String> backupUrls = new ArrayList<>();
        List<String> avoidHosts = new ArrayList<>();
        long timestamp;
        boolean pinMode;
        try {
            // 校验签名（内容 = 'tb1' || 0x00 || domain || 0x00 || iv || ciphertext）
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            // A malformed key makes toPublicKey throw IllegalArgumentException("bad-public-key"),
            // which the first catch below rethrows unchanged.
            verifier.initVerify(toPublicKey(verifyPublicKey));
            // The domain is lowercased and its trailing dots are removed, so "Example.COM." and
            // "example.com" produce the same signed bytes.
            verifier.update(buildSignedData(stripTrailingDots(domain), iv, ciphertext));
            // The signature is checked before decryption, so nothing is parsed from bytes that
            // fail verification; verify() expects DER, so the raw r||s form is converted first.
            if (!verifier.verify(rawSignatureToDer(sig))) {
                throw new IllegalArgumentException("bad-signature");
            }

            // 解密（AES-CTR，NoPadding）
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // An aesKey whose length is not a valid AES key size fails here and ends up as
            // "decode-error" with the exception's class name.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            // CTR mode without padding yields plaintext of exactly the ciphertext length.
            String plaintext = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);

            // Text that is not a JSON object throws here and is reported as "decode-error".
            JsonObject payload = JsonParser.parseString(plaintext).getAsJsonObject();

            // 必选字段：t（时间戳）、u（地址列表）
            JsonElement timestampEl = payload.get("t");
            // A missing or non-primitive t gives 0, which is rejected as "empty-payload" after the
            // try; a non-numeric string throws NumberFormatException, an IllegalArgumentException,
            // so it passes out unchanged.
            timestamp = (timestampEl != null && timestampEl.isJsonPrimitive()) ? timestampEl.getAsLong() : 0L;

            JsonElement urlsEl = payload.get("u");
            if (urlsEl != null && urlsEl.isJsonArray()) {
                for (JsonElement item : urlsEl.getAsJsonArray()) {
                    String url = (item != null && item.isJsonPrimitive()) ? normalizeApiUrl(item.getAsString()) : null;
                    // Invalid entries and duplicates are dropped silently, and anything past the
                    // eighth accepted URL is ignored.
                    if (url != null && !urls.contains(url) && urls.size() < 8) {
                        urls.add(url);
                    }
                }
            }

            // Only JSON true or a non-zero number switches pin mode on; see isTruthy.
            pinMode = isTruthy(payload.get("p"));

            // 可选字段：容错解析，单个字段异常不影响主链。
            try {
                JsonElement backupEl = payload.get("b");
                if (backupEl != null && backupEl.isJsonArray()) {
                    for (JsonElement item : backupEl.getAsJsonArray()) {
                        String url = (item != null && item.isJsonPrimitive()) ? normalizeApiUrl(item.getAsString()) : null;
                        // The cap is shared with the primary list: with 5 primary URLs, at most 3
                        // backups are kept.
                        if (url != null && !urls.contains(url) && !backupUrls.contains(url)
                                && urls.size() + backupUrls.size() < 8) {
                            backupUrls.add(url);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // A failure drops every backup collected so far, while u, t and p stay as parsed.
                backupUrls.clear();
            }
            try {
                JsonElement avoidEl = payload.get("x");
                if (avoidEl != null && avoidEl.isJsonArray()) {
                    // The hosts of the kept primary and backup URLs are gathered first, so an
                    // avoid entry can never contradict a URL that is in use.
                    Set<String> usedHosts = new HashSet<>();
                    for (String u : urls) {
                        usedHosts.add(extractHost(u));
                    }
                    for (String u : backupUrls) {
                        usedHosts.add(extractHost(u));
                    }
                    for (JsonElement item : avoidEl.getAsJsonArray()) {
                        String host = (item != null && item.isJsonPrimitive()) ? normalizeHost(item.getAsString()) : null;
                        // 已被 u/b 采用的 host 不再列入 x
                        if (host != null && !usedHosts.contains(host) && !avoidHosts.contains(host)
                                && avoidHosts.size() < 6) {
                            avoidHosts.add(host);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                avoidHosts.clear();
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Every other checked or runtime failure is folded into one IllegalArgumentException
            // carrying only the exception's simple class name.
            throw new IllegalArgumentException("decode-error " + e.getClass().getSimpleName());
        }
        // Runs after the try, so a payload without a positive t or without a usable URL in u fails
        // even when the signature and decryption succeeded.
        if (timestamp <= 0 || urls.isEmpty()) {
            throw new IllegalArgumentException("empty-payload");
        }
        return new ApiHostPayload(timestamp, urls, pinMode, backupUrls, avoidHosts);
    }

    // ---------- 内部工具（包内可见）----------

    static byte[] buildSignedData(String domain, byte[] iv, byte[] ct) {
        // Rebuilds the exact bytes the signer covered: 't','b','1', a zero byte, the ASCII domain,
        // a zero byte, then the IV and ciphertext; any non-ASCII character in the domain is
        // encoded as '?'.
        byte[] host = domain.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('t');
        out.write('b');
        out.write('1');
        out.write(0);
        out.write(host, 0, host.length);
        out.write(0);
        out.write(iv, 0, iv.length);
        out.write(ct, 0, ct.length);
        return out.toByteArray();
    }

    /**
     * Expects a 65-byte uncompressed EC point (leading 0x04) and prefixes P256_SPKI_HEADER so
     * KeyFactory can read it as an X.509 SubjectPublicKeyInfo.
     */
    static PublicKey toPublicKey(byte[] rawPublicKey) throws Exception {
        if (rawPublicKey == null || rawPublicKey.length != 65 || rawPublicKey[0] != 0x04) {
            throw new IllegalArgumentException("bad-public-key");
        }
        byte[] der = new byte[P256_SPKI_HEADER.length + rawPublicKey.length];
        System.arraycopy(P256_SPKI_HEADER, 0, der, 0, P256_SPKI_HEADER.length);
        System.arraycopy(rawPublicKey, 0, der, P256_SPKI_HEADER.length, rawPublicKey.length);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Booleans are returned as they are and numbers count as true when non-zero; strings,
     * including "true", give false, and so do null and arrays.
     */
    static boolean isTruthy(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return false;
        }
        try {
            if (value.getAsJsonPrimitive().isBoolean()) {
                return value.getAsBoolean();
            }
            return value.getAsJsonPrimitive().isNumber() && value.getAsDouble() != 0.0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 规范化可学习的 API 地址：补 https://、去尾斜杠、强制 https、仅取 scheme://host 根形态。
     *
     * <p>拒绝（返回 null）任何非 https、含路径、超长或含空格/参数/片段的输入。</p>
     */
    static String normalizeApiUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.startsWith("https://") || url.length() > 256) {
            return null;
        }
        String rest = url.substring("https://".length());
        // 只接受 base origin（无路径、参数、片段）。
        if (rest.isEmpty() || rest.contains("/") || rest.contains(" ") || rest.contains("?") || rest.contains("#")) {
            return null;
        }
        return url;
    }

    /**
     * 规范化避雷 host：去 scheme、取 host、校验合法、转小写。与 URL 的 host 比较用。
     */
    static String normalizeHost(String value) {
        String host = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int end = host.length();
        for (char c : new char[]{'/', ':', '?', '#'}) {
            int idx = host.indexOf(c);
            if (idx >= 0 && idx < end) {
                end = idx;
            }
        }
        host = host.substring(0, end);
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        // The pattern needs at least one dot, so single-label names give null, and so does an
        // empty string left after stripping.
        if (host.length() > 253 || !HOST_PATTERN.matcher(host).matches()) {
            return null;
        }
        return host;
    }

    /**
     * 从 URL 提取 host（去 scheme、端口、路径），比较用。
     */
    static String extractHost(String url) {
        // Unlike normalizeHost, this does no validation; it only cuts the host out so it can be
        // compared as a set key.
        String host = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(1, end) : host;
        }
        int end = host.length();
        for (char c : new char[]{'/', ':', '?', '#'}) {
            int idx = host.indexOf(c);
            if (idx >= 0 && idx < end) {
                end = idx;
            }
        }
        return host.substring(0, end);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if the range exceeds the source; decodeBundle's length
     * check keeps its calls in range.
     */
    private static byte[] copyRange(byte[] source, int start, int end) {
        byte[] result = new byte[end - start];
        System.arraycopy(source, start, result, 0, result.length);
        return result;
    }

    /**
     * Converts a 64-byte r||s signature into DER SEQUENCE { INTEGER r, INTEGER s }. BigInteger(1,
     * ...) treats each half as unsigned, so toByteArray drops leading zero bytes and adds a 0x00
     * byte when the top bit is set. Each INTEGER is at most 33 bytes, so every length fits in one
     * byte.
     */
    static byte[] rawSignatureToDer(byte[] raw) {
        byte[] r = new BigInteger(1, copyRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, copyRange(raw, 32, 64)).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        // The sequence length is the two INTEGER bodies plus two tag bytes and two length bytes;
        // for example, 33 + 32 + 4 = 69.
        out.write(4 + r.length + s.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    // 固定 SubjectPublicKeyInfo 头：ecPublicKey + prime256v1（用于把裸公钥包成 X509EncodedKeySpec）。
    private static final byte[] P256_SPKI_HEADER = new byte[]{
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02, 0x01,
            0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00
    };

    /**
     * Removes every double quote, backslash and whitespace character anywhere in the value; null
     * gives an empty string.
     */
    static String stripQuotesAndSpaces(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\' || Character.isWhitespace(c)) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Besides removing trailing dots, this trims and lowercases the value; decodeBundle and
     * DnsCodec.buildQuery both pass domains through it.
     */
    static String stripTrailingDots(String value) {
        String host = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * URL-safe alphabet, with '-' and '_' in positions 62 and 63.
     */
    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    static String base64Encode(byte[] data) {
        // No '=' padding is written, so the capacity is only an upper bound: 2 input bytes produce
        // 3 characters.
        StringBuilder out = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int triple = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                triple |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                triple |= data[i + 2] & 0xFF;
            }
            out.append(BASE64_ALPHABET[(triple >> 18) & 0x3F]);
            out.append(BASE64_ALPHABET[(triple >> 12) & 0x3F]);
            if (i + 1 < data.length) {
                out.append(BASE64_ALPHABET[(triple >> 6) & 0x3F]);
            }
            if (i + 2 < data.length) {
                out.append(BASE64_ALPHABET[triple & 0x3F]);
            }
        }
        return out.toString();
    }

    /**
     * Accepts both the URL-safe and the standard characters for 62 and 63, skips '=' and
     * whitespace, and returns null on any other character. Trailing bits shorter than a byte are
     * dropped: "QUI" carries 18 bits and gives the two bytes 0x41 0x42.
     */
    static byte[] base64Decode(String value) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < value.length(); i++) {
            int c = value.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '-' || c == '+') {
                v = 62;
            } else if (c == '_' || c == '/') {
                v = 63;
            } else if (c == '=' || Character.isWhitespace(c)) {
                continue;
            } else {
                return null;
            }
            // The buffer keeps shifting left without being reset, so high bits overflow away; only
            // the low bits + 8 bits are read, and those are never lost.
            buffer = (buffer << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
