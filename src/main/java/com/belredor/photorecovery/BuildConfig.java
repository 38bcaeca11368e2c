package com.belredor.photorecovery;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belredor.photorecovery";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20211101;
  public static final String VERSION_NAME = "4.0.1101";
  public static final boolean LOG = Boolean.parseBoolean("false");
}
