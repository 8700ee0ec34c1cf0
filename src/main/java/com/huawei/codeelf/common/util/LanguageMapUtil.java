package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.model.LanguageMap;
import com.huawei.codeelf.common.model.LanguageMapEnum;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps file extensions to the language ids the service knows and to the language names of the telemetry. The user
 * can add or change mappings in languageMap.json in the user-level folder of the plug-in.
 */
public final class LanguageMapUtil {
    private static final Logger log = LoggerFactory.getLogger(LanguageMapUtil.class);

    private static final String CUSTOMIZED_CONFIG = "languageMap.json";

    /**
     * Keys are lower-case extensions. The map is concurrent because user mappings can be added
     * while lookups run.
     */
    private static final Map<String, LanguageMap> EXT_MAP = new ConcurrentHashMap<>();

    static {
        for (LanguageMapEnum item : LanguageMapEnum.values()) {
            LanguageMap map = new LanguageMap();
            map.setExtension(item.getExtension());
            map.setLanguage(item.getLanguage());
            map.setTelemetry(item.getTelemetry());
            // Built-in extensions go in as the enum gives them, but lookups lower-case the key, so
            // a built-in with upper-case letters is never found.
            EXT_MAP.put(item.getExtension(), map);
        }
    }

    private LanguageMapUtil() {
    }

    /**
     * Language id of the extension; an unknown extension is returned as it is (lower case), no extension gives "".
     */
    public static String getLanguageFromExt(String ext) {
        if (StringUtils.isBlank(ext)) {
            return "";
        }
        String key = ext.toLowerCase(Locale.ROOT);
        LanguageMap map = EXT_MAP.get(key);
        // An unknown "XYZ" gives "xyz", not "".
        return map == null ? key : map.getLanguage();
    }

    /**
     * Language name of the extension for telemetry; "" when it has none.
     */
    public static String getTelemetryFromExt(String ext) {
        if (StringUtils.isBlank(ext)) {
            return "";
        }
        LanguageMap map = EXT_MAP.get(ext.toLowerCase(Locale.ROOT));
        return map == null || map.getTelemetry() == null ? "" : map.getTelemetry();
    }

    /**
     * Language name for telemetry of a language id; the id itself when no mapping names it.
     */
    public static String getTelemetryFromLanguage(String language) {
        if (StringUtils.isBlank(language)) {
            return "";
        }
        // The map's value order is not fixed. When several extensions share a language id with
        // different telemetry names, which one wins is undefined.
        return EXT_MAP.values().stream()
            .filter(map -> language.equalsIgnoreCase(map.getLanguage()) && StringUtils.isNotBlank(map.getTelemetry()))
            .map(LanguageMap::getTelemetry)
            .findFirst()
            .orElse(language);
    }

    /**
     * Language id of the file, from its extension.
     */
    public static String getLanguage(PsiFile psiFile) {
        if (psiFile == null) {
            return "";
        }
        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile != null) {
            // The virtual file's extension is used; the name is split only when the PSI file has
            // no virtual file.
            return getLanguageFromExt(virtualFile.getExtension());
        }
        String name = psiFile.getName();
        int dot = name.lastIndexOf('.');
        // "Makefile" has no dot and gives "". "a.b.Py" gives the language of "py".
        return dot < 0 ? "" : getLanguageFromExt(name.substring(dot + 1));
    }

    /**
     * Reads the user's mappings (a JSON list of {extension, language, telemetry}) and adds them over the built-in
     * ones. A missing file changes nothing.
     */
    public static void readCustomizedLanguageConfig() {
        // The folder under the user home comes from the plug-in's properties, and is ".snap" when
        // that property is unset.
        String root = VersionUtil.getProperty("userLevelRootName", ".snap");
        Path config = Paths.get(System.getProperty("user.home"), root, CUSTOMIZED_CONFIG);
        if (!Files.isRegularFile(config)) {
            return;
        }
        try {
            List<LanguageMap> maps = JSON.parseArray(Files.readString(config, StandardCharsets.UTF_8),
                LanguageMap.class);
            if (maps == null) {
                return;
            }
            for (LanguageMap map : maps) {
                // Entries without an extension or language are skipped. A user entry replaces the
                // built-in of the same extension. Its telemetry may be null, and
                // getTelemetryFromExt then gives "".
                if (map != null && StringUtils.isNoneBlank(map.getExtension(), map.getLanguage())) {
                    EXT_MAP.put(map.getExtension().toLowerCase(Locale.ROOT), map);
                }
            }
            // The count includes skipped entries.
            log.info("read {} customized language mappings", maps.size());
        } catch (IOException | RuntimeException e) {
            // A file that can't be read or parsed adds nothing, and the built-in mappings stay.
            log.error("read customized language config failed: {}", e.getMessage());
        }
    }
}
