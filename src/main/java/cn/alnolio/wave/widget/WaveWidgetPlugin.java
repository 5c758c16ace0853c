/*
 * Exposes the widget and keep-alive controls to the JavaScript side as a Capacitor plugin named
 * WaveWidget. Calls write auth, counters and flags through WidgetStore, and widget redraws go
 * through WidgetSync on a single io thread. WidgetScheduler and KeepAliveService handle periodic
 * work and the foreground service. noteMessage and refresh share one debounced Runnable on the
 * main Handler, so a burst of calls ends in a single redraw. Widget taps arrive as OPEN intents,
 * either at load or through handleOnNewIntent, and become an "open" event that carries the page
 * path.
 */
package cn.alnolio.wave.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "WaveWidget")
public class WaveWidgetPlugin extends Plugin {

    // 单线程按序执行后台刷新。
    private final ThreadPoolExecutor io =
            new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    {
        // The thread ends after 30 s idle, so a plugin made again for a new activity leaves none
        // behind.
        io.allowCoreThreadTimeOut(true);
    }

    // 刷新防抖:noteMessage/refresh 每次调用都会重置计时,到点后在 io 线程刷新挂件。
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * noteMessage and refresh both remove and repost this same Runnable, so a later call of either
     * replaces the pending one. For example, noteMessage followed by refresh one second later
     * gives a single refresh, 300ms after the second call.
     */
    private final Runnable debouncedRefresh = () -> io.execute(() -> WidgetSync.refresh(getContext()));

    @PluginMethod
    public void clearAuth(PluginCall call) {
        // Stored auth is cleared first, then periodic work and the service are stopped, and only
        // after that are all widgets redrawn from the cleared store.
        WidgetStore.clearAuth(getContext());
        WidgetScheduler.cancel(getContext());
        KeepAliveService.stop(getContext());
        WidgetSync.updateAll(getContext());
        call.resolve();
    }

    // 处理挂件点击带来的 OPEN Intent:取出并移除页面路径,通知 JS 侧打开。
    private void capture(Intent intent) {
        // Only intents with OPEN_ACTION are handled; a null intent or any other launch passes
        // through untouched.
        if (intent == null || !WidgetLinks.OPEN_ACTION.equals(intent.getAction())) return;
        String path = intent.getStringExtra(WidgetLinks.EXTRA_PATH);
        // Removing the extra means a second capture of the same Intent object sends no duplicate
        // open event.
        intent.removeExtra(WidgetLinks.EXTRA_PATH);
        if (path != null && !path.isEmpty()) {
            JSObject r = new JSObject();
            r.put("path", path);
            // The final true asks Capacitor to keep the event until a listener is registered, so a
            // tap that starts the app is not lost before the JS side subscribes.
            notifyListeners("open", r, true);
        }
    }

    /**
     * Maps kind to a provider class; null or any unrecognised value falls back to
     * MessageWidgetProvider.
     */
    private Class<?> provider(String kind) {
        if ("team".equals(kind)) return TeamWidgetProvider.class;
        if ("today".equals(kind)) return TodayWidgetProvider.class;
        if ("wall".equals(kind)) return WallWidgetProvider.class;
        return MessageWidgetProvider.class;
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        capture(intent);
    }

    @Override
    public void handleOnResume() {
        // foreground is a shared static flag, set on load and resume and cleared on stop.
        WidgetStore.foreground = true;
    }

    @Override
    public void handleOnStop() {
        WidgetStore.foreground = false;
    }

    @Override
    public void load() {
        WidgetStore.foreground = true;
        // Handles a widget tap that launched the activity cold, since that intent does not go
        // through handleOnNewIntent.
        capture(getActivity().getIntent());
        // The service starts only when keep-alive is enabled and stored auth exists.
        if (WidgetStore.keepAlive(getContext()) && (WidgetStore.auth(getContext()) != null)) {
            KeepAliveService.start(getContext());
        }
    }

    // 收到新消息:计数 +1,2 秒防抖后刷新挂件。
    @PluginMethod
    public void noteMessage(PluginCall call) {
        WidgetStore.bumpSeen(getContext());
        main.removeCallbacks(debouncedRefresh);
        main.postDelayed(debouncedRefresh, 2000);
        call.resolve();
    }

    @PluginMethod
    public void openAutostart(PluginCall call) {
        JSObject r = new JSObject();
        r.put("opened", BackgroundSettings.openAutostart(getActivity()));
        r.put("brand", BackgroundSettings.brand());
        call.resolve(r);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        JSObject r = new JSObject();
        r.put("opened", BackgroundSettings.openNotificationSettings(getActivity()));
        call.resolve(r);
    }

    @PluginMethod
    public void openShortcutPermission(PluginCall call) {
        JSObject r = new JSObject();
        r.put("opened", BackgroundSettings.openShortcutPermission(getActivity()));
        call.resolve(r);
    }

    @PluginMethod
    public void pin(PluginCall call) {
        JSObject out = new JSObject();
        boolean ok = false;
        // Below API 26, or when the launcher cannot pin, ok stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
            if (mgr.isRequestPinAppWidgetSupported()) {
                // kind defaults to "messages"; see provider for unknown values.
                ComponentName cn = new ComponentName(getContext(), provider(call.getString("kind", "messages")));
                try {
                    // true only means the launcher accepted the request, not that a widget was
                    // placed; any exception reports false.
                    ok = mgr.requestPinAppWidget(cn, null, null);
                } catch (Exception ignored) {
                    ok = false;
                }
            }
        }
        out.put("ok", ok);
        call.resolve(out);
    }

    // JS 侧可上报总数(total ≥ 0 时保存),300ms 防抖后刷新挂件。
    @PluginMethod
    public void refresh(PluginCall call) {
        Integer total = call.getInt("total");
        // A missing or negative total leaves the stored count unchanged, but the refresh is still
        // scheduled.
        if (total != null && total >= 0) WidgetStore.setSeenTotal(getContext(), total);
        main.removeCallbacks(debouncedRefresh);
        main.postDelayed(debouncedRefresh, 300);
        call.resolve();
    }

    // 请求忽略电池优化。
    @PluginMethod
    public void requestIgnoreBattery(PluginCall call) {
        JSObject r = new JSObject();
        r.put("opened", BackgroundSettings.requestIgnoreBattery(getActivity()));
        call.resolve(r);
    }

    // 保存登录凭证(token 非空且 baseUrl 通过 acceptableBaseUrl 校验),成功后在后台刷新挂件。
    @PluginMethod
    public void setAuth(PluginCall call) {
        String baseUrl = call.getString("baseUrl", "");
        String token = call.getString("token", "");
        Long uid = call.getData().optLong("uid", 0L);
        JSObject r = new JSObject();
        // A missing or empty token, or a base URL rejected by acceptableBaseUrl, resolves ok false
        // without touching stored auth.
        if (token != null && !token.isEmpty() && WidgetStore.acceptableBaseUrl(getContext(), baseUrl)) {
            try {
                // A null uid becomes 0. Periodic work and the one-off refresh are set up only
                // after saveAuth returns, and an exception in any of these steps resolves ok
                // false.
                WidgetStore.saveAuth(getContext(), baseUrl, token, uid != null ? uid : 0L);
                WidgetScheduler.ensurePeriodic(getContext());
                io.execute(() -> WidgetSync.refresh(getContext()));
                // 开启保活时启动前台服务。
                if (WidgetStore.keepAlive(getContext())) KeepAliveService.start(getContext());
                r.put("ok", true);
            } catch (Exception ignored) {
                r.put("ok", false);
            }
        } else {
            r.put("ok", false);
        }
        call.resolve(r);
    }

    // 记录 JS 侧 JPush 是否就绪。
    @PluginMethod
    public void setJpushReady(PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null value into false.
        WidgetStore.setJpushReady(getContext(), Boolean.TRUE.equals(call.getBoolean("ready", false)));
        call.resolve();
    }

    // 开关常驻前台服务(保活)。
    @PluginMethod
    public void setKeepAlive(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        WidgetStore.setKeepAlive(getContext(), on);
        if (on) KeepAliveService.start(getContext());
        else KeepAliveService.stop(getContext());
        // 300ms 后返回最新状态。
        main.postDelayed(
            () -> status(call),
            300
        );
    }

    @PluginMethod
    public void status(PluginCall call) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
        JSObject placed = new JSObject();
        // Each count is the number of placed widget ids for that provider, 0 when none are placed.
        placed.put("messages", WidgetSync.ids(getContext(), MessageWidgetProvider.class).length);
        placed.put("team", WidgetSync.ids(getContext(), TeamWidgetProvider.class).length);
        placed.put("today", WidgetSync.ids(getContext(), TodayWidgetProvider.class).length);
        placed.put("wall", WidgetSync.ids(getContext(), WallWidgetProvider.class).length);

        JSObject out = new JSObject();
        out.put("placed", placed);
        // Mirrors the checks in pin: API 26 or higher and launcher support.
        out.put("pinSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mgr.isRequestPinAppWidgetSupported());
        out.put("keepAlive", WidgetStore.keepAlive(getContext()));
        out.put("keepAliveRunning", KeepAliveService.running);
        out.put("batteryIgnored", BackgroundSettings.batteryIgnored(getContext()));
        out.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        out.put("brand", BackgroundSettings.brand());
        Boolean mshort = BackgroundSettings.miuiShortcutAllowed(getContext());
        // The key is present only when miuiShortcutAllowed returns a value, so JS must handle it
        // being absent.
        if (mshort != null) out.put("shortcutAllowed", (boolean) mshort);
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("loggedIn", WidgetStore.auth(getContext()) != null);
        call.resolve(out);
    }
}
