/*
 * Holds the reader's display preferences in one process-wide instance backed by one
 * SharedPreferences file named by SpNames.SP_NAME. loadLocal reads every field from that file,
 * using a default for each missing key; each setter updates its field and writes the matching key
 * with apply(). Getters only return the in-memory field, so loadLocal has to run before they
 * reflect stored values, and until then the field initialisers hold.
 */
package com.jr.bookstore.read;

import android.content.Context;
import android.content.SharedPreferences;

import com.jr.bookstore.pub.SpNames;

public class Settings {
    /**
     * Stored as an int and narrowed back to a byte on load; PAGE_STYLE_NONE's -1 keeps its sign
     * through the cast.
     */
    public static final byte PAGE_STYLE_SLIDE = 0;//滑动翻页
    public static final byte PAGE_STYLE_TRANSLATION = 1;//平移翻页
    public static final byte PAGE_STYLE_TURN = 2;//仿真翻页
    public static final byte PAGE_STYLE_CLIP = 3;//裁剪翻页
    public static final byte PAGE_STYLE_NONE = -1;//无动画翻页

    private byte pageStyle;
    /**
     * -1 is both the field default and the fallback in loadLocal.
     */
    private int screenOnTime = -1;//屏幕常亮的时间
    private boolean nightMode;//白天模式/夜间模式
    private int textSize = ReadSettingsFragment.DEFAULT_TEXT_SIZE;//文字大小
    /**
     * The same int serves as field default and as fallback in loadLocal, so changing one without
     * the other makes fresh and loaded values differ.
     */
    private int bgColor = -1051913;//阅读界面背景色
    /**
     * 0 until loadLocal runs, which also falls back to 0.
     */
    private float brightness;//亮度
    private boolean systemBrightness = true;//是否跟随系统亮度

    public void loadLocal(Context context){
        // Values read here replace whatever the fields held in memory, including values set before
        // this call.
        SharedPreferences sp = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE);
        // A missing key falls back to PAGE_STYLE_SLIDE.
        pageStyle = (byte)sp.getInt(SpNames.SETTINGS_BT_PAGE_STYLE.getName(), PAGE_STYLE_SLIDE);
        screenOnTime = sp.getInt(SpNames.SETTINGS_I_SCREEN_ON_TIME.getName(), -1);
        nightMode = sp.getBoolean(SpNames.SETTINGS_B_NIGHT_MODE.getName(), false);
        textSize = sp.getInt(SpNames.SETTINGS_I_TEXT_SIZE.getName(), ReadSettingsFragment.DEFAULT_TEXT_SIZE);
        bgColor = sp.getInt(SpNames.SETTINGS_I_BG_COLOR.getName(), -1051913);
        brightness = sp.getFloat(SpNames.SETTINGS_F_BRIGHTNESS.getName(), 0);
        systemBrightness = sp.getBoolean(SpNames.SETTINGS_B_SYSTEM_BRIGHTNESS.getName(), true);
    }

    public byte getPageStyle() {
        return pageStyle;
    }

    public void setPageStyle(Context context, byte pageStyle) {
        // apply() updates the shared in-memory preferences at once and writes to disk in the
        // background; the field is set first, so getPageStyle sees the new value immediately.
        this.pageStyle = pageStyle;
        SharedPreferences.Editor editor = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit();
        editor.putInt(SpNames.SETTINGS_BT_PAGE_STYLE.getName(), pageStyle);
        editor.apply();
    }

    public int getScreenOnTime() {
        return screenOnTime;
    }

    public void setScreenOnTime(Context context, int screenOnTime) {
        this.screenOnTime = screenOnTime;
        SharedPreferences.Editor editor = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit();
        editor.putInt(SpNames.SETTINGS_I_SCREEN_ON_TIME.getName(), screenOnTime);
        editor.apply();
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(Context context, boolean nightMode) {
        this.nightMode = nightMode;
        SharedPreferences.Editor editor = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(SpNames.SETTINGS_B_NIGHT_MODE.getName(), nightMode);
        editor.apply();
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(Context context, int textSize) {
        this.textSize = textSize;
        SharedPreferences.Editor editor = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit();
        editor.putInt(SpNames.SETTINGS_I_TEXT_SIZE.getName(), textSize);
        editor.apply();
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(Context context, int bgColor) {
        this.bgColor = bgColor;
        SharedPreferences.Editor editor = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit();
        editor.putInt(SpNames.SETTINGS_I_BG_COLOR.getName(), bgColor);
        editor.apply();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(Context context, float brightness) {
        this.brightness = brightness;
        SharedPreferences.Editor editor = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit();
        editor.putFloat(SpNames.SETTINGS_F_BRIGHTNESS.getName(), brightness);
        editor.apply();
    }

    public boolean isSystemBrightness() {
        return systemBrightness;
    }

    public void setSystemBrightness(Context context, boolean systemBrightness) {
        this.systemBrightness = systemBrightness;
        SharedPreferences.Editor editor = context.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(SpNames.SETTINGS_B_SYSTEM_BRIGHTNESS.getName(), systemBrightness);
        editor.apply();
    }

    /**
     * Built eagerly when the class loads; the private constructor keeps it the only instance,
     * shared by every caller.
     */
    private static Settings ourInstance = new Settings();

    public static Settings getInstance() {
        return ourInstance;
    }

    private Settings() {
    }
}
