/* Stand-in for the release shrinker's name of the location options: a timeout and a max age, in ms. */
package q4;

public final class h {
    public final long a;
    public final long b;

    public h(long timeoutMs, long maxAgeMs) {
        a = timeoutMs;
        b = maxAgeMs;
    }
}
