/* Stand-in for the release shrinker's name of a type MediaMetadataHelper's constructor takes; it holds nothing. */
package v2;

public final class a_2 {
}
