/* Stand-in for the release shrinker's outlined PackageInfo.getLongVersionCode (API 28+). */
package compat;

import android.content.pm.PackageInfo;

public final class LongVersionCode {
    private LongVersionCode() {
    }

    public static long get(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
