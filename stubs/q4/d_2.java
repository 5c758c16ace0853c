/* Stand-in for the release shrinker's name of the location timeout error. */
package q4;

public final class d_2 extends Exception {
    public d_2(String message, Throwable cause) {
        super(message, cause);
    }
}
