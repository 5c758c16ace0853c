/* Stand-in for the release shrinker's name of the FAILURE operation state. */
package u1;

public final class x_2 extends u_2 {
    public final Throwable a;

    public x_2(Throwable error) {
        a = error;
    }

    @Override
    public String toString() {
        return "FAILURE (" + a.getMessage() + ")";
    }
}
