// Stand-in for the app's API server, on 127.0.0.1 only, over HTTPS (a self-signed certificate for
// *.michat.example, whose key pin is the settings' tls_pins) or plain HTTP. It answers the small config
// request that proves a base alive, with configStatus (200 unless a test sets a gateway error), and the wallet's
// recharge calls, a billing service, so nothing is ever paid: a recharge creates an order from what it is sent and
// answers with a pay page URL (wxpay) or pay info (alipay); the order status of its own orders is always unpaid,
// and an unknown order is an error.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStandIn implements AutoCloseable {
    private static final String KEYSTORE = "MIIEKgIBAzCCA9QGCSqGSIb3DQEHAaCCA8UEggPBMIIDvTCCASQGCSqGSIb3DQEHAaCCARUEggERMIIBDTCCAQkGCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRdlseXCHV8+zBZzt7cuNZ/Cq4iDAICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEEllxOr/fbx3G/Fjis6NviMEUDitOovjKlCwyuvE1eVuZg69zYb5yIH00aqbBvXuDbI0zy6euVBPV8JjOQN0UHvglobc7H9/H7oIasXCNy5v1FbSNMyfpr+lJHvNfdidJoI3MTowFQYJKoZIhvcNAQkUMQgeBgBhAHAAaTAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3NDA1MzUxNTQ3MIICkQYJKoZIhvcNAQcGoIICgjCCAn4CAQAwggJ3BgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFOvHT9PcpB9qjioUPQC0ZSu2iwSBAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQ7mSPcDWbwY64bJo/7QE3XICCAgBLYmraboZaSYGyD8oVzgp2qGbvgkTrmbCXTGmaUKaXxvwNv4qrSWh5Mt718oigtSZBSkH1QbQAUp1IABYF/Z87JldymkfwM2wntXH9SXJ8kwnvAhc7plXsac4R32sy0rRw53aEM67+DUthDGhaveWMM98KgDC1ihppJaq8wittzVWO8iGvTqJo0T6yHapnPet8FRhdgaJbTfYrfZ1ANKA+tKD98pkbf7Uc113g+M23txXzSycfO76mvjRm3kBV6AVyBaXDz6PNTLcqN8//aKpWUXi+a8/CGXrc4fPc9281ZEb2VkBcG6RNagwdMLZEFjXE/n+Ots3/Zu51kFNhIhbaXM8D7k9FMB08KTF2RnZ6LmhPxKpRg74B0WL+T4BRDFZgI4Es7NMpVw41mpOKeHoQ0U9MNcAujPsbWFyu0fU1bu1xyfKdfzKS0I3XBM4sXUruPP8ZwsQXHhgYJPOBQkfFflKfwgpPTMO3LQDFgvsTai84+MYdaagYUKK111vpRuvy3gTAgoAHPix/98jJAuktGh8v1JbQ648HgUaNNji3pWtEYIcMIj1CuSArhKbSkURZ+oYkGUg8t8A2oLheCrNBPqAcji73jaOtGEJk3qzzFKIeMR2wz5F9edqJ3Qm7WL7UCcsWQOGaJHvRmIvc9T+NvoEXzOFuIvAl87zeBHudUDBNMDEwDQYJYIZIAWUDBAIBBQAEIF+Yq4YEGfGAjU/fPwvQMidoreoC0RIHxNdCsQfyOnpGBBTGoLF/YEiMwuJHCiWUBmsaOihRXwICJxA=";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpServer server;
    private final boolean tls;
    public volatile int configStatus = 200;
    /** "METHOD path" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Orders created: order number to the page's trade number. */
    public final Map<String, String> orders = new ConcurrentHashMap<>();

    public ApiStandIn(boolean tls, String configPath) throws Exception {
        this.tls = tls;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (tls) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            if (path.equals(configPath)) {
                respond(exchange, configStatus, "{\"ok\":" + (configStatus < 400) + "}");
            } else if (path.equals("/mytio/wallet/recharge/appshop")) {
                respond(exchange, 200, recharge(form(exchange)));
            } else if (path.equals("/mytio/wallet/recharge/orderstatus")) {
                String orderId = form(exchange).get("orderId");
                respond(exchange, 200, orders.containsKey(orderId)
                        ? "{\"ok\":true,\"data\":\"订单 " + orderId + " 未支付\"}"
                        : "{\"ok\":false,\"msg\":\"订单不存在\"}");
            } else {
                respond(exchange, 404, "{\"ok\":false,\"msg\":\"not found\"}");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private String recharge(Map<String, String> form) {
        String money = form.getOrDefault("money", "");
        if (!money.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(money) <= 0) {
            return "{\"ok\":false,\"msg\":\"充值金额不正确\"}";
        }
        String orderNo = "R" + (orders.size() + 1000);
        orders.put(orderNo, form.getOrDefault("tradeNo", ""));
        if ("1".equals(form.get("type"))) {
            return "{\"ok\":true,\"data\":{\"orderNo\":\"" + orderNo + "\",\"orderType\":1,\"payChannel\":\"wxpay\","
                    + "\"webPay\":1,\"payInfo\":\"\",\"payUrl\":\"/mytio/config/payWeb?orderNo=" + orderNo + "\"}}";
        }
        return "{\"ok\":true,\"data\":{\"orderNo\":\"" + orderNo + "\",\"orderType\":2,\"payChannel\":\"alipay\","
                + "\"webPay\":0,\"payUrl\":\"\",\"payInfo\":\"out_trade_no=" + orderNo + "&total_amount=" + money + "\"}}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The base URL of this server under host (which the DoH stand-in resolves to 127.0.0.1). */
    public String base(String host) {
        return (tls ? "https://" : "http://") + host + ":" + server.getAddress().getPort();
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
