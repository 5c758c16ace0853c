/* Plain stand-in for the release shrinker's name of ConstraintSet.Constraint. */
package x;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

public final class i {
    public int a = -1;
    public final Part b = new Part();
    public final Part c = new Part();
    public final Layout d = new Layout();
    public final Part e = new Part();
    /** Custom attributes by name. */
    public final HashMap<String, String> f = new HashMap<>();

    /** PropertySet, Motion or Transform: the tag's attributes by name. */
    public static class Part {
        public final HashMap<String, String> values = new HashMap<>();

        public void a(Context context, AttributeSet attrs) {
            for (int index = 0; index < attrs.getAttributeCount(); index++) {
                values.put(attrs.getAttributeName(index), attrs.getAttributeValue(index));
            }
        }
    }

    public static final class Layout extends Part {
        /** A guideline. */
        public boolean a;
        /** The helper type: 1 for a barrier. */
        public int h0;
    }
}
