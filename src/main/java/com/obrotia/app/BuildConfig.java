package com.obrotia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obrotia.app";
  public static final String BUILD_TYPE = "cloudflareBeta";
  public static final String VERSION_NAME = "1.5.0-beta91-cloudflare-preview";
  public static final int VERSION_CODE = 118;
  public static final String DATA_NAMESPACE = "cloudflare-v1";
  public static final String GALLERY_BASE_URL = "https://gallery.photostudio.example";
}
