/*
 * Wraps one OperatorDutyPlugin request as a Runnable so it can be handed to a handler or executor.
 * run() calls the plugin's static runStart when kind is 0 and runStop for every other kind,
 * passing the stored plugin and call unchanged.
 */
package cn.alnolio.wave.plugins;

import com.getcapacitor.PluginCall;

/** OperatorDutyPlugin 的任务：kind 为 0 时执行 runStart，其余执行 runStop。 */
public final class OperatorDutyTask implements Runnable {
    public final int kind;
    public final OperatorDutyPlugin plugin;
    public final PluginCall call;

    public OperatorDutyTask(OperatorDutyPlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                OperatorDutyPlugin.runStart(plugin, call);
                return;
            default:
                OperatorDutyPlugin.runStop(plugin, call);
                return;
        }
    }
}
