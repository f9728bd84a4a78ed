package fr.elmelor.alerte;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "fr.elmelor.alerte";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "0.2";

  public static final String SERVER_URL = System.getProperty("alerte.server", "https://notify-service.example");
}
