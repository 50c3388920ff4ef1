package com.b9x.controller;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.magcooler.binghuan.x";
  public static final String BUILD_TYPE = "debug";
  public static final boolean B9X_INTEGRITY_GUARD_ENABLED = true;
  public static final String B9X_TRUSTED_CERT_SHA256 = "";
  public static final boolean B9X_REQUIRE_PINNED_SIGNER = false;
  public static final String B9X_SOURCE_PROVENANCE = "BINGHUAN_X_OFFICIAL_SOURCE_V1";
  public static final String BHX_UPDATE_MANIFEST_URL = "https://updates.example/version.json";

  public static final int VERSION_CODE = 340;
  public static final String VERSION_NAME = "1.1.0";
  public static final boolean DEBUG = false;
}
