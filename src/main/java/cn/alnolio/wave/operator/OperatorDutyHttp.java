/*
 * Sends one authenticated JSON request to the operator API and returns the data object of the
 * reply. A body makes it a POST; without one it is a GET. A status of 401, 403 or 409, whether as
 * the HTTP status or as the body's code field, raises EndDuty. Any other failure raises
 * IOException.
 */
package cn.alnolio.wave.operator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class OperatorDutyHttp {
  public static final class EndDuty extends Exception {}
  private OperatorDutyHttp() {}

  public static JSONObject request(OperatorDutyConfig config, String path, JSONObject body)
      throws Exception {
    URL url = new URL(config.baseUrl + "/admin/api/operator" + path);
    HttpURLConnection http = (HttpURLConnection) url.openConnection();
    http.setConnectTimeout(5000);
    http.setReadTimeout(5000);
    // With redirects off, a 3xx reply is treated as a non-2xx status and fails as REQUEST_FAILED.
    http.setInstanceFollowRedirects(false);
    http.setRequestMethod(body == null ? "GET" : "POST");
    http.setRequestProperty("Authorization", "Bearer " + config.token);
    http.setRequestProperty("Accept", "application/json");
    try {
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Sends the exact byte count as Content-Length instead of buffering or chunking the body.
        http.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = http.getOutputStream()) {
          out.write(data);
        }
      }
      int status = http.getResponseCode();
      if (status == 401 || status == 403 || status == 409) throw new EndDuty();
      if (status < 200 || status >= 300) throw new IOException("REQUEST_FAILED");
      JSONObject root;
      try (InputStream in = http.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buf = new byte[4096];
        int read;
        while ((read = in.read(buf)) != -1) {
          // Stops once the body would pass 1048576 bytes (1 MiB), before the extra chunk is
          // written.
          if (out.size() + read > 1048576) throw new IOException("RESPONSE_TOO_LARGE");
          out.write(buf, 0, read);
        }
        root = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
      }
      int code = root.optInt("code", -1);
      if (code == 401 || code == 403 || code == 409) throw new EndDuty();
      if (code != 200) throw new IOException("REQUEST_FAILED");
      JSONObject data = root.optJSONObject("data");
      // A missing or non-object data field yields an empty object, never null.
      return data == null ? new JSONObject() : data;
    } finally {
      http.disconnect();
    }
  }
}
