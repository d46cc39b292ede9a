package com.pritarel.app;

public final class BuildConfig {
  public static final String BASE_URL = "https://api.example";

  public static final String BUILD_ENV = "cloud";

  public static final boolean ALLOW_DEV_CODE = false;

  public static final String APPLICATION_ID = "com.pritarel.app";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cloud";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "0.1.55";
}
