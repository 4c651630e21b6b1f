package app.findfirst;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "app.findfirst";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "0.7.3";
  public static final String FLAVOR = "direct";
  public static final boolean PLAY = false;
}
