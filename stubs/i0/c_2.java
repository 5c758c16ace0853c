/* Stand-in for the release shrinker's name of LocationManagerCompat's listener-wrapper map,
   keyed by the listener that each wrapper is made for. */
package i0;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class c_2 {
    public static final Map<Object, WeakReference<Object>> a = new WeakHashMap<>();

    private c_2() {
    }
}
