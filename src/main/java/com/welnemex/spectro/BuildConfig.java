package com.welnemex.spectro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welnemex.sw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sherwinPlayStore";
  public static final int VERSION_CODE = 1407050213;
  public static final String VERSION_NAME = "14.7.5.27";
  public static final String CAS_PLATFORM_ID = "bae29552fea";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String FLAVOR_brand = "sherwin";
  public static final String FLAVOR_deployment = "playStore";
  public static final String THEME = "sherwin";
  public static final boolean is_china_target = false;
}
