/*
 * Integer IDs for bindable property names, numbered consecutively from zero, with _all at zero.
 */
package com.jr.bookstore;

public class BR {
  public static final int _all = 0;

  public static final int onClickListener = 1;

  public static final int portrait = 2;

  public static final int state = 3;

  public static final int title = 4;
}
