package com.calrenex.capture;

/**
 * BuildConfig 常量类。
 */
public final class BuildConfig {

    /** 构建类型：debug 为 true，release 为 false。 */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** 应用包名。 */
    public static final String APPLICATION_ID = "com.calrenex.capture";

    /** 当前构建类型名。 */
    public static final String BUILD_TYPE = "debug";

    /** 应用版本号。 */
    public static final int VERSION_CODE = 19;
    /** 应用版本名。 */
    public static final String VERSION_NAME = "0.9.3";

    /** API 服务根地址（末尾带 / ）。 */
    public static final String API_BASE_URL = "https://api.example/tongue-health/";
}
