/*
 * Classifies URL strings. address() accepts only plain https URLs and returns null for everything
 * else. page(), youtube() and blocked() build on it, matching the lowercased host with domain().
 */
package com.minotor.embertv;

import java.net.URI;
import java.util.Locale;

/** Small, dependency-free URL predicates. */
final class YouTubePolicy {
  private YouTubePolicy() {}

  static boolean domain(String host, String domain) {
    // The dot prefix means m.youtube.com matches youtube.com but notyoutube.com does not; the host
    // must already be lowercase.
    return host.equals(domain) || host.endsWith("." + domain);
  }

  static URI address(String value) {
    try {
      URI uri = new URI(value);
      // A port of -1 means none was given; an explicit 443 is accepted, while a URL such as one
      // using port 8443 is rejected.
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || uri.getHost() == null
          || uri.getRawUserInfo() != null
          || uri.getPort() != -1 && uri.getPort() != 443) {
        return null;
      }
      return uri;
    } catch (Exception ignored) {
      return null;
    }
  }

  static boolean page(String address) {
    URI uri = address(address);
    if (uri == null) {
      return false;
    }
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    return domain(host, "youtube.com")
        || host.equals("youtu.be")
        || host.equals("accounts.google.com")
        || host.equals("consent.google.com");
  }

  static boolean youtube(String address) {
    URI uri = address(address);
    return uri != null && domain(uri.getHost().toLowerCase(Locale.ROOT), "youtube.com");
  }

  static boolean blocked(String address, boolean enabled) {
    if (!enabled) {
      return false;
    }
    URI uri = address(address);
    if (uri == null) {
      return false;
    }
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    String path = uri.getPath() == null ? "" : uri.getPath();
    // && binds tighter than ||, so the path test applies only to youtube.com hosts, while the
    // three ad-network domains are blocked for any path.
    return domain(host, "doubleclick.net")
        || domain(host, "googlesyndication.com")
        || domain(host, "googleadservices.com")
        || domain(host, "youtube.com")
            && (path.startsWith("/pagead/") || path.startsWith("/api/stats/ads"));
  }
}
