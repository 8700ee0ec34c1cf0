/*
 * Reads bundled resources and writes files as UTF-8 text, normalises line breaks for text inserted
 * into editors, and resolves a file-system path to its IntelliJ virtual file and, for Go files,
 * its PSI file. I/O failures are logged and turned into an empty result or a skipped write rather
 * than thrown.
 */
package com.huawei.utcore.go.agent.util;

import com.goide.psi.GoFile;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

/**
 * FileUtils
 *
 */
public class FileUtils {
    /**
     * SEPARATOR
     */
    public static final String SEPARATOR = "/";
    /**
     * The first two constants are the regex target and the replacement in
     * standardizeWindowsLineBreaks; BLANK_LINE is the prefix it adds.
     */
    public static final String WINDOWS_LINE_SEPARATOR = "\r\n";
    public static final String STANDARD_LINE_SEPARATOR = "\n";
    public static final String BLANK_LINE = "\n\n";
    private static final Logger LOG = Logger.getInstance(FileUtils.class);

    /**
     * 根据相对路径，从resource中读取文件内容
     *
     * @param filePath {@link String} filePath
     * @return content {@link String}
     */
    public static String readContent(String filePath) {
        // The class loader resolves names from the classpath root, so filePath is given without a
        // leading slash.
        ClassLoader classLoader = FileUtils.class.getClassLoader();
        try (InputStream resourceAsStream = classLoader.getResourceAsStream(filePath)) {
            if (resourceAsStream != null) {
                return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
            LOG.warn(String.format("Failed to read from %s.", filePath));
        }
        // Reached both when the resource is absent and when reading fails, so callers get an empty
        // string in either case.
        return "";
    }

    /**
     * 将内容写入文件，覆盖模式
     *
     * @param filePath {@link String} filePath
     * @param content  content
     */
    public static void writeContent(String filePath, String content) {
        try {
            // Creates the file or truncates an existing one; a missing parent directory or any
            // other I/O error is only logged.
            Files.writeString(Paths.get(filePath), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn(String.format("Failed to write to %s.", filePath));
        }
    }

    /**
     * 将Windows换行符"\r\n"转为标准换行符"\n"，并在开头加一个空行
     *
     * @param content {@link String} content
     * @return String {@link String}
     */
    public static String standardizeWindowsLineBreaks(String content) {
        // Example: a\r\nb becomes \n\na\nb, while a lone \r is left unchanged.
        return BLANK_LINE + content.replaceAll(WINDOWS_LINE_SEPARATOR, STANDARD_LINE_SEPARATOR);
    }

    /**
     * Gives null when no virtual file exists for the path.
     */
    public static VirtualFile searchTargetVirtualFile(String filePath) {
        return VirtualFileManager.getInstance().findFileByUrl(VirtualFileManager.constructUrl("file", filePath));
    }

    public static GoFile searchTargetGoFile(Project project, String filePath) {
        VirtualFile virtualFile = searchTargetVirtualFile(filePath);
        // A path with no matching file gives null.
        if (virtualFile == null) {
            return null;
        }
        // A file that is not parsed as Go also gives null.
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (psiFile instanceof GoFile) {
            return (GoFile) psiFile;
        }
        return null;
    }
}
