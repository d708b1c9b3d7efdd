package com.alsalin.yaonv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.gomashio.animaearuke";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "airi";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "0.63.0";
}
