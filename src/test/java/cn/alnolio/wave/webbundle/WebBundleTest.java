/*
 * Tests the WebBundle plugin's persisted state machine and the bundle installer. Each test writes
 * the manifest URL file, may seed the wave_web_bundle state JSON along with bundle folders, then
 * starts the activity and reads getInfo. A cold start turns a pending bundle into a trial counted
 * in launches, ready confirms it, and a spent trial or a missing ready falls back to the active
 * version; check applies revocations. The last test signs a manifest with a fresh EC key and
 * installs it, reusing some files and downloading one.
 */
package cn.alnolio.wave.webbundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import callbacks.AssetSource;
import callbacks.FileLinker;

import cn.alnolio.wave.BridgeTest;
import cn.alnolio.wave.Servers;
import cn.alnolio.wave.plugins.SourceAdapter;
import cn.alnolio.wave.plugins.WebBundlePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import wave.backend.Backend;

/** The WebBundle state machine through the plugin; the install path behind the signature gate. */
public class WebBundleTest extends BridgeTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private Backend backend;
  private Path data;

  @Before
  public void serve() throws Exception {
    data = Servers.folder();
    backend = Servers.start(data);
    // The plugin is expected to read this file for its manifest URL, so it points at the local
    // backend before any start.
    Files.writeString(new File(app.getFilesDir(), "web-bundle-manifest-url.txt").toPath(),
        backend.baseUrl() + "/app/bundle-web.json");
  }

  @After
  public void stopServer() {
    backend.stop();
  }

  /**
   * Seeds the persisted state and, for each given version, a folder holding an index.html and a
   * file index containing {}.
   */
  private void saved(String state, long... installed) throws Exception {
    app.getSharedPreferences("wave_web_bundle", 0).edit().putString("state", state).commit();
    for (long version : installed) {
      File dir = dir(version);
      dir.mkdirs();
      Files.writeString(new File(dir, "index.html").toPath(), "<p>" + version + "</p>");
      Files.writeString(new File(dir, WebBundleInstaller.FILE_INDEX).toPath(), "{}");
    }
  }

  private File dir(long version) {
    return new File(app.getFilesDir(), "web-bundles/" + version);
  }

  private JSONObject info() throws Exception {
    return call("WebBundle", "getInfo", "{}").getJSONObject("data");
  }

  @Test
  public void coldStartTurnsPendingIntoATrialThatReadyConfirms() throws Exception {
    // Active 4 with pending 5: a cold start should run 5 as a trial, clear pending and record one
    // launch.
    saved("{\"nativeCode\":1,\"active\":{\"v\":4},\"pending\":{\"v\":5,\"label\":\"五\"}}", 4, 5);
    start();
    JSONObject info = info();
    assertEquals(1, info.getInt("nativeCode"));
    assertEquals(5, info.getLong("bundleVersion"));
    assertEquals("五", info.getString("label"));
    assertTrue(info.getBoolean("trial"));
    assertEquals(0, info.getLong("pendingVersion"));
    // Capacitor's base path preference is pointed at version 5's folder.
    assertEquals(dir(5).getPath(), app.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", null));

    String trial = app.getSharedPreferences("wave_web_bundle", 0).getString("state", null);
    assertEquals(1, new JSONObject(trial).getJSONObject("trial").getInt("launches"));
    Object plugin = activity.getBridge().getPlugin("WebBundle").getInstance();
    // Flipping the orientation forces a configuration change; the same activity and plugin
    // instance must survive, and the saved trial state, launch count included, must stay
    // unchanged.
    Configuration turned = new Configuration(activity.getResources().getConfiguration());
    turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    assertSame(activity, controller.configurationChange(turned).get());
    assertSame(plugin, activity.getBridge().getPlugin("WebBundle").getInstance());
    assertEquals(trial, app.getSharedPreferences("wave_web_bundle", 0).getString("state", null));

    // ready with the running version ends the trial while keeping 5 as the bundle.
    JSONObject ready = call("WebBundle", "ready", "{\"bundleVersion\":5}").getJSONObject("data");
    assertFalse(ready.getBoolean("trial"));
    assertEquals(5, ready.getLong("bundleVersion"));
  }

  @Test
  public void aSpentTrialOrAMissedReadyRollsBack() throws Exception {
    // A trial already at 2 launches is treated as spent, so this start falls back to 4.
    saved("{\"nativeCode\":1,\"active\":{\"v\":4},\"trial\":{\"v\":5,\"launches\":2}}", 4, 5);
    start();
    assertEquals(4, info().getLong("bundleVersion"));
    activity.finish();

    saved("{\"nativeCode\":1,\"active\":{\"v\":4},\"pending\":{\"v\":6}}", 4, 6);
    start();
    assertTrue(info().getBoolean("trial"));
    // Idling 16 virtual seconds with no ready call is expected to abandon the trial and return to
    // 4.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    JSONObject info = info();
    assertEquals(4, info.getLong("bundleVersion"));
    assertFalse(info.getBoolean("trial"));
  }

  @Test
  @Config(instrumentedPackages = "cn.alnolio.wave.plugins") // its clock follows the looper's
  public void checkRevokesRefusesTheUnsignedManifestAndResumeSwitchesTheWebView() throws Exception {
    // The served envelope carries revoke [4]; after check the state lists 4 as bad and info falls
    // back to the previous version 3, with nothing pending.
    Servers.write(data, "app/bundle-web.json", "{\"format\":1,\"payload\":\"e30=\",\"sig\":\"AAAA\",\"revoke\":[4]}");
    saved("{\"nativeCode\":1,\"active\":{\"v\":4},\"previous\":{\"v\":3}}", 3, 4);
    start();
    call("WebBundle", "check", "{}");
    eventually(() -> app.getSharedPreferences("wave_web_bundle", 0).getString("state", "").contains("\"bad\":[4]"));
    JSONObject info = info();
    assertEquals(3, info.getLong("bundleVersion"));
    assertEquals(0, info.getLong("pendingVersion"));

    // Stopping and idling past 60 seconds before resuming lets resume switch the WebView to the
    // now-current folder.
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    controller.start().resume();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(dir(3).getPath(), activity.getBridge().getServerBasePath());
  }

  private static String sha256(byte[] bytes) throws Exception {
    // Hex text of the SHA-256 digest, the form used here both for manifest entries and for file
    // names on the server.
    return WebBundleInstaller.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  @Test
  public void signedBundleInstallsReusingFilesAndRefusesBadOnes() throws Exception {
    start();
    WebBundlePlugin plugin = (WebBundlePlugin) activity.getBridge().getPlugin("WebBundle").getInstance();
    // index.html comes from the app's own assets and same.css is placed in version 6 below, so
    // only app.js has to be downloaded.
    byte[] index = app.getAssets().open("public/index.html").readAllBytes();
    byte[] js = "console.log(7)".getBytes(StandardCharsets.UTF_8);
    byte[] css = "p{}".getBytes(StandardCharsets.UTF_8);
    Servers.write(data, "app/web/files/" + sha256(js), "console.log(7)");
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    KeyPair keys = generator.generateKeyPair();
    // Each entry under files is [name, sha256 hex, size in bytes].
    String payload = "{\"app\":\"cn.alnolio.wave.app\",\"bundleVersion\":7,\"minNativeCode\":1,\"maxNativeCode\":9,\"files\":["
        + "[\"index.html\",\"" + sha256(index) + "\"," + index.length + "],[\"app.js\",\"" + sha256(js) + "\"," + js.length + "],"
        + "[\"same.css\",\"" + sha256(css) + "\"," + css.length + "]]}";
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(keys.getPrivate());
    signer.update(payload.getBytes(StandardCharsets.UTF_8));
    String envelope = "{\"format\":1,\"payload\":\"" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
        + "\",\"sig\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
    WebBundleManifest manifest = WebBundleManifest.parse(envelope, keys.getPublic());
    // A null reject reason means the manifest is accepted for this app id with these arguments.
    assertEquals(null, manifest.rejectReason("cn.alnolio.wave.app", 1, 6, java.util.Set.of(), 0));

    WebBundleInstaller installer = new WebBundleInstaller(new File(app.getFilesDir(), "bundles"), new FileLinker(1));
    File previous = installer.dirFor(6);
    previous.mkdirs();
    // Version 6 holds same.css and a file index that records its hash, which makes it available
    // for reuse.
    Files.write(new File(previous, "same.css").toPath(), css);
    Files.writeString(new File(previous, WebBundleInstaller.FILE_INDEX).toPath(), "{\"same.css\":\"" + sha256(css) + "\"}");
    String base = backend.baseUrl() + "/app/web/files/";

    // With a limit of 1 the install is refused as TOO_BIG; the next call passes -1 and installs.
    assertEquals(WebBundleInstaller.Outcome.TOO_BIG,
        installer.install(manifest, 6, new AssetSource(1, plugin), new SourceAdapter(base, 1), 1).outcome);
    WebBundleInstaller.Result result = installer.install(manifest, 6, new AssetSource(1, plugin), new SourceAdapter(base, 1), -1);
    assertEquals(WebBundleInstaller.Outcome.INSTALLED, result.outcome);
    // One download (app.js) and two reuses (index.html from the assets, same.css from version 6).
    assertEquals(1, result.downloaded);
    assertEquals(2, result.reused);
    assertTrue(installer.isComplete(7));

    // The served app.js no longer matches its manifest hash, and version 7 is deleted so that it
    // has to be fetched again.
    Servers.write(data, "app/web/files/" + sha256(js), "console.log(8)");
    WebBundleInstaller.deleteTree(installer.dirFor(7));
    try {
      installer.install(manifest, 0, null, new SourceAdapter(base, 1), -1);
      fail("a file whose sha256 differs installs");
    } catch (IOException expected) {
      // The failed install leaves version 7 incomplete.
      assertFalse(installer.isComplete(7));
    }
    try {
      // A fresh key signed the envelope, so checking it against the app's pinned key must throw
      // SecurityException.
      WebBundleManifest.parse(envelope, WebBundleManifest.publicKey(WebBundleKeys.PUBLIC_KEY));
      fail("the pinned key accepts a foreign signature");
    } catch (SecurityException expected) {
      // The release key alone signs bundles.
    }
  }
}
