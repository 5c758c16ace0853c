/*
 * Checks downloadAndInstall against a local Backend that serves two APKs, both signed during setup
 * with a freshly generated release key, and gives the installed app that same signer. A shadow
 * package manager reads v1 jar signatures so that signer checks have data under Robolectric. One
 * test walks through the unknown-sources permission round trip, the progress events and the
 * installer intent. Another covers a missing url, a second archive the plugin refuses with its
 * signature message, and a response cut short.
 */
package cn.alnolio.wave.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import cn.alnolio.wave.BridgeTest;
import cn.alnolio.wave.Servers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import wave.backend.Backend;

/** downloadAndInstall from the backend stand-in. */
@Config(shadows = {AppUpdateTest.V1Archives.class})
public class AppUpdateTest extends BridgeTest {
  /** Robolectric's APK parser reads no v1 signers: the device's answer, from the APK's jar signature. */
  @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
  public static class V1Archives extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      // The parser is called without GET_SIGNATURES, and signatures are filled in below only when
      // the caller asked for them; a null info is returned as is.
      PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
      if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
      // Opening with verify set to true makes JarFile check each entry against the jar signature
      // as it is read.
      try (JarFile jar = new JarFile(path, true)) {
        JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
        // An entry's certificates are only known once the entry has been read to its end, so its
        // bytes are read and discarded first.
        jar.getInputStream(manifest).readAllBytes();
        Certificate[] signers = manifest.getCertificates();
        // Only the first signer's certificate becomes the one Signature; an unsigned manifest,
        // like any failure in the read, leaves signatures null.
        info.signatures = signers == null ? null : new Signature[] {new Signature(signers[0].getEncoded())};
      } catch (Exception e) {
        info.signatures = null;
      }
      return info;
    }
  }

  private Backend backend;

  @Before
  public void serve() throws Exception {
    Properties config = new Properties();
    // The build's test config names the merged resource APK; that file and the operator.ap_ beside
    // it become the two served archives.
    config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
    Path apk = Path.of(config.getProperty("android_resource_apk"));
    Path data = Servers.folder();
    Files.copy(apk, data.resolve("app.apk"));
    Files.copy(apk.resolveSibling("operator.ap_"), data.resolve("other.apk"));
    String bin = System.getProperty("java.home") + "/bin/";
    // keytool creates an RSA key pair in a new keystore, and the same keystore and alias then sign
    // both archives with jarsigner.
    run(bin + "keytool", "-genkeypair", "-keystore", data.resolve("release.jks").toString(), "-storepass", "release",
        "-keypass", "release", "-alias", "release", "-keyalg", "RSA", "-dname", "CN=Wave", "-validity", "30");
    for (String name : new String[] {"app.apk", "other.apk"}) {
      run(bin + "jarsigner", "-keystore", data.resolve("release.jks").toString(), "-storepass", "release",
          data.resolve(name).toString(), "release");
    }
    backend = Servers.start(data);
    start();
    // The installed app carries the release signer that signed the served APKs.
    PackageInfo signed = activity.getPackageManager().getPackageArchiveInfo(data.resolve("app.apk").toString(),
        PackageManager.GET_SIGNATURES);
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
        signed.signatures;
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A non-zero exit throws with the tool's combined output; the output is read in full before
    // waitFor, so a full pipe cannot stall the tool.
    if (process.waitFor() != 0) throw new IllegalStateException(output);
  }

  @After
  public void stopServer() {
    backend.stop();
  }

  private JSONObject download(String url) {
    return call("AppUpdate", "downloadAndInstall", "{\"url\":\"" + url + "\"}");
  }

  @Test
  public void downloadsAsksForInstallPermissionAndOpensTheInstaller() throws Exception {
    String progress = listen("AppUpdate", "downloadProgress");
    // With install permission withheld, the plugin has to send the user to the unknown-sources
    // screen for a result before it installs.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    String id = send("AppUpdate", "downloadAndInstall", "{\"url\":\"" + backend.baseUrl() + "/app.apk\"}");
    eventually(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    int last = 0;
    while (answered(progress, 0)) last = await(progress).getJSONObject("data").getInt("progress");
    assertEquals(100, last);

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Granting permission and returning RESULT_OK lets the pending call finish by opening the
    // installer.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    JSONObject done = await(id);
    assertTrue(done.getJSONObject("data").getBoolean("success"));
    Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The APK reaches the installer as a content URI under the app's file provider authority
    // rather than as a file path.
    assertEquals("content", installer.getData().getScheme());
    assertEquals("cn.alnolio.wave.app.fileprovider", installer.getData().getAuthority());
  }

  @Test
  public void refusesAMissingUrlAForeignApkAndAnIncompleteDownload() throws Exception {
    assertEquals("url is required", call("AppUpdate", "downloadAndInstall", "{}").getJSONObject("error").getString("message"));
    assertEquals("安装包签名校验失败", download(backend.baseUrl() + "/other.apk").getJSONObject("error").getString("message"));
    // A refused archive leaves no update.apk in the external cache folder, or in the internal one
    // when there is no external folder.
    assertFalse(new File(activity.getExternalCacheDir() == null ? activity.getCacheDir() : activity.getExternalCacheDir(), "update.apk").exists());

    // Backlog 1 on loopback; the thread answers one request with a Content-Length of 100000 but
    // sends only 1000 bytes before closing.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
          client.getInputStream().read(new byte[4096]);
          out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          out.write(new byte[1000]);
        } catch (Exception ignored) {
          // The client gave up.
        }
      }).start();
      JSONObject cut = download("http://127.0.0.1:" + server.getLocalPort() + "/app.apk");
      // A body shorter than its Content-Length must make the call fail.
      assertFalse(cut.getBoolean("success"));
    }
  }
}
