package com.veltezo.capturecore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "com.veltezo.capturecore";

  public static final String BUILD_TYPE = "debug";

  public static final String EXPECTED_SIGNING_SHA256 = "";
}
