package com.minotor.embertv;

import java.net.URI;
import java.util.Locale;

final class HuluPolicy {
    private HuluPolicy() {}

    private static URI secure(String value) {
        if (value == null || value.length() > 16_384) return null;
        try {
            URI uri = new URI(value);
            // A port of -1 means none was written; :443 is also accepted.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (!host.equals("hulu.com") && !host.equals("www.hulu.com")
                    && !host.equals("auth.hulu.com") && !host.equals("help.hulu.com")
                    && !host.equals("my.disney.com")
                    && !host.equals("login.disney.com")) return null;
            return uri;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Hulu and Disney own the normal web, authentication, and recovery surface. */
    static boolean page(String value) {
        return secure(value) != null;
    }

    /** Only catalogue/playback routes are safe to reopen on the next activation. */
    static String resumePage(String value) {
        URI uri = secure(value);
        if (uri == null) return null;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        if ((!host.equals("www.hulu.com") && !host.equals("hulu.com")) || path == null) return null;
        // Watch IDs must have UUID form, 8-4-4-4-12 hex digits. For example,
        // /watch/0a1b2c3d-0000-1111-2222-334455667788 matches, while /watch/123 and /hub/TV fail,
        // because hub names are lowercase.
        boolean safe = path.matches("/|/(?:hub/[a-z0-9-]{1,80}|"
                + "watch/[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}|"
                + "(?:movie|series)/[A-Za-z0-9-]{1,220}|search)/?");
        // Only host and raw path are kept, so any query, fragment or :443 is dropped from the
        // stored URL.
        return safe ? "https://" + host + path : null;
    }

    static String desktopAgent(String systemAgent) {
        return NetflixPolicy.desktopAgent(systemAgent);
    }

    static boolean mediaOrigin(String currentUrl, String mediaUrl) {
        return contentOrigin(currentUrl, mediaUrl);
    }

    /**
     * Geolocation uses the same rule as media, so a location request is judged only against a bare
     * Hulu origin page.
     */
    static boolean locationOrigin(String currentUrl, String requestingUrl) {
        return contentOrigin(currentUrl, requestingUrl);
    }

    /**
     * The current URL must be a bare Hulu origin (no path beyond "/", no query or
     * fragment) on the same host as the requesting URL.
     */
    private static boolean contentOrigin(String currentUrl, String requestingUrl) {
        URI current = secure(currentUrl);
        URI requesting = secure(requestingUrl);
        if (current == null || requesting == null || current.getRawQuery() != null
                || current.getRawFragment() != null) return false;
        String path = current.getRawPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) return false;
        String host = current.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("www.hulu.com") || host.equals("hulu.com"))
                && host.equals(requesting.getHost().toLowerCase(Locale.ROOT));
    }
}
