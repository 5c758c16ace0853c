/* Stand-in for the release shrinker's outlined string concatenation. */
package androidx.emoji2.text;

public final class u_2 {
    private u_2() {
    }

    public static String f(String a, String b) {
        return a + b;
    }
}
