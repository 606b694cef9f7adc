// Stand-in for Google's flexbox-layout FlexDirection (com.google.android.flexbox, not served here).
package com.google.android.flexbox;

/** The direction FlexboxLayoutManager lays items in. */
public final class FlexDirection {
    /** Left to right, lines from top to bottom: the only direction the stand-in lays out. */
    public static final int ROW = 0;

    private FlexDirection() {
    }
}
