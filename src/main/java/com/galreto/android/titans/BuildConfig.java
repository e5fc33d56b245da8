package com.galreto.android.titans;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.galreto.android.titans";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "distribution";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "1.0.21";
  public static final boolean DEBUG = false;
  public static final String GIT_REVISION = "7baa8ff";
}
