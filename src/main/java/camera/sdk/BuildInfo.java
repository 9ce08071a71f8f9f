/*
 * Holds fixed build constants for this library: a debug flag, library id, build type, flavor,
 * version code and version name.
 */
package camera.sdk;

public final class BuildInfo {

    public static final boolean DEBUG = false;

    public static final String LIBRARY_ID = "com.xiaomi.camera.sdk";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 110;

    public static final String VERSION_NAME = "1.1.0";

}
