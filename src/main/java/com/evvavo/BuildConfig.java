package com.evvavo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.evvavo";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.evvavo";
  public static final String BUILD_TYPE = "release";
  public static final String ARC_VER = "3.1";
  public static final String FLAVOR = "arc31pro";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
