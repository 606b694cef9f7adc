/*
 * Application object that creates two empty long-keyed string maps as shared static fields, keeps
 * a static reference to itself, and installs a crash handler at startup.
 */
package com.jr.bookstore;

import android.app.Application;
import android.util.LongSparseArray;

public class MyApplication extends Application {
  public static LongSparseArray<String> downloadNames;
  public static LongSparseArray<String> downloadPaths;
  public static MyApplication myApp;

  @Override
  public void onCreate() {
    super.onCreate();

    downloadNames = new LongSparseArray<>();
    downloadPaths = new LongSparseArray<>();
    // myApp stays null until this runs, so no static reader may use it earlier.
    myApp = this;

    //异常捕获器
    CrashHandlerUtil.getInstance().init(this);
  }
}
