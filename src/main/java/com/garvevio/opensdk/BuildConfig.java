package com.garvevio.opensdk;

public final class BuildConfig {
  public static final boolean debug = false;

  public static final String applicationId = "com.garvevio.opensdk";

  public static final String buildType = "release";

  public static final String versionName = "2.1.1";
}
