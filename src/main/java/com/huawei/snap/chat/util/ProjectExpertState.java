/*
 * Keeps string settings for one project in a cache.properties file under the project's cache
 * folder, with one instance per Project. getInstance creates the instance on first use and removes
 * it when the project is disposed. setValue and getValue both reload the file into one shared
 * Properties object; setValue then sets its key and rewrites the whole file, so keys written
 * earlier survive. Because loading adds to the shared object, keys removed from the file by other
 * means stay visible until the instance is recreated.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.util.Constants;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * project expert state
 *
 */
public class ProjectExpertState {
    private static final Logger log = LoggerFactory.getLogger(ProjectExpertState.class);
    private final Project project;
    /**
     * In-memory copy of the file, filled by getValue and written back whole by setValue.
     */
    private Properties settingpRoperties = new Properties();
    /**
     * A plain HashMap with no locking: entries are removed when their project is disposed, and
     * concurrent getInstance calls are not synchronized.
     */
    private static final Map<Project, ProjectExpertState> projectMap = new HashMap<>();
    private static final String FILE_NAME = "cache.properties";
    private final String settingFilePath;

    /**
     * constructor
     *
     * @param project project
     */
    public ProjectExpertState(@NotNull final Project project) {
        this.project = project;
        // Construction fails with IllegalStateException when the project has no base path, via
        // getMasterTmpPath.
        settingFilePath = getMasterTmpPath() + FILE_NAME;
    }

    /**
     * get instance from project
     *
     * @param project project
     * @return ProjectExpertState
     */
    public static ProjectExpertState getInstance(@NotNull final Project project) {
        return projectMap.computeIfAbsent(project, key -> {
            ProjectExpertState state = new ProjectExpertState(key);
            // Registered with the project as parent, so the map entry is removed when the project
            // is disposed.
            Disposer.register(key, () -> projectMap.remove(key));
            return state;
        });
    }

    /**
     * set content to settingFilePath, key-content
     *
     * @param key      key
     * @param content  content
     */
    public void setValue(final String key, final String content) {
        File settingFile = new File(settingFilePath);
        File parentDir = settingFile.getParentFile();
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            log.error("Failed to create directory:  path = {}", parentDir);
            return;
        }
        // if file is not exist, create it
        Path targetFile = Path.of(settingFilePath);
        // A new file has nothing to reload; an existing one is loaded through getValue, whose
        // return value is ignored, so other keys are kept when the file is rewritten.
        if (!Files.exists(targetFile)) {
            try {
                Files.createFile(targetFile);
            } catch (IOException e) {
                // Failure here is only logged; the FileOutputStream below creates the file anyway
                // when it can.
                log.warn("createFile fail, path = {}", targetFile);
            }
        } else {
            getValue(key);
        }

        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(settingFilePath),
                StandardCharsets.UTF_8);) {
            settingpRoperties.setProperty(key, content);
            // store rewrites the entire file with every key held in memory, preceded by a
            // timestamp comment line.
            settingpRoperties.store(writer, null);
        } catch (FileNotFoundException exception) {
            log.error("FileNotFoundException: message = {}, error = {}", exception.getMessage(), exception);
        } catch (IOException exception) {
            log.error("IOException: message = {}, error = {}", exception.getMessage(), exception);
        }
    }


    /**
     * get value from settingFilePath by key
     *
     * @param key  key key
     * @return String
     */
    public String getValue(final String key) {
        if (key == null) {
            return null;
        }
        File file = new File(settingFilePath);
        // A missing file gives null without touching the in-memory properties.
        if (!file.exists()) {
            log.info("File not found. path = {}", settingFilePath);
            return null;
        }

        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(settingFilePath));
                Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            // load adds to the existing properties rather than replacing them.
            settingpRoperties.load(reader);
            return settingpRoperties.getProperty(key);
        } catch (FileNotFoundException exception) {
            log.error("FileNotFoundException: message = {}, error = {}", exception.getMessage(), exception);
        } catch (IOException exception) {
            log.error("IOException: message = {}, error = {}", exception.getMessage(), exception);
        }

        return null;
    }

    /**
     * 获取主工程workspace目录的临时文件目录
     *
     * @return 主工程workspace目录的临时文件目录
     */
    public final String getMasterTmpPath() {
        String basePath = project.getBasePath();
        if (basePath == null) {
            throw new IllegalStateException("Base path is null for project: " + project);
        }
        // The constant is appended to the base path with no separator added here.
        return basePath + Constants.PROJECT_LEVEL_CACHE_PATH;
    }

    /**
     * 获取项目级缓存目录下rules目录的相对路径
     *
     * @return 临时文件目录/rules/
     */
    public final String getFolderPath() {
        // Unlike getMasterTmpPath this has no base path, giving a path relative to the project
        // root that ends in a separator.
        return Constants.PROJECT_LEVEL_CACHE_PATH + "rules" + File.separator;
    }
}
