/* Stand-in for the release shrinker's name of a no-argument block (Kotlin's Function0). */
package f5;

public interface a_2 {
    Object invoke();
}
