// Stand-in for a tunnel route: a small HTTP proxy on 127.0.0.1. It answers "OPTIONS *" (the route check) and
// tunnels "CONNECT host:port" to that address; other requests get 501.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProxyStandIn implements AutoCloseable {
    private final ServerSocket server;
    /** First line of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Listens on port (0: any free port). */
    public ProxyStandIn(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "proxy-standin").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "proxy-standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String route() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String head = readHead(in);
            String first = head.split("\r\n", 2)[0];
            requests.add(first);
            String[] parts = first.split(" ");
            if (parts[0].equals("OPTIONS")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (parts[0].equals("CONNECT") && parts.length > 1) {
                int colon = parts[1].lastIndexOf(':');
                try (Socket upstream = new Socket(parts[1].substring(0, colon), Integer.parseInt(parts[1].substring(colon + 1)))) {
                    out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread up = new Thread(() -> pipe(in, upstreamOut(upstream)));
                    up.start();
                    pipe(upstream.getInputStream(), out);
                    up.join();
                } catch (IOException e) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
            } else {
                out.write("HTTP/1.1 501 Not Implemented\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static OutputStream upstreamOut(Socket upstream) {
        try {
            return upstream.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pipe(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int b; (b = in.read()) >= 0; ) {
            head.append((char) b);
            if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) break;
        }
        return head.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
