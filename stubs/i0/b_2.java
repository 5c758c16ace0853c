/* Stand-in for the release shrinker's name of LocationListenerCompat. */
package i0;

import android.location.LocationListener;

public interface b_2 extends LocationListener {
}
