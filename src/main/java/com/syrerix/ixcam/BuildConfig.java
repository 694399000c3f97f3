package com.syrerix.ixcam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.syrerix.ixcam";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 623;

  public static final String VERSION_NAME = "1.1.78";

  public static final String UTSVersion = "46384644313438";

  public static final String OAK = "YOUR_OAK_KEY";
}
