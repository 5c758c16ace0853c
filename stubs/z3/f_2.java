/* Stand-in for the release shrinker's name of a type MediaMetadataHelper's constructor takes; it holds nothing. */
package z3;

public final class f_2 {
}
