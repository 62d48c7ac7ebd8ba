package com.lorvarix.android.mcc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
