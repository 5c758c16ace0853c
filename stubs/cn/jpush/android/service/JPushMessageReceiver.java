/* Stand-in for the JPush client SDK's result receiver (see JPushInterface). */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

/**
 * Dispatches only registration and alias results; the SDK's receiver also reports messages and
 * notifications.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("register".equals(intent.getStringExtra("kind"))) {
            onRegister(context, intent.getStringExtra("regId"));
        } else if ("alias".equals(intent.getStringExtra("kind"))) {
            onAliasOperatorResult(context,
                    new JPushMessage(intent.getStringExtra("alias"), intent.getIntExtra("errorCode", -1)));
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }
}
