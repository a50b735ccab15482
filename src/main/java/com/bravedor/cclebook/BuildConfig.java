package com.bravedor.cclebook;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravedor.cclebook";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_release";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "2.2";
  public static final boolean IS_PAD = false;
  public static final boolean USE_TEST = false;
  public static final String API_HOST = "http://books.example/mobile/";
  public static final String SERVER_IP = "http://books.example/";
}
