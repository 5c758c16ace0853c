/* Stand-in for the release shrinker's name of the tracing helpers, handed on to android.os.Trace. */
package u1;

import android.os.Trace;

public final class b0_2 {
    private b0_2() {
    }

    public static boolean L() {
        return Trace.isEnabled();
    }

    /** Section names are cut to Trace's limit of 127 characters. */
    public static String r0(String label) {
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
