package com.veltezo.apptest;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.veltezo.apptest";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "0.2.61";
  public static final String DEFAULT_SERVER_URL = "https://server.example";
  // Cloud project number used for Play Integrity requests.
  public static final long PLAY_INTEGRITY_PROJECT = 0L;
  public static final String EXPECTED_SIGNING_SHA256 = "A4D0537D21CBFB3D7D23B64B96AE7E3F6D3ACE497EFBE70C769D162EC1C6B845";
}
