// Stand-in for Google's flexbox-layout FlexWrap (com.google.android.flexbox, not served here).
package com.google.android.flexbox;

/** Whether FlexboxLayoutManager starts a new line when an item does not fit. */
public final class FlexWrap {
    /** All items on one line. */
    public static final int NOWRAP = 0;
    /** A new line for an item that does not fit. */
    public static final int WRAP = 1;

    private FlexWrap() {
    }
}
