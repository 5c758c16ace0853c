package androidx.activity;

import cn.alnolio.wave.plugins.WebBundlePlugin;
import cn.alnolio.wave.webbundle.WebBundleState;

/** Deferred plugin call by kind; kind 3 switches the WebView to a slot. */
public final class k_2 implements Runnable {
    public final int kind;
    public final Object plugin;
    public final Object slot;

    public k_2(int kind, Object plugin, Object slot) {
        this.kind = kind;
        this.plugin = plugin;
        this.slot = slot;
    }

    @Override
    public void run() {
        // Kind 3 is the only one posted.
        WebBundlePlugin.runSwitchWebView((WebBundlePlugin) plugin, (WebBundleState.Slot) slot);
    }
}
