/*
 * Makes one narrowly checked HTTPS request for profile photo data. The origin, path, method and
 * token are checked before connecting, and the response is checked for status, content type, size,
 * total time and JPEG end markers. The default connector opens a platform connection, and for
 * three listed local hosts it trusts only a certificate bundled as an asset. The Guard is checked
 * before connecting, after the response code, on every chunk read and after reading, so the caller
 * can drop a request whose result is no longer wanted. Every failure is thrown as an exception.
 */
package com.minotor.embertv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class TvPhotoHttp {
    /**
     * The request continues only while current() returns true.
     */
    interface Guard { boolean current(); }
    /**
     * Lets the second constructor take a different way of opening connections.
     */
    interface Connector { HttpsURLConnection open(URL url) throws Exception; }
    /**
     * 200 KiB, which is 204800 bytes.
     */
    static final int MAX_JPEG = 200 * 1024;
    private final Connector connector;

    TvPhotoHttp(Context c) {
        this(u -> {
            HttpsURLConnection h = (HttpsURLConnection) u.openConnection();
            String host = u.getHost();
            // For these hosts only, the connection trusts just the bundled certificate, loaded
            // again for every connection; other hosts use the platform's default trust.
            if (host.equals("192.168.1.20") || host.equals("127.0.0.1") || host.equals("localhost")) {
                try {
                    Certificate cert;
                    try (InputStream in = c.getAssets().open("server-cert.pem")) {
                        cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
                    }
                    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null creates an empty key store, which must happen before an
                    // entry can be added.
                    store.load(null, null);
                    store.setCertificateEntry("tuvision-server", cert);
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(store);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, factory.getTrustManagers(), null);
                    h.setSSLSocketFactory(context.getSocketFactory());
                } catch (Exception error) {
                    // Closes the connection before rethrowing, so a failed setup does not leave it
                    // open.
                    h.disconnect();
                    throw error;
                }
            }
            return h;
        });
    }

    TvPhotoHttp(Connector c) { connector = c; }

    byte[] request(String origin, String path, String method, String token, Guard g) throws Exception {
        URI uri = new URI(origin);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (!uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/")) || uri.getPort() == 0
                || uri.getPort() < -1 || uri.getPort() > 65535)
            throw new Exception("Invalid photo origin");

        boolean own = "/api/profile/photo".equals(path);
        boolean pick = path != null && path.matches("/api/profile/photos/[a-f0-9]{32}");
        // Because && binds tighter than ||, the allowed requests are GET or DELETE on the caller's
        // own photo and GET on a photo named by 32 lowercase hex digits. The token must be exactly
        // 43 characters of letters, digits, "_" or "-".
        if (!(own && (method.equals("GET") || method.equals("DELETE")) || pick && method.equals("GET"))
                || token == null || !token.matches("[A-Za-z0-9_-]{43}") || !g.current())
            throw new Exception("Invalid photo request");

        // Removes one trailing slash so joining the path does not give "//".
        String base = origin.endsWith("/")
                ? origin.substring(0, origin.length() - 1)
                : origin;
        HttpsURLConnection c = connector.open(new URL(base + path));
        try {
            // With redirects off, a redirect arrives as its 3xx code and is rejected by the 200
            // check below.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Accept", pick ? "image/jpeg" : "application/json");
            c.setRequestProperty("X-TuVision-Capabilities", "admin-accounts");
            // getResponseCode() sends the request and waits for the status line.
            if (!g.current() || c.getResponseCode() != 200) throw new Exception("Photo unavailable");

            String type = c.getContentType();
            // Only the media type before any ";" is compared, in lower case, so "Image/JPEG; q=1"
            // is accepted.
            if (type == null || !type.toLowerCase(Locale.ROOT).split(";", 2)[0].trim()
                    .equals(pick ? "image/jpeg" : "application/json"))
                throw new Exception("Invalid photo response");
            // JSON replies are limited to 16 KiB.
            int limit = pick ? MAX_JPEG : 16 * 1024;
            String length = c.getHeaderField("Content-Length");
            // A declared length is checked early; a non-numeric value throws
            // NumberFormatException. When the header is absent, the read loop still enforces the
            // limit.
            if (length != null && (Long.parseLong(length) < 0
                    || Long.parseLong(length) > limit)) throw new Exception("Photo too large");

            // A 15-second limit for the whole body, checked between reads; each single read is
            // also bounded by the 5-second read timeout.
            long deadline = System.nanoTime() + 15_000_000_000L;
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    // The check runs before writing, so the buffer never grows past the limit, and
                    // a body of exactly the limit is accepted.
                    if (!g.current() || System.nanoTime() > deadline || out.size() + n > limit)
                        throw new Exception("Photo request stopped");
                    out.write(b, 0, n);
                }
                if (!g.current()) throw new Exception("Photo request stopped");
                byte[] body = out.toByteArray();
                // Photo bodies must begin with the JPEG start-of-image marker FF D8 and end with
                // the end-of-image marker FF D9; bodies under 4 bytes are rejected. JSON bodies
                // are returned without parsing.
                if (pick && (body.length < 4 || (body[0] & 255) != 255 || (body[1] & 255) != 216
                        || (body[body.length - 2] & 255) != 255 || (body[body.length - 1] & 255) != 217))
                    throw new Exception("Invalid JPEG");
                return body;
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            c.disconnect();
        }
    }
}
