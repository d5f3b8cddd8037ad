package com.cyvizo.xcs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cyvizo.xcs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xcsMobile";
  public static final int VERSION_CODE = 474;
  public static final String VERSION_NAME = "2.2.1";
  // Field from product flavor: xcsMobile
  public static final String FLAVOR_channel = "xcs";
  public static final String FLAVOR_device_type = "mobile";
}
