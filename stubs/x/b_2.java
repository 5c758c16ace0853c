/* Plain stand-in for the release shrinker's name of ConstraintAttribute's parser. */
package x;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;

public final class b_2 {
    private b_2() {
    }

    /** Keeps attributeName (or methodName) with the value of the tag's other attribute. */
    public static void a(Context context, XmlResourceParser parser, HashMap<String, String> custom) {
        String name = null;
        String value = null;
        for (int index = 0; index < parser.getAttributeCount(); index++) {
            String attribute = parser.getAttributeName(index);
            if ("attributeName".equals(attribute) || "methodName".equals(attribute)) name = parser.getAttributeValue(index);
            else value = parser.getAttributeValue(index);
        }
        if (name != null) custom.put(name, value);
    }
}
