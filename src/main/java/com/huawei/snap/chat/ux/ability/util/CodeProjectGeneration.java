/*
 * Writes the configuration files of a new module under the project base path: module config, page
 * list, mock config, build profile and package file. generateJson turns the model objects into
 * maps through convertToMap and places the values at JSON paths. It hands each serialized document
 * to writeAndFormat, which writes it as UTF-8 and reports failures through an IDE notification. A
 * failed write does not stop the remaining files.
 */
package com.huawei.snap.chat.ux.ability.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.huawei.snap.chat.ux.ability.model.FileType;
import com.huawei.snap.chat.ux.ability.model.ModuleInfo;
import com.huawei.snap.chat.ux.ability.model.PackageInfo;
import com.huawei.snap.chat.ux.ability.model.TargetInfo;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CodeProjectGeneration
 */
public class CodeProjectGeneration {
    private static final Logger LOGGER = LoggerFactory.getLogger(CodeProjectGeneration.class);


    /**
     * Generate config json files.
     *
     * @param project project
     * @param moduleInfo moduleInfo
     * @param packageInfo packageInfo
     * @param targetInfos targetInfos
     */
    public static void generateJson(
        @NotNull Project project,
        @NotNull ModuleInfo moduleInfo,
        @NotNull PackageInfo packageInfo,
        @NotNull List<TargetInfo> targetInfos) {
        // Each non-null field of moduleInfo becomes a key under 'module'.
        Map<String, Object> moduleMap = convertToMap(moduleInfo);
        JSONObject moduleObject = new JSONObject();
        moduleMap.forEach((key, value) -> JSONPath.set(moduleObject, "$.module." + key, value));
        // Set after the field copy, so this reference replaces any 'pages' value copied from
        // moduleInfo; the page list itself goes to the separate pages file below.
        JSONPath.set(moduleObject, "$.module.pages", "$profile:main_pages");
        // Every path is the project base path, then the module name, then the fixed relative path
        // of the file type.
        Path modulePath = Paths.get(project.getBasePath(), moduleInfo.getName(), FileType.MODULE_CONFIG.getPath());
        writeAndFormat(modulePath, moduleObject.toString(), project);

        JSONObject pagesObject = new JSONObject();
        JSONPath.set(pagesObject, "$.src", moduleInfo.getPages());
        Path pagesPath = Paths.get(project.getBasePath(), moduleInfo.getName(), FileType.PAGES_CONFIG.getPath());
        writeAndFormat(pagesPath, pagesObject.toString(), project);

        Path mockPath = Paths.get(project.getBasePath(), moduleInfo.getName(), FileType.MOCK_CONFIG.getPath());
        // The mock config is always written as an empty object.
        writeAndFormat(mockPath, "{}", project);

        JSONObject buildObject = new JSONObject();
        // The targets array is created first so arrayAdd has an array to append to; with no
        // targets the file holds an empty array.
        JSONPath.set(buildObject, "$.targets", new JSONArray());
        targetInfos.forEach(v -> JSONPath.arrayAdd(buildObject, "$.targets", convertToMap(v)));
        Path buildPath = Paths.get(project.getBasePath(), moduleInfo.getName(), FileType.BUILD_PROFILE.getPath());
        writeAndFormat(buildPath, buildObject.toString(), project);

        Map<String, Object> packageMap = convertToMap(packageInfo);
        JSONObject packageObject = new JSONObject();
        // Package fields go at the top level, unlike module fields, which sit under 'module'.
        packageMap.forEach((key, value) -> JSONPath.set(packageObject, "$." + key, value));
        Path packagePath = Paths.get(project.getBasePath(), moduleInfo.getName(), FileType.OH_PACKAGE.getPath());
        writeAndFormat(packagePath, packageObject.toString(), project);
    }

    /**
     * write context to filePath and reformat
     *
     * @param filePath filePath
     * @param context context
     * @param project project
     */
    private static void writeAndFormat(Path filePath, String context, @NotNull Project project) {
        // An empty string is never written; the user gets an error notification instead.
        if (context.isEmpty()) {
            LOGGER.warn("File context is empty.");
            NotificationGroupManager.getInstance().getNotificationGroup("Vcs Notifications")
                .createNotification("UX code generation", String.format("Save file %s failed! Please check file content is not null.", filePath.getFileName().toString()),
                    NotificationType.ERROR)
                .notify(project);
            return;
        }
        try {
            // Writes the whole text as UTF-8 bytes in place of any earlier content.
            FileUtil.writeToFile(filePath.toFile(), context.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write failures are logged and reported to the user; generateJson goes on with the
            // remaining files.
            LOGGER.error("writeAndFormat failed for {}", filePath, e);
            NotificationGroupManager.getInstance().getNotificationGroup("Vcs Notifications")
                .createNotification("UX code generation", String.format("Save file %s failed! %s", filePath.getFileName().toString(), e.getMessage()),
                    NotificationType.ERROR)
                .notify(project);
        }
    }

    /**
     * Uses only the fields declared on the runtime class itself, not inherited ones, keyed by
     * field name; null values are left out so they never reach the JSON.
     */
    private static Map<String, Object> convertToMap(@NotNull Object o) {
        Map<String, Object> map = new HashMap<>();
        // If a field cannot be read, the error is logged and the map collected up to that point is
        // returned.
        try {
            for (Field field : o.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(o) != null) {
                    map.put(field.getName(), field.get(o));
                }
            }
        } catch (IllegalAccessException e) {
            LOGGER.error("Failed to generate the project file. Check whether you have tried to write code in recent years.");
            LOGGER.error(e.fillInStackTrace().getMessage());
        }
        return map;
    }
}
