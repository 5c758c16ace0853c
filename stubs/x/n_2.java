/*
 * Plain stand-in for the release shrinker's name of ConstraintLayout's ConstraintSet: each
 * Constraint keyed by its id, its parts' attributes kept as they are written.
 */
package x;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

public final class n_2 {
    public final HashMap<Integer, i> c = new HashMap<>();

    /** A Constraint from a tag's attributes; its id comes from the android:id attribute. */
    public static i d(Context context, AttributeSet attrs, boolean override) {
        i constraint = new i();
        for (int index = 0; index < attrs.getAttributeCount(); index++) {
            if (!"id".equals(attrs.getAttributeName(index))) continue;
            String value = attrs.getAttributeValue(index);
            int slash = value.indexOf('/');
            constraint.a = slash >= 0
                    ? context.getResources().getIdentifier(value.substring(slash + 1), "id", context.getPackageName())
                    : Integer.parseInt(value.substring(1));
        }
        return constraint;
    }
}
