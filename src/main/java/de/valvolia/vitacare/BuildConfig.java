package de.valvolia.vitacare;

/**
 * Constants for the current build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.valvolia.vitacare";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 1;
    public static final String SERVER = "https://server.example";
}
