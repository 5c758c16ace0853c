/*
 * Makes the widget's one summary request. The URL is built from the stored base URL and the token
 * is sent as a bearer header. The response body is read under a size cap, and the HTTP status and
 * the body-level code are folded into one Result code. Callers use data only when the code is 200,
 * and every auth rejection shows up as 401.
 */
package cn.alnolio.wave.widget;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

// 挂件专用的极简 HTTP 请求(Bearer 鉴权)。
final class WidgetApi {
    private WidgetApi() {}

    public static final class Result {
        final int code;            // HTTP 状态码或业务 code;网络错误为 -1
        final JSONObject data;

        public Result(final int code, final JSONObject data) {
            this.code = code;
            this.data = data;
        }
    }

    // 响应体上限 512KB,超出则抛出 TOO_LARGE。
    private static final int MAX_BYTES = 512 * 1024;

    /**
     * The stream is always closed. The size is checked before each write, so a body of exactly
     * 512KB is accepted and one more byte throws; the IOException goes to the caller.
     */
    public static String read(final java.io.InputStream in) throws java.io.IOException {
        try (in; java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (bos.size() + n > MAX_BYTES) throw new java.io.IOException("TOO_LARGE");
                bos.write(buf, 0, n);
            }
            return bos.toString(java.nio.charset.StandardCharsets.UTF_8.name());
        }
    }

    // 获取摘要。HTTP 401/403 与业务 code 401 都返回 code=401;异常返回 -1。
    // parts 非空时作为 parts 查询参数发送。
    public static Result summary(final WidgetStore.Auth auth, final String parts) {
        HttpURLConnection conn = null;
        try {
            String query = "";
            if (parts != null && !parts.isEmpty()) {
                // parts is URL-encoded, so separators or spaces in it arrive escaped.
                query = "?parts=" + URLEncoder.encode(parts, "UTF-8");
            }
            URL url = new URL(auth.baseUrl + "/api/v1/app-widget/summary" + query);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx comes back as its own code through the non-2xx
            // branch.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Authorization", "Bearer " + auth.token);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code == 401 || code == 403) return new Result(401, null);
            if (code < 200 || code >= 300) return new Result(code, null);
            JSONObject root = new JSONObject(read(conn.getInputStream()));
            // A body without a numeric code yields -1, the same code as a network or parse
            // failure.
            int biz = root.optInt("code", -1);
            if (biz == 401) return new Result(401, null);
            if (biz != 200) return new Result(biz, null);
            // Success can still carry null data when the body has no "data" object.
            return new Result(200, root.optJSONObject("data"));
        } catch (Exception e) {
            return new Result(-1, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
