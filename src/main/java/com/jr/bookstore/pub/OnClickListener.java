/*
 * Callback that reports a click by the clicked item's position.
 */
package com.jr.bookstore.pub;

public interface OnClickListener {
    void onClick(int pos);
}
