package com.pelvono.vspy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
