/*
 * Holds static checks on URLs and user-agent strings for one streaming site's web pages. secure()
 * is the shared gate every check goes through: https only, no user info, port absent or 443, and a
 * host equal to the site domain or one of its subdomains. resumePage and mediaOrigin narrow this
 * further to the bare or www host.
 */
package com.minotor.embertv;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NetflixPolicy {
  private NetflixPolicy() {}

  private static URI secure(String value) {
    try {
      // Null or overlong input is rejected before parsing, and any parse error also yields null.
      if (value == null || value.length() > 16384) return null;
      URI uri = new URI(value); String host = uri.getHost();
      if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
          || uri.getPort() != -1 && uri.getPort() != 443) return null;
      host = host.toLowerCase(Locale.ROOT);
      // The leading dot in the suffix test rejects hosts that only end in the same letters, such
      // as a longer name glued on without a dot.
      return host.equals("netflix.com") || host.endsWith(".netflix.com") ? uri : null;
    } catch (Exception invalid) { return null; }
  }

  static boolean page(String value) { return secure(value) != null; }

  static String resumePage(String value) {
    URI uri = secure(value); if (uri == null) return null;
    String host = uri.getHost().toLowerCase(Locale.ROOT); String path = uri.getRawPath();
    // Accepts only listed paths, with an optional locale prefix such as "/xx-yy/watch/123". The
    // result is rebuilt from the host and the path alone, so any query or fragment is dropped.
    if (!(host.equals("www.netflix.com") || host.equals("netflix.com")) || path == null
        || !path.matches("/(?:[a-z]{2}(?:-[a-z]{2})?/)?(?:browse(?:/(?:genre/[0-9]{1,20}|my-list|originals|recently-added|popular))?|watch/[0-9]{1,20}|title/[0-9]{1,20}|search)/?")) return null;
    return "https://" + host + path;
  }

  static String desktopAgent(String userAgent) {
    // Null gives "". A string over 2048 characters, or one without the browser version token, is
    // returned unchanged. Otherwise only the version is kept inside a fixed desktop Linux string.
    if (userAgent == null) return ""; if (userAgent.length() > 2048) return userAgent;
    Matcher version = Pattern.compile("(?:^| )Chrome/([0-9]+(?:\\.[0-9]+){0,3})(?: |$)").matcher(userAgent);
    return !version.find() ? userAgent : "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome/" + version.group(1) + " Safari/537.36";
  }

  static boolean mediaOrigin(String currentUrl, String requestingOrigin) {
    URI current = secure(currentUrl); URI requester = secure(requestingOrigin);
    // Grants only to a page at the root of the bare or www host with no query or fragment, and
    // only when the requester has exactly the same host.
    if (current == null || requester == null || current.getRawQuery() != null
        || current.getRawFragment() != null) return false;
    String path = current.getRawPath(); if (path != null && !path.isEmpty() && !path.equals("/")) return false;
    String host = current.getHost().toLowerCase(Locale.ROOT);
    return (host.equals("www.netflix.com") || host.equals("netflix.com")) && host.equals(requester.getHost().toLowerCase(Locale.ROOT));
  }
}
