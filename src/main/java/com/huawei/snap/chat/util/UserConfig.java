/*
 * Loads each file listed by FileUtils.getFillsByDir from the project's rules folder under the
 * project-level cache path into a caller-supplied map. Each file becomes one entry, keyed by the
 * part of its name before the first dot and holding its UTF-8 text.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.util.Constants;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserConfig {
    private static final Logger log = LoggerFactory.getLogger(UserConfig.class);

    /**
     * Reads a file as UTF-8 and returns an empty string when the file does not exist or reading
     * fails, so callers never get null.
     */
    @NotNull
    private static String readFileContent(String... path) {
        try {
            File file = org.apache.commons.io.FileUtils.getFile(path);
            if (!file.exists()) {
                log.info("File not exist {}", Arrays.toString(path));
                return "";
            }
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Failed to read file {}", path, e);
            return "";
        }
    }

    /**
     * 获取配置
     *
     * @param project  项目对象
     * @param metaInfo 返回的配置
     */
    public static void getConfig(Project project, Map<String, Object> metaInfo) {
        String basePath = project.getBasePath();
        List<File> fillsByDir = FileUtils.getFillsByDir(basePath + Constants.PROJECT_LEVEL_CACHE_PATH + "rules/");
        // 封装提示词规则的
        for (File file : fillsByDir) {
            // 取出.前面的字符串作为变量，无.时使用整个文件名
            String fileName = file.getName();
            int dotIndex = fileName.indexOf(".");
            // For example, "style.v2.md" gives the key "style", and "README" is used whole; two
            // files with the same prefix share one key, and the later one in list order wins.
            String key = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
            metaInfo.put(key, readFileContent(file.getPath()));
        }
    }
}
