package link.qingzhou.pad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "link.qingzhou.pad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qjRk356";
  public static final int VERSION_CODE = 472;
  public static final String VERSION_NAME = "1.472.04141148_X5qj";
  // Field from product flavor: qjRk356
  public static final String FLAVOR_hardware = "qj";
  // Field from product flavor: qjRk356
  public static final String FLAVOR_arcVersion = "rk356";
  public static final String branch = "master";
  public static final String commitId = "33a23b6f";
  public static final String buildTime = "2026-04-14 11:48:30";
  public static final Boolean hasWeb = true;
}
