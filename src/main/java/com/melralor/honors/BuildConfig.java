package com.melralor.honors;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melralor.honors";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.4.2";
  public static final int VERSION_CODE = 80;
}
