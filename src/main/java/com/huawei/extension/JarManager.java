/*
 * Manages the life of one external jar. Construction creates a Disposable named after the jar file
 * and registers it under the parent. loadJar builds a fresh JarLoader, getClassByLoader looks up a
 * service implementation through that loader, and unloadJar disposes the Disposable and closes the
 * loader. loadJar must run before the other two do anything; until then both just log, and the
 * lookup returns null.
 */
package com.huawei.extension;

import com.huawei.extension.model.JarInfo;
import com.huawei.extension.utils.Log;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.Locale;
import java.util.Objects;
import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Load or Unload jar.
 *
 */
public class JarManager {
    /**
     * jarLoader
     */
    private JarLoader jarLoader;

    /**
     * jar info
     */
    private final JarInfo jarInfo;

    /**
     * service disposable
     */
    private final Disposable disposable;

    /**
     * plugin disposable
     */
    private final Disposable parentDisposable;

    /**
     * Constructor.
     *
     * @param jarInfo jarInfo
     * @param parentDisposable parentDisposable
     */
    public JarManager(@NotNull JarInfo jarInfo, @NotNull Disposable parentDisposable) {
        this.jarInfo = jarInfo;
        this.parentDisposable = parentDisposable;
        this.disposable = Disposer.newDisposable(jarInfo.getJarFileName());
        // Because of this registration, disposing the parent also disposes this Disposable.
        Disposer.register(parentDisposable, this.disposable);
    }

    /**
     * Load jar.
     */
    public void loadJar() {
        Log.info("[JarManager] Load Jar.");
        this.jarLoader = new JarLoader(jarInfo);
    }

    /**
     * UnLoad jar.
     */
    public void unloadJar() {
        Log.info("[JarManager] Unload Jar.");
        if (Objects.isNull(jarLoader)) {
            Log.info("[JarManager] JarLoader is null.");
            return;
        }

        Disposer.dispose(disposable);
        jarLoader.close();
    }

    /**
     * get expect class in jar
     *
     * @param classType classType
     * @param <T> T
     * @return T
     */
    @Nullable
    public <T> T getClassByLoader(@NotNull Class<T> classType) {
        if (Objects.isNull(jarLoader)) {
            Log.info("[JarManager] Jar loader is null.");
            return null;
        }
        ClassLoader classLoader = jarLoader.getCreatedClassLoader();
        if (Objects.isNull(classLoader)) {
            Log.info("[JarManager] Class Loader is null.");
            return null;
        }
        try {
            // ServiceLoader reads the META-INF/services entries visible to the jar's loader,
            // including its parents, and creates implementations lazily while the loop iterates.
            ServiceLoader<T> impls = ServiceLoader.load(classType, classLoader);
            for (T impl : impls) {
                // Returns the first implementation found and ignores any others; if there are
                // none, the method falls through to null.
                return impl;
            }
        } catch (Exception e) {
            // Exceptions thrown during lookup or instantiation are logged and give null.
            Log.info(String.format(Locale.ROOT, "[JarManager] Load %s failed.", e));
        }
        return null;
    }

    public JarLoader getJarLoader() {
        return jarLoader;
    }

    public JarInfo getJarInfo() {
        return jarInfo;
    }

    public Disposable getDisposable() {
        return disposable;
    }

    public Disposable getParentDisposable() {
        return parentDisposable;
    }
}
