package com.huawei.extension.utils;

import com.huawei.localcore.common.model.LanguageMapEnum;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * File helpers of the extension mode.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Language of the file shown in the editor, named as the extension jars name their languages ("java",
     * "python", "cpp", ...); the file's extension when it maps to no language, empty when there is no file.
     *
     * @param project project
     * @param editor editor
     * @return language name
     */
    public static String getCurFileType(Project project, Editor editor) {
        // A disposed project or a missing editor gives an empty string before any document lookup.
        if (Objects.isNull(project) || project.isDisposed() || Objects.isNull(editor)) {
            return StringUtils.EMPTY;
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        // Files with no extension, such as "Makefile", and editors with no backing file give an
        // empty string.
        if (Objects.isNull(file) || StringUtils.isBlank(file.getExtension())) {
            return StringUtils.EMPTY;
        }
        // Lower-cased with the root locale, so "Main.JAVA" matches "java" whatever the user's
        // locale is.
        String extension = file.getExtension().toLowerCase(Locale.ROOT);
        // The first enum entry with this extension wins. An unknown extension, such as "xyz", is
        // returned as it is.
        return Arrays.stream(LanguageMapEnum.values())
            .filter(item -> StringUtils.equals(item.getExtension(), extension))
            .map(LanguageMapEnum::getLanguage)
            .findFirst()
            .orElse(extension);
    }
}
