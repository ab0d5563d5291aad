package com.galtevex.weyiandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galtevex.weyiandroid.weyidalprovider";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "provider";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "3.1.5-weyidalprovider";
}
