/*
 * Writes a jar that holds only a ServiceLoader registration naming the nested test class, and
 * points a JarInfo at that file. The test then drives JarManager through lookup, load, lookup,
 * call and unload in that order. Before loading, no service is found. After loading, the returned
 * instance answers a pause trigger. After unloading, the manager's class loader no longer exposes
 * the registration.
 */
package com.huawei.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.extension.enums.JarResponseKey;
import com.huawei.extension.model.CommonExtractCondition;
import com.huawei.extension.model.JarInfo;
import com.huawei.extension.service.AbstractExtensionService;
import com.intellij.openapi.util.Disposer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An extension jar is loaded with ServiceLoader and preprocesses a request; unloading closes it. */
class ExtensionJarTest {
    /** The extension the jar names: it asks not to complete on a pause. */
    public static final class PauseInhibitingExtension extends AbstractExtensionService {
        /**
         * Sets INHIBIT_TRIGGER to true only for the trigger type "pause"; calling equals on the
         * literal makes a null trigger type give false rather than throw.
         */
        @Override
        public JSONObject doJarExtract(CommonExtractCondition condition) {
            JSONObject result = new JSONObject();
            result.put(JarResponseKey.INHIBIT_TRIGGER.getKey(), "pause".equals(condition.getTriggerType()));
            return result;
        }
    }

    @TempDir
    Path temp;

    @Test
    void loadsTheJarsExtensionAndUnloadsIt() throws Exception {
        Path jar = temp.resolve("ext-1.0.jar");
        // Both streams close before the manager reads the file, so the jar's central directory is
        // written and the archive is complete.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, new Manifest())) {
            // ServiceLoader looks for a file named after the service type's binary name under
            // META-INF/services, whose content is the implementing class name.
            jarOut.putNextEntry(new JarEntry("META-INF/services/" + AbstractExtensionService.class.getName()));
            jarOut.write(PauseInhibitingExtension.class.getName().getBytes(StandardCharsets.UTF_8));
            jarOut.closeEntry();
        }
        JarInfo info = new JarInfo();
        info.setJarId("ext");
        info.setJarVersion("1.0");
        info.setLanType(List.of("java"));
        info.setTaskType(List.of("codeGeneration"));
        info.setLocalPath(jar.toString());
        JarManager manager = new JarManager(info, Disposer.newDisposable());

        // No class loader holds the jar before loadJar, so the lookup gives null.
        assertNull(manager.getClassByLoader(AbstractExtensionService.class));
        manager.loadJar();
        AbstractExtensionService service = manager.getClassByLoader(AbstractExtensionService.class);
        assertNotNull(service);
        CommonExtractCondition condition = new CommonExtractCondition();
        condition.setTriggerType("pause");
        assertTrue(service.doJarExtract(condition).getBooleanValue(JarResponseKey.INHIBIT_TRIGGER.getKey()));
        // The expected file name is the last part of the local path set above.
        assertEquals("ext-1.0.jar", info.getJarFileName());
        manager.unloadJar();
        // After unloadJar the loader it created is expected to be closed, so the registration it
        // found during loading can no longer be found.
        assertNull(manager.getJarLoader().getCreatedClassLoader()
            .findResource("META-INF/services/" + AbstractExtensionService.class.getName()));
    }
}
