/* Stand-in for the release shrinker's name of ContextCompat's foreground-service start. */
package c0;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class a_2 {
    private a_2() {
    }

    public static void p(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
