package com.belvania.spatio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
