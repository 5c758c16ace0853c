/* Stand-in for the release shrinker's name of the SUCCESS operation state. */
package u1;

public final class y_2 extends u_2 {
    @Override
    public String toString() {
        return "SUCCESS";
    }
}
