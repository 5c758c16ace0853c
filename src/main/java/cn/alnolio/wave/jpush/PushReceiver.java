/*
 * Forwards two JPush callbacks to PushState: the registration id when the device registers, and
 * after each alias operation the alias together with whether it succeeded.
 */
package cn.alnolio.wave.jpush;

import android.content.Context;

import cn.alnolio.wave.widget.PushState;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** Hands the push SDK's registration id and alias results to PushState. */
public final class PushReceiver extends JPushMessageReceiver {
  @Override
  public void onRegister(Context context, String registrationId) {
    PushState.registered(context, registrationId);
  }

  @Override
  public void onAliasOperatorResult(Context context, JPushMessage message) {
    // Error code 0 is the only success.
    PushState.aliasResult(context, message.getAlias(), message.getErrorCode() == 0);
  }
}
