package io.garvotor.player;

public final class BuildConfig {
    public static final boolean STANDALONE = false;
    public static final String APPLICATION_ID = "io.stream.tv";
    public static final String BUILD_TYPE = "debug";
    public static final String APK_URL = "https://tenant.example/Stream.apk";
    public static final String CONFIG_URL = "https://tenant.example/api/public/app-config";
    public static final String UPDATE_CHANNEL = "prod";
    public static final String FLAVOR = "stream";
    public static final String VERSION_NAME = "2.5.98";
    public static final int VERSION_CODE = 94;

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
