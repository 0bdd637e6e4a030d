/*
 * Checks that a URL is HTTPS on one of four fixed Disney hosts, and derives resumable Disney+
 * pages and media-origin decisions from it. The private secure parser is the gate for every public
 * check. It refuses null, anything over 16,384 characters, unparsable text, non-https schemes,
 * user info and ports other than 443. resumePage narrows the result to the two disneyplus.com
 * hosts and a set of allowed path shapes. mediaOrigin needs the current page to be a bare origin
 * on the same disneyplus.com host as the media URL.
 */
package com.minotor.embertv;

import java.net.URI;
import java.util.Locale;

final class DisneyPlusPolicy {
    private DisneyPlusPolicy() {}

    private static URI secure(String value) {
        if (value == null || value.length() > 16_384) return null;
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (!host.equals("disneyplus.com") && !host.equals("www.disneyplus.com")
                    && !host.equals("my.disney.com") && !host.equals("login.disney.com")) {
                return null;
            }
            return uri;
        } catch (Exception ex) {
            return null;
        }
    }

    static boolean page(String value) {
        return secure(value) != null;
    }

    static String resumePage(String value) {
        URI uri = secure(value);
        if (uri == null) return null;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        if ((!host.equals("www.disneyplus.com") && !host.equals("disneyplus.com")) || path == null) {
            return null;
        }
        // For example, /en-us/movies/some-title/abc123 and /search/ match, while
        // /movies/some-title fails because movies and series need two segments.
        boolean safe = path.matches("/|/(?:[a-z]{2}(?:-[a-z]{2})?/)?(?:home|browse|search|"
                + "(?:play|watch|video|entity|browse)/(?:entity-)?[A-Za-z0-9-]{1,100}|"
                + "(?:movies|series)/[A-Za-z0-9-]{1,120}/[A-Za-z0-9-]{1,100})/?");
        return safe ? "https://" + host + path : null;
    }

    static String desktopAgent(String systemAgent) {
        return NetflixPolicy.desktopAgent(systemAgent);
    }

    static boolean mediaOrigin(String currentUrl, String mediaUrl) {
        URI current = secure(currentUrl);
        URI media = secure(mediaUrl);
        if (current == null || media == null || current.getRawQuery() != null
                || current.getRawFragment() != null) return false;
        String currentPath = current.getRawPath();
        // Only an empty path or "/" counts as a bare origin.
        if (currentPath != null && !currentPath.isEmpty() && !currentPath.equals("/")) return false;
        String host = current.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("www.disneyplus.com") || host.equals("disneyplus.com"))
                && host.equals(media.getHost().toLowerCase(Locale.ROOT));
    }
}
