/*
 * Part of the cloud stand-in: the extension mode's update service. It assigns extension jars found in the folder
 * named by -Dcloud.extension.jars (each jar's manifest names its id, version, languages and tasks:
 * Extension-Id, Extension-Version, Extension-Languages, Extension-Tasks) and no plug-in updates; the jars are
 * downloaded from /api/promptmaster-jar/<file name>.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

final class ExtensionModeEndpoints {
    private ExtensionModeEndpoints() {
    }

    /** The jars assigned to the user: every jar of the folder. */
    static String jarUpdateInfo(CloudStandIn.Request request, String baseUrl) {
        JSONArray jars = new JSONArray();
        String folder = System.getProperty("cloud.extension.jars");
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".jar"));
        for (File file : files == null ? new File[0] : files) {
            try (JarFile jar = new JarFile(file)) {
                Attributes attributes = jar.getManifest().getMainAttributes();
                JSONObject info = new JSONObject(true);
                info.put("jarId", attributes.getValue("Extension-Id"));
                info.put("jarName", file.getName());
                info.put("jarVersion", attributes.getValue("Extension-Version"));
                info.put("lanType", Arrays.asList(attributes.getValue("Extension-Languages").split(",")));
                info.put("taskType", Arrays.asList(attributes.getValue("Extension-Tasks").split(",")));
                info.put("downloadUrl", baseUrl + "/api/promptmaster-jar/" + file.getName());
                jars.add(info);
            } catch (IOException | RuntimeException e) {
                System.out.println("[cloud] skipping extension jar " + file + ": " + e);
            }
        }
        return CloudStandIn.ok(jars);
    }

    /** No plug-in has a newer version assigned. */
    static String pluginUpdateInfo(CloudStandIn.Request request) {
        JSONObject data = new JSONObject(true);
        data.put("updatePluginList", new JSONArray());
        return CloudStandIn.ok(data);
    }

    /** The bytes of a jar of the folder. */
    static void downloadJar(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(System.getProperty("cloud.extension.jars", ""), name);
        System.out.println("[cloud] GET " + exchange.getRequestURI().getPath());
        byte[] bytes = file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
