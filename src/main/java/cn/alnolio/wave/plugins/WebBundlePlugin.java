/*
 * Serves a downloaded web bundle in the Capacitor WebView, with the builtin public assets as the
 * fallback, and moves between versions. Every version decision lives in one WebBundleState guarded
 * by the static LOCK and is saved through persist after each change, since both the main-looper
 * handler and the WORKER thread touch it. A check fetches the manifest, applies its revoke list,
 * lets the manifest decide whether to reject itself, installs the files and records a pending
 * version. A trial version is then either confirmed by the JS ready call or rolled back by the
 * readyTimeout that handleOnResume posts.
 */
package cn.alnolio.wave.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;

import callbacks.AssetSource;
import callbacks.FileLinker;

import cn.alnolio.wave.fusionauth.FlagDispatchTask;
import cn.alnolio.wave.webbundle.WebBundleInstaller;
import cn.alnolio.wave.webbundle.WebBundleKeys;
import cn.alnolio.wave.webbundle.WebBundleManifest;
import cn.alnolio.wave.webbundle.WebBundleState;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 远程网页包（WebBundle）壳侧插件：检查并下载新版本网页包、切换 WebView 的服务目录，
 * 并用 JS 回报的 ready 决定转正或回滚（READY_TIMEOUT_MS 内没收到 ready 就回滚）。
 */
@CapacitorPlugin(name = "WebBundle")
public class WebBundlePlugin extends Plugin {

    private static final String TAG = "WaveWebBundle";

    /** 默认远程源站 */
    private static final String MANIFEST_URL = "https://admin.site.example/app/bundle-web.json";
    /**
     * 仅供开发机联调：debug 包若在私有目录放了 web-bundle-manifest-url.txt（内为一行 URL），
     * 就用它覆盖默认源站（只接受 http://127.0.0.1: 或 https:// 开头的地址）。
     */
    private static final String DEBUG_URL_FILE = "web-bundle-manifest-url.txt";
    /**
     * Caps the manifest download: readAll throws as soon as the accumulated bytes would exceed
     * 4,194,304.
     */
    private static final int MAX_MANIFEST_BYTES = 4 * 1024 * 1024;
    /** 超过此大小，计费网络下不自动下载 */
    private static final long METERED_LIMIT_BYTES = 10 * 1024 * 1024L;
    /** 回到前台时触发检查的最小间隔 */
    private static final long CHECK_INTERVAL_MS = 10 * 60_000L;
    /** 转正期限：超时没收到 ready 就回滚 */
    private static final long READY_TIMEOUT_MS = 15_000L;

    private static final String PREFS = "wave_web_bundle";
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_SERVER_PATH = "serverBasePath";

    /**
     * A single background thread runs every check and cleanup, so they never overlap. LOCK is
     * static, so it is shared by all instances of the plugin.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Object LOCK = new Object();

    /**
     * Main-looper handler used for the delayed first check, the ready timeout and WebView
     * switches.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private int nativeCode;
    private WebBundleInstaller installer;
    // state 读写全程持 LOCK——工作线程（checkLater / cleanupLater）与主线程（load / onResume /
    // ready）都可能动它。
    private WebBundleState state;

    /**
     * Start time of the latest check. It is volatile because handleOnResume reads it while the
     * worker writes it in checkLaterNow.
     */
    private volatile long lastCheckAt;

    /**
     * A single shared instance lets handleOnPause, handleOnResume and ready cancel it with
     * removeCallbacks. Kind 2 falls to the ready-timeout branch of WebBundleTask.
     */
    private final Runnable readyTimeout = new WebBundleTask(this, 2);

    // ---------------- 生命周期 ----------------

    @Override
    public void load() {
        nativeCode = versionCode(getContext());
        installer = new WebBundleInstaller(new File(getContext().getFilesDir(), "web-bundles"),
                new FileLinker(1));
        // Restores state from the saved JSON and lets it react to the cold start with the current
        // nativeCode. Incomplete served versions are dropped before persist, so the saved server
        // path reflects the slot left after that check.
        synchronized (LOCK) {
            state = WebBundleState.fromJson(prefs().getString("state", null));
            boolean trialFailed = state.onColdStart(nativeCode);
            ensureServedComplete();
            persist();

            WebBundleState.Slot served = state.served();
            Log.i(TAG, "start native=" + nativeCode + " serving="
                    + (served == null ? "builtin" : served.version)
                    + (trialFailed && state.trial != null ? " (trial #" + state.trial.version + ")" : ""));
        }

        // lastCheckAt is set to now, so a resume only triggers a check after a full interval. The
        // delayed first check is forced, so it is not held back by this.
        cleanupLater();
        lastCheckAt = System.currentTimeMillis();
        // 首次检查延后 5 秒，不阻塞首屏
        main.postDelayed(new WebBundleTask(this, 0), 5000L);
    }

    @Override
    public void handleOnResume() {
        boolean switched;
        WebBundleState.Slot target;
        boolean hadTrial;
        // The outcome is copied into locals so the WebView switch and the timeout handling run
        // outside the lock.
        synchronized (LOCK) {
            switched = state.onResume(System.currentTimeMillis());
            if (switched) ensureServedComplete();
            persist();
            target = state.served();
            hadTrial = state.trial != null;
        }
        if (switched) {
            Log.i(TAG, "resume → switch to " + (target == null ? "builtin" : target.version));
            switchWebView(target);
        }

        // 试用中的版本须在期限内回报 ready，否则回滚
        main.removeCallbacks(readyTimeout);
        if (hadTrial) main.postDelayed(readyTimeout, READY_TIMEOUT_MS);

        // Example: if the last check was 11 minutes ago, 660,000 ms exceeds 600,000 and a
        // non-forced check is queued.
        if (System.currentTimeMillis() - lastCheckAt > CHECK_INTERVAL_MS) {
            checkLater(false);
        }
    }

    @Override
    public void handleOnPause() {
        // Cancelling here keeps a trial from being rolled back while the app is in the background;
        // handleOnResume reposts the timeout.
        main.removeCallbacks(readyTimeout);
        synchronized (LOCK) {
            // 只记下时刻，resume 时再决定是否切换
            state.pausedAt = System.currentTimeMillis();
            persist();
        }
    }

    // ---------------- JS 接口 ----------------

    @PluginMethod
    public void check(PluginCall call) {
        // The check runs on the worker, so the info returned describes the state before that check
        // completes.
        checkLater(true);
        call.resolve(info());
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        call.resolve(info());
    }

    @PluginMethod
    public void ready(PluginCall call) {
        // A call without bundleVersion passes 0 to confirm.
        long version = call.getData().optLong("bundleVersion", 0L);
        boolean confirmed;
        synchronized (LOCK) {
            confirmed = state.confirm(version);
            if (confirmed) {
                persist();
            }
        }
        // Only a confirmed version cancels the timeout and starts cleanup. Either way the caller
        // receives the current info.
        if (confirmed) {
            main.removeCallbacks(readyTimeout);
            Log.i(TAG, "bundle " + version + " confirmed");
            cleanupLater();
        }
        call.resolve(info());
    }

    /**
     * All fields are read under LOCK so that served and pending come from one consistent state.
     * Absent slots report version 0 and an empty label.
     */
    private JSObject info() {
        JSObject object = new JSObject();
        synchronized (LOCK) {
            WebBundleState.Slot served = state.served();
            object.put("nativeCode", nativeCode);
            object.put("bundleVersion", served == null ? 0L : served.version);
            object.put("label", served == null ? "" : served.label);
            object.put("trial", state.trial != null);
            WebBundleState.Slot pending = state.pending;
            object.put("pendingVersion", pending != null ? pending.version : 0L);
        }
        return object;
    }

    // ---------------- 切换服务目录 ----------------

    private void switchWebView(WebBundleState.Slot slot) {
        // Posted to the main looper so the bridge change runs on the main thread, whichever thread
        // asked for it.
        main.post(() -> runSwitchWebView(this, slot));
    }

    public static void runSwitchWebView(WebBundlePlugin plugin, WebBundleState.Slot slot) {
        plugin.applyServerPath(slot);
    }

    /** slot 为空时回到内置的 public 资源，否则指向该版本的目录。 */
    private void applyServerPath(WebBundleState.Slot slot) {
        Bridge bridge = this.bridge;
        // Before the bridge exists nothing is changed here; persist has already written the path
        // to the Capacitor preferences.
        if (bridge == null) {
            return;
        }
        if (slot == null) {
            bridge.setServerAssetPath("public");
            return;
        }
        bridge.setServerBasePath(installer.dirFor(slot.version).getPath());
    }

    // ---------------- 转正与回滚 ----------------

    public static void runReadyTimeout(WebBundlePlugin plugin) {
        plugin.onReadyTimeout();
    }

    private void onReadyTimeout() {
        WebBundleState.Slot served;
        synchronized (LOCK) {
            if (state.trial == null) return; // ready 先到了

            Log.w(TAG, "bundle " + state.trial.version + " did not report ready in time → roll back");
            // Runs the same sequence as load: drop the trial, skip incomplete versions, then save.
            // After that the WebView is switched to whatever is served.
            state.failTrial();
            ensureServedComplete();
            persist();
            served = state.served();
        }
        switchWebView(served);
        cleanupLater();
    }

    /** 当前服务的版本若在磁盘上不完整，就判坏换下一个（最多 4 次）。 */
    private void ensureServedComplete() {
        // Bounded to 4 rounds. If the slot is still incomplete after the fourth replacement, the
        // loop ends and that slot stays served.
        for (int i = 0; i < 4; i++) {
            WebBundleState.Slot served = state.served();
            if (served == null || installer.isComplete(served.version)) {
                break;
            }
            Log.w(TAG, "bundle " + served.version + " incomplete on disk");
            state.servedBroken();
        }
    }

    private void persist() {
        WebBundleState.Slot served = state.served();
        // commit() writes synchronously, so the state is stored before the caller continues. The
        // second write stores the served directory path under Capacitor's serverBasePath key, or
        // an empty string for the builtin assets.
        prefs().edit().putString("state", state.toJson()).commit();
        getContext().getSharedPreferences(CAP_PREFS, 0).edit()
                .putString(CAP_SERVER_PATH, served == null ? "" : installer.dirFor(served.version).getPath())
                .commit();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, 0);
    }

    // ---------------- 检查与下载 ----------------

    private void checkLater(boolean force) {
        // Network work always runs on WORKER, never on the calling thread.
        WORKER.execute(new FlagDispatchTask(this, force, 1));
    }

    public static void runCheck(WebBundlePlugin plugin, boolean force) {
        plugin.checkLaterNow(force);
    }

    public static void runInitialCheck(WebBundlePlugin plugin) {
        plugin.initialCheck();
    }

    private void initialCheck() {
        // Forced, so the 60-second gate in checkLaterNow cannot skip the first check, even though
        // load set lastCheckAt five seconds earlier.
        checkLater(true);
    }

    private void checkLaterNow(boolean force) {
        // Non-forced checks within 60 s of the previous one are skipped. lastCheckAt is updated
        // before the attempt, so a failed check also starts a new interval. Exceptions are logged,
        // not propagated.
        if (!force && System.currentTimeMillis() - lastCheckAt < 60_000L) return;
        lastCheckAt = System.currentTimeMillis();
        try {
            checkNow();
        } catch (Exception e) {
            Log.w(TAG, "check failed: " + e);
        }
    }

    private void checkNow() throws Exception {
        // URL 带上 ?t= 时间戳做 cache-bust
        String manifestUrl = manifestUrl();
        // Example: a URL without '?' gets '?t=<millis>', and one that already has a query gets
        // '&t=<millis>'.
        String fetchUrl = manifestUrl + (manifestUrl.contains("?") ? "&" : "?")
                + "t=" + System.currentTimeMillis();
        byte[] manifestJsonBytes = httpGet(fetchUrl, MAX_MANIFEST_BYTES);
        String manifestJson = new String(manifestJsonBytes, StandardCharsets.UTF_8);

        // revoke 先于验签与闸门执行——即便这份清单随后被拒，撤下的版本也要生效
        Set<Long> revoke = WebBundleManifest.readRevoke(manifestJson);
        // Here a revoke only changes the state and the saved path; this method does not switch the
        // WebView. persist runs even when nothing was revoked.
        synchronized (LOCK) {
            if (state.applyRevoke(revoke)) {
                ensureServedComplete();
                Log.w(TAG, "revoked → will switch to "
                        + (state.served() == null ? "builtin" : state.served().version));
            }
            persist();
        }

        WebBundleManifest manifest = WebBundleManifest.parse(manifestJson,
                WebBundleManifest.publicKey(WebBundleKeys.PUBLIC_KEY));
        String reject;
        long servedVersion;
        // reject and servedVersion are read in one locked section. The download below runs without
        // the lock because it can take a long time.
        synchronized (LOCK) {
            reject = manifest.rejectReason(
                    getContext().getPackageName(), nativeCode,
                    state.newestLocal(), state.bad,
                    WebBundleManifest.bucket(state.installId));
            WebBundleState.Slot served = state.served();
            servedVersion = served == null ? 0L : served.version;
        }
        // A non-null reason means the manifest is skipped and nothing else changes.
        if (reject != null) {
            Log.i(TAG, "manifest " + manifest.bundleVersion + " skipped: " + reject);
            return;
        }

        // Files are fetched relative to the manifest's folder. For example, a URL ending in
        // /app/bundle-web.json gives a base ending in /app/web/files/.
        String base = manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1) + "web/files/";
        // The served version, the builtin asset source and the remote fetcher go to install. The
        // size limit is 10 MiB on a metered or unknown network and -1 otherwise.
        cn.alnolio.wave.webbundle.WebBundleInstaller.Result result = installer.install(manifest,
                servedVersion,
                new AssetSource(1, this), new SourceAdapter(base, 1),
                isMetered() ? METERED_LIMIT_BYTES : -1L);
        if (result.outcome == cn.alnolio.wave.webbundle.WebBundleInstaller.Outcome.TOO_BIG) {
            Log.i(TAG, "bundle " + manifest.bundleVersion + " needs " + result.downloadBytes
                    + " bytes on metered network → wait for Wi-Fi");
            return;
        }
        // State is checked again because it may have changed during the unlocked download. A
        // version no newer than the newest local one, or already marked bad, is not set pending.
        synchronized (LOCK) {
            if (manifest.bundleVersion > state.newestLocal()
                    && !state.bad.contains(manifest.bundleVersion)) {
                state.setPending(new WebBundleState.Slot(manifest.bundleVersion, manifest.label, manifest.urgent));
                persist();
            }
        }
        Log.i(TAG, "bundle " + manifest.bundleVersion + " ready: reused " + result.reused
                + ", downloaded " + result.downloaded + " (" + result.downloadBytes + " bytes)"
                + (manifest.urgent ? ", urgent" : ""));
        cleanupLater();
    }

    private String manifestUrl() {
        // Only debuggable builds read the override file. A file over 4096 bytes makes readAll
        // throw, and that error, like any other read error, falls back to the default.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                File file = new File(getContext().getFilesDir(), DEBUG_URL_FILE);
                if (file.isFile()) {
                    String url = new String(readAll(new FileInputStream(file), 4096), StandardCharsets.UTF_8).trim();
                    if (!url.startsWith("http://127.0.0.1:") && !url.startsWith("https://")) {
                        return MANIFEST_URL;
                    }
                    return url;
                }
            } catch (IOException e) {
                // 读不到覆写文件就用默认源站
            }
        }
        return MANIFEST_URL;
    }

    private void cleanupLater() {
        WORKER.execute(new WebBundleTask(this, 1));
    }

    public static void runCleanup(WebBundlePlugin plugin) {
        plugin.cleanupNow();
    }

    /**
     * keep is copied under the lock, and the file deletion runs outside it.
     */
    private void cleanupNow() {
        Set<Long> keep;
        synchronized (LOCK) {
            keep = state.keep();
        }
        installer.cleanup(keep, 0);
    }

    // ---------------- 工具 ----------------

    private boolean isMetered() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 取不到网络服务时按计费网络处理
        return cm == null || cm.isActiveNetworkMetered();
    }

    /**
     * Like the other static wrappers, this one turns checked exceptions into unchecked throws via
     * rethrow, so it can serve callback interfaces that declare none.
     */
    public static InputStream openAssetStream(WebBundlePlugin plugin, String path) {
        try {
            return plugin.openAsset(path);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** 从内置的 public 资源里打开文件，不存在时返回 null。 */
    private InputStream openAsset(String path) throws IOException {
        // Only a missing file maps to null; other I/O errors propagate.
        try {
            return getContext().getAssets().open("public/" + path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static InputStream openUrlStream(String base, String relPath) {
        try {
            return openRemote(base, relPath);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static InputStream openRemote(String base, String relPath) throws IOException {
        return httpStream(base + relPath);
    }

    public static void linkFileUnchecked(File from, File to) {
        try {
            linkFile(from, to);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void linkFile(File from, File to) throws Exception {
        // Os.link creates a hard link and throws ErrnoException on failure, for example when the
        // target already exists.
        Os.link(from.getPath(), to.getPath());
    }

    private static InputStream httpStream(String url) throws IOException {
        // Redirects are not followed, so a 3xx fails like any other non-200 status. The returned
        // stream disconnects when closed, so the caller must close it.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(false);
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + status + " " + url);
        }
        return new FilterInputStream(conn.getInputStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    conn.disconnect();
                }
            }
        };
    }

    private static byte[] httpGet(String url, int maxBytes) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(false);
        // Unlike httpStream, the whole body is read here, and the connection is disconnected in
        // finally whether or not the request succeeds.
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status + " " + url);
            return readAll(conn.getInputStream(), maxBytes);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in, int maxBytes) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = input.read(buf)) != -1) {
                // Example: with maxBytes 4096 and 4000 bytes already read, a further 200-byte
                // chunk throws before it is written.
                if (out.size() + n > maxBytes) throw new IOException("too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static int versionCode(Context context) {
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode is used from API 28 (P) on, and older devices read the int field.
            // The long is cast to int, and any failure yields 0.
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? p.getLongVersionCode() : p.versionCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 让受检异常穿过不声明异常的回调接口抛出。 */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets callers treat the throw as unchecked. The method always
        // throws; callers write throw rethrow(t) so the compiler sees that branch end.
        throw (T) thrown;
    }
}
