/*
 * Downloads an APK from a caller-given URL on a worker thread, reports percentage progress to JS
 * as "downloadProgress" events, then checks the file size and that the archive has this app's
 * package name and the installed signatures before handing it to the system installer.
 * Installation moves to the UI thread. On Android 8+ without the install-unknown-apps permission,
 * the file is parked in pendingApk and the settings screen is opened, and
 * onInstallPermissionResult resumes the same call. The call is rejected on any failure and
 * resolved with success once the installer activity has started.
 */
package cn.alnolio.wave.plugins;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /** 等待安装权限授权后继续安装的 APK */
    private java.io.File pendingApk = null;

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        // A missing or empty url is rejected before any thread is started.
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        // 在后台线程下载
        new Thread(() -> {
            try {
                // 优先使用外部缓存目录
                java.io.File cacheRoot = getContext().getExternalCacheDir();
                // getExternalCacheDir returns null when external storage is unavailable, so the
                // internal cache is the fallback; the fixed name update.apk means each download
                // replaces the previous file.
                if (cacheRoot == null) cacheRoot = getContext().getCacheDir();
                java.io.File dir = cacheRoot;
                if (!dir.exists()) dir.mkdirs();
                java.io.File apk = new java.io.File(dir, "update.apk");

                // 删除旧文件
                if (apk.exists()) apk.delete();

                java.net.URL apiUrl = new java.net.URL(url);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) apiUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(120000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
                conn.connect();

                // getContentLength returns -1 when the length is unknown or exceeds int range; in
                // that case no progress events are sent and the size check below is skipped.
                int fileLength = conn.getContentLength();
                // The streams and the connection are closed even when a read or write fails.
                try (java.io.InputStream input = conn.getInputStream();
                     java.io.FileOutputStream output = new java.io.FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    long total = 0;

                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        total += count;
                        if (fileLength > 0) {
                            // Multiplying as long before dividing avoids int overflow on large
                            // files: 32768 bytes of 65536 gives 3276800 / 65536 = 50.
                            int progress = (int) (total * 100L / fileLength);
                            // An event is sent after every read, so the same percentage can repeat
                            // for many consecutive chunks.
                            notifyProgress(progress);
                        }
                    }
                    output.flush();
                } finally {
                    conn.disconnect();
                }

                // 校验下载完整性
                if (fileLength > 0 && apk.length() < fileLength * 0.9) {
                    // Reached when the saved file is under 90% of the advertised length, for
                    // example below 900000 bytes for a 1000000-byte response.
                    call.reject("下载不完整，请重试");
                    return;
                }

                // 校验安装包为本应用且签名与已安装版本一致
                if (!matchesInstalledApp(apk)) {
                    // An archive that does not match is deleted before rejecting.
                    apk.delete();
                    call.reject("安装包签名校验失败");
                    return;
                }

                // Android 8+ 未授权安装未知应用时，先引导用户去设置开启
                final java.io.File apkFile = apk;
                // The permission check and activity launches run on the UI thread; the final copy
                // is what the lambda captures.
                getActivity().runOnUiThread(() -> ensurePermissionThenInstall(apkFile, call));

            } catch (Exception e) {
                // Exceptions without a message fall back to a generic download-failure text.
                call.reject(e.getMessage() != null ? e.getMessage() : "下载失败");
            }
        }).start();
    }

    private void notifyProgress(int progress) {
        JSObject data = new JSObject();
        data.put("progress", progress);
        notifyListeners("downloadProgress", data);
    }

    /** 判断 APK 包名与签名是否与当前已安装应用一致 */
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledApp(java.io.File apkFile) {
        // Returns false if the archive can't be parsed, names another package, or has no
        // signatures, and also when any lookup throws, such as NameNotFoundException.
        try {
            android.content.pm.PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(
                apkFile.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
            if (archive == null || !pkg.equals(archive.packageName) || archive.signatures == null) return false;
            android.content.pm.PackageInfo installed = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || archive.signatures.length == 0) return false;
            // Comparing sets makes the result independent of order; Signature.equals compares the
            // raw signature bytes, so both sides must hold the same set of certificates.
            return new java.util.HashSet<>(java.util.Arrays.asList(archive.signatures))
                .equals(new java.util.HashSet<>(java.util.Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /** 执行安装：创建 ACTION_VIEW Intent，通过 FileProvider 授权给系统安装器 */
    private void doInstall(java.io.File apkFile, PluginCall call) {
        try {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

            // getUriForFile throws IllegalArgumentException when no provider with the authority
            // packageName + ".fileprovider" covers the file's directory; the catch below turns
            // that into a rejection.
            android.net.Uri apkUri = androidx.core.content.FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apkFile
            );
            // Without the read grant, the installer cannot open the content URI.
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            getContext().startActivity(intent);

            JSObject ret = new JSObject();
            ret.put("success", true);
            // Resolves as soon as the installer opens; the outcome of the install is not reported
            // back.
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("无法打开安装程序: " + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Android 8+ 若未授予「安装未知应用」，
     * 这里主动引导用户至 MANAGE_UNKNOWN_APP_SOURCES，授权后由 onInstallPermissionResult 继续安装。
     */
    private void ensurePermissionThenInstall(java.io.File apkFile, PluginCall call) {
        // canRequestPackageInstalls exists from API 26, so older versions go straight to install.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.content.pm.PackageManager pm = getContext().getPackageManager();
            if (!pm.canRequestPackageInstalls()) {
                // Stored before launching settings so the callback can find the file.
                pendingApk = apkFile;
                try {
                    android.content.Intent settings = new android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:" + getContext().getPackageName())
                    );
                    // The "package:" URI opens this app's own toggle; the callback name must match
                    // the @ActivityCallback method below.
                    startActivityForResult(call, settings, "onInstallPermissionResult");
                } catch (Exception e) {
                    try {
                        // If the per-package screen can't be started, the general app list is
                        // tried with the same callback.
                        android.content.Intent fallback = new android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                        );
                        startActivityForResult(call, fallback, "onInstallPermissionResult");
                    } catch (Exception ex) {
                        call.reject("NEED_INSTALL_PERMISSION");
                    }
                }
                // The call stays pending here until onInstallPermissionResult settles it.
                return;
            }
        }
        doInstall(apkFile, call);
    }

    @ActivityCallback
    private void onInstallPermissionResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The grant is decided by re-reading the permission; the ActivityResult itself is not
            // consulted.
            granted = getContext().getPackageManager().canRequestPackageInstalls();
        }
        if (!granted) {
            call.reject("NEED_INSTALL_PERMISSION");
            return;
        }
        java.io.File apk = pendingApk;
        if (apk != null) {
            doInstall(apk, call);
        } else {
            // Reached when no file was parked, for example if the plugin instance no longer holds
            // it.
            call.reject("安装文件丢失，请重试");
        }
    }
}
