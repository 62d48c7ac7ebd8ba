package com.lorvarix.android.mcc;

// declares the application's custom permissions
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorvarix.android.mcc.permission.C2D_MESSAGE";
    }
}
