package ro.telnera.noteincatalogparinte;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ro.telnera.noteincatalogelev";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "elev";

  public static final int VERSION_CODE = 68;

  public static final String VERSION_NAME = "7.33 - elev";

  public static final boolean isElev = true;
}
