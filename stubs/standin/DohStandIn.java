// Stand-in for the DNS-over-HTTPS resolvers that the app queries (GET ?dns=<base64url message>, answered as
// application/dns-message). It answers A and TXT queries from the records it is given and NXDOMAIN for other
// names, on 127.0.0.1 only, and makes tb1 TXT payloads itself: AES-CTR under the settings' txt_aes_key, signed
// with its own P-256 key, whose public half is the settings' txt_public_key.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DohStandIn implements AutoCloseable {
    private static final String SIGNING_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCC/PHIg2mlZuts4gbVyJjL4KGtthNnt6F1/19Vy2dqqXg==";
    private static final String AES_KEY = "OIFcb8z9R2dXh7ORBSNBbw==";

    private final HttpServer server;
    private final Map<String, List<String>> aRecords = new ConcurrentHashMap<>();
    private final Map<String, List<String>> txtRecords = new ConcurrentHashMap<>();
    /** Names asked, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public DohStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dns-query", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dns-query";
    }

    public DohStandIn a(String name, String ip) {
        aRecords.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new CopyOnWriteArrayList<>()).add(ip);
        return this;
    }

    public DohStandIn txt(String name, String text) {
        txtRecords.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new CopyOnWriteArrayList<>()).add(text);
        return this;
    }

    /** A tb1 record for name carrying json: "tb1:" + base64url(iv | AES-CTR(json) | raw ECDSA signature). */
    public static String tb1(String name, String json) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(AES_KEY), "AES"),
                    new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write(("tb1\0" + name.toLowerCase(Locale.ROOT) + "\0").getBytes(StandardCharsets.US_ASCII));
            signed.write(iv);
            signed.write(ct);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY))));
            signer.update(signed.toByteArray());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(ct);
            out.write(rawSignature(signer.sign()));
            return "tb1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** DER SEQUENCE { INTEGER r, INTEGER s } to r | s, 32 bytes each. */
    private static byte[] rawSignature(byte[] der) {
        byte[] raw = new byte[64];
        int pos = 2;
        for (int i = 0; i < 2; i++) {
            int len = der[pos + 1];
            byte[] value = new BigInteger(1, java.util.Arrays.copyOfRange(der, pos + 2, pos + 2 + len)).toByteArray();
            int skip = value.length > 32 ? value.length - 32 : 0;
            System.arraycopy(value, skip, raw, i * 32 + 32 - (value.length - skip), value.length - skip);
            pos += 2 + len;
        }
        return raw;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] response;
        try {
            response = answer(Base64.getUrlDecoder().decode(query.substring(query.indexOf("dns=") + 4)));
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private byte[] answer(byte[] q) {
        int pos = 12;
        StringBuilder name = new StringBuilder();
        while (q[pos] != 0) {
            int len = q[pos];
            if (name.length() > 0) name.append('.');
            name.append(new String(q, pos + 1, len, StandardCharsets.US_ASCII));
            pos += len + 1;
        }
        int questionEnd = pos + 5;
        int type = ((q[pos + 1] & 0xFF) << 8) | (q[pos + 2] & 0xFF);
        String qname = name.toString().toLowerCase(Locale.ROOT);
        queries.add(qname);
        boolean known = aRecords.containsKey(qname) || txtRecords.containsKey(qname);
        List<byte[]> rdatas = new ArrayList<>();
        for (String value : (type == 1 ? aRecords : txtRecords).getOrDefault(qname, new ArrayList<>())) {
            rdatas.add(type == 1 ? addressBytes(value) : txtBytes(value));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);
        out.write(0x81);
        out.write(known ? 0x80 : 0x83);
        out.write(new byte[]{0, 1, 0, (byte) rdatas.size(), 0, 0, 0, 0}, 0, 8);
        out.write(q, 12, questionEnd - 12);
        for (byte[] rdata : rdatas) {
            out.write(new byte[]{(byte) 0xC0, 12, 0, (byte) type, 0, 1, 0, 0, 0x02, 0x58,
                    (byte) (rdata.length >> 8), (byte) rdata.length}, 0, 12);
            out.write(rdata, 0, rdata.length);
        }
        return out.toByteArray();
    }

    private static byte[] addressBytes(String ip) {
        String[] parts = ip.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) bytes[i] = (byte) Integer.parseInt(parts[i]);
        return bytes;
    }

    private static byte[] txtBytes(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i += 255) {
            int len = Math.min(255, bytes.length - i);
            out.write(len);
            out.write(bytes, i, len);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
