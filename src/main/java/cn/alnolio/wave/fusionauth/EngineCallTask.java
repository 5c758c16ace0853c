package cn.alnolio.wave.fusionauth;

/** 按kind分派的无参延迟调用 */
public final class EngineCallTask implements Runnable {
  public final int kind;
  public final Object target;

  public EngineCallTask(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    // Kind 0 is the verify-failed retry. Every other value stops the scene.
    switch (kind) {
      case 0 -> {
        AliyunFusionAuthEngine.runVerifyFailedRetry((AliyunFusionAuthEngine) target);
      }
      default -> AliyunFusionAuthEngine.runStopScene((AliyunFusionAuthEngine) target);
    }
  }
}
