/*
 * Validates and holds the connection settings for operator-duty requests, plus static helpers that
 * sanitise incoming text. The constructor throws IllegalArgumentException with a short code
 * instead of storing a bad URL, token or session id, and clamps a negative cursor to 0.
 */
package cn.alnolio.wave.operator;

import java.net.URI;
import java.net.URISyntaxException;

public final class OperatorDutyConfig {
  public final String baseUrl;
  public final String token;
  public final String sessionId;
  public final long cursor;
  public OperatorDutyConfig(String url, String token, String sid, long cursor, boolean dev) {
    baseUrl = trustedBaseUrl(url, dev);
    if (token == null || token.isEmpty() || token.length() > 8192
        || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0)
      throw new IllegalArgumentException("INVALID_CREDENTIALS");
    if (sid == null || !sid.matches("[A-Za-z0-9_-]{1,128}"))
      throw new IllegalArgumentException("INVALID_SESSION");
    this.token = token;
    this.sessionId = sid;
    this.cursor = Math.max(0, cursor);
  }

  /**
   * Returns 0 for anything but a positive decimal of at most 16 digits with no leading zero, or
   * for a value above 2^53 − 1; for example "42" gives 42, and "9007199254740992" gives 0.
   */
  public static long conversationId(String text) {
    if (text == null || !text.matches("[1-9][0-9]{0,15}")) return 0;
    try {
      long id = Long.parseLong(text);
      return id <= 9007199254740991L ? id : 0;
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Strips control and format characters, then trims. Counting by code points keeps surrogate
   * pairs whole, so a 20-code-point name becomes its first 16 plus an ellipsis.
   */
  public static String notificationName(String value) {
    if (value == null) return "";
    String clean = value.replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
    if (clean.codePointCount(0, clean.length()) <= 16) return clean;
    return clean.substring(0, clean.offsetByCodePoints(0, 16)) + "\u2026";
  }

  /**
   * Allows only https to the fixed host on the default port, or, when dev is true, http or https
   * to a loopback host. User info, a query, a fragment and any path other than "/" are rejected.
   * One trailing slash is dropped so that request paths can be appended.
   */
  public static String trustedBaseUrl(String value, boolean dev) {
    try {
      URI uri = new URI(value == null ? "" : value);
      String host = uri.getHost();
      boolean normal = "https".equals(uri.getScheme()) && "api.bluepost.example".equals(host)
          && (uri.getPort() == -1 || uri.getPort() == 443);
      boolean localhost = dev && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
          && ("localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host));
      if (!(normal || localhost) || uri.getUserInfo() != null || uri.getQuery() != null
          || uri.getFragment() != null
          || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath())))
        throw new IllegalArgumentException("UNTRUSTED_API");
      return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    } catch (URISyntaxException | NullPointerException ignored) {
      throw new IllegalArgumentException("UNTRUSTED_API");
    }
  }
}
