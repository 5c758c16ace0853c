/* Stand-in for the release shrinker's name of an operation's state; b is SUCCESS. */
package u1;

public abstract class u_2 {
    public static final y_2 b = new y_2();
}
