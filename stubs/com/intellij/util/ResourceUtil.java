/* Stand-in for the IntelliJ Platform's ResourceUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static InputStream getResourceAsStream(ClassLoader loader, String basePath, String fileName) {
        String path = basePath.isEmpty() ? fileName : basePath.replaceAll("/+$", "") + "/" + fileName;
        return loader.getResourceAsStream(path.replaceAll("^/+", ""));
    }

    public static String loadText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
