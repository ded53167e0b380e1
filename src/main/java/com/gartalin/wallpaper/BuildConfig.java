package com.gartalin.wallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
