/*
 * Stand-in for the release shrinker's name of a view-bounds callback over a real ViewGroup's
 * children and padding: kind 0 horizontal, any other vertical.
 */
package f1;

import android.view.View;
import android.view.ViewGroup;

public final class j0 {
    public final int a;
    /** The children's holder, which is this callback. */
    public final j0 b = this;
    private final ViewGroup parent;

    public j0(int kind, ViewGroup parent) {
        this.a = kind;
        this.parent = parent;
    }

    public View u(int index) {
        return parent.getChildAt(index);
    }

    public int d() {
        return a == 0 ? parent.getPaddingLeft() : parent.getPaddingTop();
    }

    public int c() {
        return a == 0 ? parent.getWidth() - parent.getPaddingRight() : parent.getHeight() - parent.getPaddingBottom();
    }

    public int b(View child) {
        return a == 0 ? child.getLeft() : child.getTop();
    }

    public int a(View child) {
        return a == 0 ? child.getRight() : child.getBottom();
    }
}
