package com.qualazo.iteacherphone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
