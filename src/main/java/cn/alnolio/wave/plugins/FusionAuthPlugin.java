/*
 * Forwards fusion-authentication start, stop and verification requests to an engine built by
 * reflection, and turns the engine's token, finish and error callbacks into "fusionAuth" events
 * with a type field. The engine is looked up once per plugin instance and the result is cached,
 * including a failed lookup. start validates its arguments and resolves at once with a code string
 * instead of rejecting; the outcome arrives later as events. requestToken is a blocking HTTP GET
 * that pulls a token from a JSON reply shaped as code 200 with data.token.
 */
package cn.alnolio.wave.plugins;

import androidx.appcompat.app.AppCompatActivity;

import cn.alnolio.wave.fusionauth.FusionAuthEngine;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Capacitor 插件：融合认证。
 *
 * 引擎实现为 cn.alnolio.wave.fusionauth.AliyunFusionAuthEngine。本插件只负责：
 *   1. 把 start/stop/verified 三个动作转给引擎（reflection 方式）；
 *   2. 把引擎的 token/finish/error 转成 JS 事件。
 *
 * 拉取 token 的回调通过原生 HTTP 请求调用方传入的 tokenUrl。
 */
@CapacitorPlugin(name = "FusionAuth")
public class FusionAuthPlugin extends Plugin {

    private static final String ENGINE_CLASS = "cn.alnolio.wave.fusionauth.AliyunFusionAuthEngine";
    private static final String EVENT = "fusionAuth";

    /**
     * Null when the class can't be loaded or built; engineLooked stays true afterwards, so the
     * lookup is never retried.
     */
    private FusionAuthEngine engine;
    private boolean engineLooked;

    /**
    校验 token_url：路径必须是 /api/v1/auth/fusion/token，仅允许 https://任意 host 或 http://localhost/127.0.0.1。
    */
    public static boolean allowedTokenUrl(String url) {
        if (url == null) return false;
        String expectedPath = "/api/v1/auth/fusion/token";
        // Only the path ending and a prefix are checked: an https URL to any host passes if it
        // ends with the path, while an http URL passes only when it begins with localhost or
        // 127.0.0.1.
        if (!url.endsWith(expectedPath)) return false;
        if (url.startsWith("https://")) return true;
        if (url.startsWith("http://localhost") || url.startsWith("http://127.0.0.1")) return true;
        return false;
    }

    /**
     * synchronized so that concurrent first calls build the engine only once.
     */
    private synchronized FusionAuthEngine engine() {
        if (!engineLooked) {
            engineLooked = true;
            try {
                Class<?> clazz = Class.forName(ENGINE_CLASS);
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                engine = (FusionAuthEngine) ctor.newInstance();
            } catch (Throwable t) {
                engine = null;
            }
        }
        return engine;
    }

    @PluginMethod
    public void start(PluginCall call) {
        FusionAuthEngine eng = engine();
        if (eng == null) {
            // Results are codes rather than rejections, so JS reads result.code: NO_SDK, BAD_ARGS,
            // NO_ACTIVITY or STARTED.
            resolveCode(call, "NO_SDK");
            return;
        }
        String scene = call.getString("scene");
        String schemeCode = call.getString("schemeCode");
        String tokenUrl = call.getString("tokenUrl");
        // A scene or schemeCode made only of whitespace counts as blank; both values are trimmed
        // before being passed to the engine.
        if (isBlank(scene) || isBlank(schemeCode) || !allowedTokenUrl(tokenUrl)) {
            resolveCode(call, "BAD_ARGS");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            resolveCode(call, "NO_ACTIVITY");
            return;
        }
        HashMap<String, String> privacy = new HashMap<>();
        // Only keys the caller supplied are copied; absent keys are left out of the map, not
        // stored as null.
        for (String k : new String[]{"privacyOneName", "privacyOneUrl", "privacyTwoName", "privacyTwoUrl"}) {
            String v = call.getString(k);
            if (v != null) privacy.put(k, v);
        }
        // The token supplier calls requestToken each time it runs. Each call blocks for up to 5 s to
        // connect plus 8 s per read.
        eng.start(activity, schemeCode.trim(), scene.trim(), privacy, new SourceAdapter(tokenUrl, 0), new FusionAuthEngine.Events() {
            @Override public void token(String token, String node) {
                JSObject out = new JSObject();
                out.put("type", "token");
                // Null strings become "" so listeners always receive string fields; node is left
                // out when it is null.
                out.put("token", token == null ? "" : token);
                if (node != null) out.put("node", node);
                notifyListeners(EVENT, out);
            }
            @Override public void finish(String code) {
                JSObject out = new JSObject();
                out.put("type", "finish");
                out.put("code", code == null ? "" : code);
                notifyListeners(EVENT, out);
            }
            @Override public void error(String code, String detail) {
                JSObject out = new JSObject();
                out.put("type", "error");
                out.put("code", code == null ? "" : code);
                out.put("detail", detail == null ? "" : detail);
                notifyListeners(EVENT, out);
            }
        });
        // STARTED is sent once eng.start has returned.
        resolveCode(call, "STARTED");
    }

    @PluginMethod
    public void stop(PluginCall call) {
        FusionAuthEngine eng = engine();
        if (eng != null) {
            // Engine errors are swallowed, and the call always resolves, even when there is no
            // engine.
            try { eng.stop(); } catch (Throwable ignored) {}
        }
        call.resolve();
    }

    @PluginMethod
    public void verified(PluginCall call) {
        FusionAuthEngine eng = engine();
        if (eng != null) {
            // A missing ok defaults to false; the null check guards the unboxing.
            Boolean ok = call.getBoolean("ok", Boolean.FALSE);
            try { eng.verified(ok != null && ok); } catch (Throwable ignored) {}
        }
        call.resolve();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void resolveCode(PluginCall call, String code) {
        JSObject out = new JSObject();
        out.put("code", code);
        call.resolve(out);
    }

    /**
     * 同步向服务端拉 token。
     * 失败或解析不通返回 null。
     */
    public static String requestToken(String tokenUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(tokenUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            int sc = conn.getResponseCode();
            // Any HTTP status other than 200 yields null, and so does a JSON code other than 200
            // (optInt gives 0 when the field is absent).
            if (sc != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
            in.close();
            String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(body);
            if (json.optInt("code") != 200) return null;
            JSONObject data = json.optJSONObject("data");
            // optString with a null fallback returns null when token is missing, and an empty
            // token is also turned into null.
            String token = data == null ? null : data.optString("token", null);
            return (token == null || token.isEmpty()) ? null : token;
        } catch (Exception e) {
            return null;
        } finally {
            // disconnect runs on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }
}
