package app.velriren;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.velriren.prod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodGeneric";
  public static final int VERSION_CODE = 1246;
  public static final String VERSION_NAME = "0.11.9";
  public static final String FLAVOR_env = "prod";
  public static final String FLAVOR_device = "generic";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
