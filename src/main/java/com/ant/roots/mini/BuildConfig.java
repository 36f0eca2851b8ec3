package com.ant.roots.mini;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
