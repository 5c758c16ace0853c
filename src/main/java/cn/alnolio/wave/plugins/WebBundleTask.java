/*
 * Wraps one WebBundlePlugin action as a Runnable so it can be posted to the main handler or the
 * worker executor. Kind 0 runs runInitialCheck, kind 1 runs runCleanup, and every other kind runs
 * runReadyTimeout; WebBundlePlugin uses kind 2 for that.
 */
package cn.alnolio.wave.plugins;

/** WebBundlePlugin 的任务：0 首次检查，1 清理旧版本，其余为 ready 超时。 */
public final class WebBundleTask implements Runnable {
    public final int kind;
    public final WebBundlePlugin plugin;

    public WebBundleTask(WebBundlePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebBundlePlugin.runInitialCheck(plugin);
                return;
            case 1:
                WebBundlePlugin.runCleanup(plugin);
                return;
            default:
                WebBundlePlugin.runReadyTimeout(plugin);
                return;
        }
    }
}
