package oa.UNI.E160826;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "oa.UNI.E160826";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.9";
  public static final int VERSION_CODE = 300;
  public static final String OAK = "YOUR_OAK_KEY";
}
