/*
 * Implements PushEngine over the static JPushInterface API. start sets the SDK's debug mode,
 * initialises it with the context and binds the given alias. stop unbinds that alias under the
 * same sequence number and then stops push. registrationId asks the SDK for its current id.
 */
package cn.alnolio.wave.jpush;

import android.content.Context;

import cn.alnolio.wave.widget.PushEngine;
import cn.jpush.android.api.JPushInterface;

/** PushEngine on the JPush SDK; WavePushPlugin loads it by name. Results arrive at PushReceiver. */
public final class JPushEngineImpl implements PushEngine {
  private static final int ALIAS_SEQUENCE = 1;

  @Override
  public void start(Context context, String alias, boolean debug) {
    JPushInterface.setDebugMode(debug);
    JPushInterface.init(context);
    JPushInterface.setAlias(context, ALIAS_SEQUENCE, alias);
  }

  @Override
  public void stop(Context context) {
    JPushInterface.deleteAlias(context, ALIAS_SEQUENCE);
    JPushInterface.stopPush(context);
  }

  @Override
  public String registrationId(Context context) {
    return JPushInterface.getRegistrationID(context);
  }
}
