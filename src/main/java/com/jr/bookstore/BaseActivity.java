/*
 * Base screen for subclasses: on creation it locks the orientation to portrait and draws a
 * translucent black status bar through Tools.
 */
package com.jr.bookstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jr.bookstore.pub.Tools;

/**
 * Suppresses the lint warning for an activity that is not registered in the manifest.
 */
@SuppressLint("Registered")
public class BaseActivity extends Activity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Alpha 0x3c is 60 of 255, roughly 24% opaque black.
    super.onCreate(savedInstanceState);
    //设置屏幕方向为竖屏
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    //设置半透明的黑色状态栏
    Tools.setStatusBar(this, Color.argb(0x3c, 0, 0, 0), false);
  }

}
