/*
 * Adapts WebBundlePlugin's static linkFileUnchecked to WebBundleInstaller.Linker, so each link
 * call from the installer passes its source and destination files straight through.
 */
package callbacks;

import cn.alnolio.wave.plugins.WebBundlePlugin;
import cn.alnolio.wave.webbundle.WebBundleInstaller;

import java.io.File;

/** WebBundleInstaller.Linker by kind: kind 1 hard-links through WebBundlePlugin. */
public final class FileLinker implements WebBundleInstaller.Linker {
    public final int kind;

    public FileLinker(int kind) {
        this.kind = kind;
    }

    @Override
    public void link(File src, File dst) {
        WebBundlePlugin.linkFileUnchecked(src, dst);
    }
}
