package com.belreren.dynavox.phone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
