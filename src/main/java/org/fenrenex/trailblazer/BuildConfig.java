package org.fenrenex.trailblazer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.fenrenex.trailblazer.prod";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 920;
  public static final String VERSION_NAME = "1.1.6";
  public static final boolean DEBUG_MODE = false;
  public static final boolean FREE_MODE = false;
  public static final boolean RECORD_GPS_TRACE = false;
}
