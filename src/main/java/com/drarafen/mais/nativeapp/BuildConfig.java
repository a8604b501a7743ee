package com.drarafen.mais.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String API_ORIGIN = "https://updates.example";
  public static final String APPLICATION_ID = "com.drarafen.mais.nativeapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.2-domain";
  public static final String DISTRIBUTION = "direct";
  public static final int VERSION_CODE = 11;
}
