package com.pelvono.wivi.protocol;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
