/*
 * Adapts WebBundlePlugin to WebBundleInstaller.Source. Each open call passes the plugin given at
 * construction and the requested path to WebBundlePlugin.openAssetStream, and returns that stream
 * to the installer.
 */
package callbacks;

import cn.alnolio.wave.plugins.WebBundlePlugin;
import cn.alnolio.wave.webbundle.WebBundleInstaller;

import java.io.InputStream;

/** WebBundleInstaller.Source by kind: kind 1 opens the built-in assets through the plugin. */
public final class AssetSource implements WebBundleInstaller.Source {
    public final int kind;
    public final WebBundlePlugin plugin;

    public AssetSource(int kind, WebBundlePlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public InputStream open(String path) {
        return WebBundlePlugin.openAssetStream(plugin, path);
    }
}
