package com.evlalor.mymoonphase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evlalor.mymoonphasepro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.5.1.6";
  public static final boolean ISPAID = true;
}
