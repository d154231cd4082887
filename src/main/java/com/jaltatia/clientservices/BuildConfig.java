package com.jaltatia.clientservices;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaltatia.clientservices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "308.0.90";
  // Fields from build type: release
  public static final String BUILD_DATE = "2019-07-19";
  public static final String BUILD_ID = "CPCORE-CSDK6-ANDROID.512";
  public static final String BUILD_VERSION = "308.0.90";
  public static final boolean DESIGNER_BUILD = false;
  public static final boolean RELEASE_BUILD = true;
}
