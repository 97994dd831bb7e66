package com.pelnenor.ncheckcloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnenor.facecheck";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "facecheck";
  public static final int VERSION_CODE = 183;
  public static final String VERSION_NAME = "5.1.1.183";
  public static final boolean PERSONAL_ONLY = false;
  public static final boolean CLOUD_ENABLED = true;
  public static final boolean V4_ENABLED = false;
  public static final boolean ON_PREMISE_ENABLED = true;
  public static final String CN_CLOUD_URL = "service-a.example";
  public static final String NET_CLOUD_URL = "service-b.example";
  public static final String STANDARD_CLIENT_DOWNLOAD_URL = "";
}
