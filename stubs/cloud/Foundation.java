/*
 * Part of the cloud stand-in: the endpoints the foundation part (codeelf, toolkit) calls. The plug-in repository lists
 * one newer build of the plug-in whose archive it also serves; the health checks of the API gateway answer on both
 * addresses (main and backup).
 */
package cloud;

final class Foundation {
    /** Version the repository offers; newer than the plug-in's own, so the update check finds it. */
    static final String OFFERED_VERSION = "1.1.0";

    private Foundation() {
    }

    /** The plug-in repository's list (updatePlugins.xml form). */
    static String plugins(CloudStandIn.Request request) {
        return "<plugins>\n"
            + "  <plugin id=\"com.huawei.codemate\" url=\"/download/plugin.zip\" version=\"" + OFFERED_VERSION + "\">\n"
            + "    <idea-version since-build=\"251\"/>\n"
            + "    <name>CodeArts Snap</name>\n"
            + "  </plugin>\n"
            + "</plugins>\n";
    }

    /** The archive of the offered build (an empty zip: the host installs nothing into itself). */
    static String pluginArchive(CloudStandIn.Request request) {
        return "PK\u0005\u0006" + "\u0000".repeat(18);
    }

    static String health(CloudStandIn.Request request) {
        return CloudStandIn.ok("UP");
    }
}
