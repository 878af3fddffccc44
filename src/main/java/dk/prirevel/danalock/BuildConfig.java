package dk.prirevel.danalock;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.prirevel.ekey.MyLock";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mylock";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "3.0.13";
}
