/*
 * Stand-in for the release shrinker's name of a view-bounds check: four relations of a child's
 * edges to its parent's, 3 bits each (GT 1, EQ 2, LT 4): childStart/parentStart at bit 0,
 * childStart/parentEnd at 4, childEnd/parentStart at 8, childEnd/parentEnd at 12.
 */
package f1;

public final class i1_2 {
    /** The mask of allowed relations. */
    public int a;
    public int b;
    public int c;
    public int d;
    public int e;

    private static int compare(int x, int y) {
        return x > y ? 1 : x == y ? 2 : 4;
    }

    /** For every group with a bit in the mask, the actual relation's bit is in the mask. */
    public boolean a() {
        int[] actual = {compare(d, b), compare(d, c), compare(e, b), compare(e, c)};
        for (int group = 0; group < 4; group++) {
            int allowed = (a >> (group * 4)) & 7;
            if (allowed != 0 && (allowed & actual[group]) == 0) return false;
        }
        return true;
    }
}
