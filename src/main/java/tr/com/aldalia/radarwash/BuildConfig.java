package tr.com.aldalia.radarwash;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tr.com.aldalia.radarwash.servis";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.2.10";
  public static final int VERSION_CODE = 14;
  /** Dashboard taban URL'i. */
  public static final String DIST_BASE_URL = "https://dist.example/radarwash";
  /** Geliştirme kancaları. */
  public static final Boolean DEV_HOOKS = false;
}
