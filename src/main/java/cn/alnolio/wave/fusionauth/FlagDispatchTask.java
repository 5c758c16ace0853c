/*
 * Defers a call that takes one boolean: kind 0 passes flag to AliyunFusionAuthEngine.runVerified,
 * and any other kind passes it to WebBundlePlugin.runCheck, casting target to match.
 */
package cn.alnolio.wave.fusionauth;

import cn.alnolio.wave.plugins.WebBundlePlugin;

/** 按kind分派带布尔参数的延迟调用 */
public final class FlagDispatchTask implements Runnable {
  public final int kind;
  public final Object target;
  public final boolean flag;

  public FlagDispatchTask(Object target, boolean flag, int kind) {
    this.kind = kind;
    this.target = target;
    this.flag = flag;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0 -> AliyunFusionAuthEngine.runVerified((AliyunFusionAuthEngine) target, flag);
      default -> WebBundlePlugin.runCheck((WebBundlePlugin) target, flag);
    }
  }
}
