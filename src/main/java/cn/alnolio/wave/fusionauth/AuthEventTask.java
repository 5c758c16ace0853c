/*
 * Defers one of three AliyunFusionAuthEngine callbacks, chosen by kind: 0 (token-auth failure) and
 * 1 (template finish) cast event to AlicomFusionEvent, and any other kind runs token-auth success
 * with event cast to Activity.
 */
package cn.alnolio.wave.fusionauth;

import android.app.Activity;

import com.alicom.fusion.auth.error.AlicomFusionEvent;

/** 按kind分派认证相关的延迟调用 */
public final class AuthEventTask implements Runnable {
  public final int kind;
  public final AliyunFusionAuthEngine owner;
  public final Object event;

  public AuthEventTask(AliyunFusionAuthEngine owner, Object event, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.event = event;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0 -> AliyunFusionAuthEngine.runTokenAuthFailure(owner, (AlicomFusionEvent)event);
      case 1 -> AliyunFusionAuthEngine.runTemplateFinish(owner, (AlicomFusionEvent)event);
      default -> AliyunFusionAuthEngine.runTokenAuthSuccess(owner, (Activity)event);
    }
  }
}
