/*
 * Returns true for any tab index, the default answer for onTabPreSelected.
 */
package com.jr.bookstore.custom;

public abstract class CustomTabLayout$OnTabSelectedListener$$CC {
    public static boolean onTabPreSelected(CustomTabLayout.OnTabSelectedListener _this, int tabIndex) {
        return true;
    }
}
