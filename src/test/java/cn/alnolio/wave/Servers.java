/*
 * Makes temporary data folders, writes files into them, and starts a Backend over one such folder
 * with the fixed token the tests present.
 */
package cn.alnolio.wave;

import java.nio.file.Files;
import java.nio.file.Path;

import wave.backend.Backend;

/** The backend stand-in on a loopback port, over a fresh data folder. */
public final class Servers {
  public static final String TOKEN = "t-widget";

  private Servers() {}

  public static Path folder() throws Exception {
    return Files.createTempDirectory("backend");
  }

  public static Backend start(Path data) throws Exception {
    return new Backend(0, TOKEN, data);
  }

  public static void write(Path data, String name, String text) throws Exception {
    // Parent folders are created first, so nested names such as app/bundle-web.json can be
    // written.
    Files.createDirectories(data.resolve(name).getParent());
    Files.writeString(data.resolve(name), text);
  }
}
