/*
 * Decides how server certificates are checked for every TLS connection the shared client makes.
 * apply installs one trust manager that calls checkPinned on each handshake. A host that passes
 * through gets the platform's normal chain check. When pinning is on, the app's own known hosts
 * are accepted only if the hash of the leaf certificate's public key is listed in tls_pins.
 * Pinning follows HostMatcher.isEnabled unless setPinMode has forced it. Both setting lists are
 * reread on every check, so a changed system property applies from the next handshake.
 */
package p.a.y.e.a.s.e.net;

import android.util.Base64;

import com.nortanex.httpclient.apihost.HostMatcher;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import common.net.AppConfig;
import okhttp3.OkHttpClient;

/**
 * TLS 策略：钉扎模式下，应用自家的 host（HostMatcher）只认设置 tls_pins 里的证书公钥；
 * 其它 host（透传）走系统证书校验。tls_bypass_hosts 里的 host 既不钉扎也不走 DoH。
 */
public final class TlsPolicy {
    /**
     * Null until setPinMode is called; volatile so a forced mode is seen on handshake threads.
     */
    private static volatile Boolean pinMode;

    private TlsPolicy() {
    }

    public static void setPinMode(boolean on) {
        pinMode = on;
    }

    public static boolean isPinningEnabled() {
        Boolean on = pinMode;
        return on != null ? on : HostMatcher.isEnabled();
    }

    public static boolean isBypassHost(String host) {
        // The host is lowercased before the lookup but list entries are not, so entries must be
        // written in lower case; e.g. API.x.example matches api.x.example in the list, never the
        // reverse.
        return host != null && AppConfig.INSTANCE.getList("tls_bypass_hosts").contains(host.toLowerCase(Locale.ROOT));
    }

    public static boolean isPassThroughHost(String host) {
        // Any one condition passes the host through: pinning off, the host on the bypass list, or
        // the host unknown to HostMatcher. So pins apply only to known hosts while pinning is on.
        return !isPinningEnabled() || isBypassHost(host) || !HostMatcher.isKnownHost(host);
    }

    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            PinningTrustManager trustManager = new PinningTrustManager((X509TrustManager) factory.getTrustManagers()[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            // The same trust manager is handed to OkHttp together with the socket factory, so
            // OkHttp works with the manager this context actually uses.
            return builder.sslSocketFactory(context.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException e) {
            // A missing algorithm or provider stops client construction with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    static void checkPinned(String host, X509Certificate[] chain, X509TrustManager system, String authType)
            throws CertificateException {
        // Without a host, no pin rule can be chosen, so the platform check decides.
        if (host == null || isPassThroughHost(host)) {
            system.checkServerTrusted(chain, authType);
            return;
        }
        try {
            // The pin is Base64 of SHA-256 over the leaf's encoded public key, so a reissued
            // certificate with the same key still matches; e.g. the 32-byte digest encodes to 44
            // characters ending in one =.
            byte[] spki = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
            String pin = Base64.encodeToString(spki, Base64.NO_WRAP);
            // An exact string match against the trimmed tls_pins entries.
            if (AppConfig.INSTANCE.getList("tls_pins").contains(pin)) {
                return;
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached when no pin matches, including when tls_pins is empty.
        throw new CertificateException("pin mismatch for " + host);
    }

    /**
     * Sends each server check to checkPinned with the peer host of the handshake; client checks
     * and accepted issuers go straight to the platform manager.
     */
    private static final class PinningTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager system;

        PinningTrustManager(X509TrustManager system) {
            this.system = system;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // During a handshake, the host comes from the handshake session. A non-SSL socket or a
            // missing session gives null, and that falls back to the platform check.
            SSLSession session = socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null;
            checkPinned(session == null ? null : session.getPeerHost(), chain, system, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkPinned(engine == null ? null : engine.getPeerHost(), chain, system, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This form carries no connection, so it can only use the platform check.
            checkPinned(null, chain, system, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return system.getAcceptedIssuers();
        }
    }
}
