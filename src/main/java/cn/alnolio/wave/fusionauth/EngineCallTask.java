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
    // Only kind 0 expects the inner class. Every other value expects an AliyunFusionAuthEngine.
    switch (kind) {
      case 0 -> {
        AliyunFusionAuthEngine$1.runTask((AliyunFusionAuthEngine$1) target);
      }
      default -> AliyunFusionAuthEngine.runTask((AliyunFusionAuthEngine) target);
    }
  }
}
