/*
 * Compile-time settings for one build: package name, bundled wallpaper file, product type and demo
 * flag, menu toggles, rendering overrides, system bar options, an authentication key and the
 * native library name.
 */
package com.gartalin.engine;

/**
 * Each field is a static final primitive or String literal, so Java inlines the value into every
 * class that reads it. Changing one needs those classes recompiled, not just this one.
 */
public class VireBuildConfig {

    // most common
    static final public String   PACKAGE_NAME = "com.gartalin.wallpaper_gp_photoframe";
    static final public String   WALLPAPER_FILENAME = "model1_wp__l1.jpg";
    static final public String   PRODUCT_WEBSITE = "http://www.wallpaper-maker.example";
    static final public String   PRODUCT_TYPE = "free";
    static final public boolean  DEMO_MODE = false;

    // Source code options
    static final public boolean  ENABLE_WALLPAPER_MENU = true;
    static final public boolean  ENABLE_LOADING_LOGO = false;
    static final public boolean  ENABLE_OPTIONS_MENU = true;

    static final public boolean ENABLE_TOGGLE_GROUP_LOCK_MENU = false;
    static final public boolean ENABLE_LOCK_COMBINATION_MENU = false;

    static final public boolean ENABLE_VIRE_WALLPAPER_MENU = false;

    static final public boolean ENABLE_SCREEN_MANAGER_MENU = true;
    static final public boolean ENABLE_ADD_MENU = true;

    static final public boolean  WATCHDOG_ENABLED = false;

    // Quality options
    static final public boolean  FORCE_WALLPAPER_8888 = false;
    static final public boolean  FORCE_WALLPAPER_TOUCH = true;
    static final public boolean  FORCE_WALLPAPER_OFFSET = true;
    static final public boolean  FORCE_SYSTEM_WALLPAPER = false;
    static final public boolean  FORCE_NO_DEPTH_BUFFER = false;
    static final public boolean  FORCE_SYSTEM_BACK_BUTTON = false;
    static final public boolean  ENABLE_WIDGET_TOUCH_FILTER = false;

    /**
     * Only a flag here; what keeping data in the APK changes is decided by code that reads it.
     */
    static final public boolean  KEEP_DATA_IN_APK = true;

    // Status bar / navigation bar options
    static final public boolean  ENABLE_STATUS_BAR = true;
    static final public boolean  ENABLE_NAVIGATION_BAR = true;

    static public final boolean  FIT_TO_SYSTEM_WINDOWS = false;
    static public final boolean ENABLE_SCROLLABLE_WALLPAPER = true;

    static public final String AUTH_LVL_KEY = "";

    /**
     * A base name without a "lib" prefix or ".so" suffix, the form System.loadLibrary expects.
     */
    public static final String SO_LIBRARY_NAME = "vle_wallpaper";

}
