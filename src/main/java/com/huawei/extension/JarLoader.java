/*
 * Wraps one jar in its own URLClassLoader. The constructor turns the JarInfo local path into a
 * file URL and builds the loader at once, so the loader lives as long as the object, or is null
 * when no URL could be made. Callers get it through getCreatedClassLoader and call close when done
 * to release it.
 */
package com.huawei.extension;

import com.huawei.extension.model.JarInfo;
import com.huawei.extension.utils.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Load external jar class loader.
 *
 */
public class JarLoader {

    /**
     * Null when the local path was blank or gave a malformed URL; close and callers must allow for
     * that.
     */
    private final URLClassLoader createdClassLoader;

    private final JarInfo jarInfo;

    /**
     * Constructor.
     *
     * @param jarInfo jarInfo
     */
    public JarLoader(@NotNull JarInfo jarInfo) {
        this.jarInfo = jarInfo;
        this.createdClassLoader = getJarClassLoader(jarInfo);
    }

    /**
     * Create URLClassLoader from jar info.
     *
     * @param jarInfo jarInfo
     * @return URLClassLoader
     */
    @Nullable
    private URLClassLoader getJarClassLoader(@NotNull JarInfo jarInfo) {
        URL jarUrl = getJarUrl(jarInfo);

        if (Objects.isNull(jarUrl)) {
            return null;
        }
        ClassLoader parentClassLoader = JarLoader.class.getClassLoader();
        // The parent is this plugin's loader, so classes the jar shares with the plugin resolve to
        // the plugin's copies through the usual parent-first delegation.
        return new URLClassLoader(new URL[]{jarUrl}, parentClassLoader);
    }

    private @Nullable URL getJarUrl(@NotNull JarInfo jarInfo) {
        if (StringUtils.isBlank(jarInfo.getLocalPath())) {
            return null;
        }
        try {
            String localPath = jarInfo.getLocalPath();
            String protocol = "file";
            // A local path of /tmp/a.jar gives file:/tmp/a.jar; the path is joined as is, without
            // escaping.
            String urlStr = protocol + ":" + localPath;
            return new URL(urlStr);
        } catch (MalformedURLException e) {
            Log.info("[JarLoader] Construct jar url error.", e);
            return null;
        }
    }

    /**
     * Need to close URL class loader.
     */
    public void close() {
        if (Objects.isNull(createdClassLoader)) {
            return;
        }
        try {
            createdClassLoader.close();
        } catch (IOException e) {
            Log.info("[JarLoader] Close class loader error.", e);
        }
    }

    public URLClassLoader getCreatedClassLoader() {
        return createdClassLoader;
    }

    public JarInfo getJarInfo() {
        return jarInfo;
    }
}
