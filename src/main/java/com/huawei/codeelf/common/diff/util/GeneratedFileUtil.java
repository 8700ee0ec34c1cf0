/*
 * Builds names and temp-directory paths for generated files and writes those files to disk. save
 * splices the generated text into a copy of the source file in place of the selected lines, while
 * saveAll writes the generated text alone. Neither overwrites an existing file, and both log
 * failures instead of throwing, so callers get no error signal.
 */
package com.huawei.codeelf.common.diff.util;

import com.huawei.codeelf.common.diff.model.GeneratedFile;
import com.huawei.codeelf.common.model.TextPosition;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.io.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * generated file operation
 *
 */
public class GeneratedFileUtil {
    private static final Logger log = LoggerFactory.getLogger(GeneratedFileUtil.class);

    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * For request id "r1" and index 2 this gives "r1_2"; a null id gives "null_2".
     */
    public static String getFileName(String requestId, int index) {
        return requestId + "_" + index;
    }

    /**
     * The type is looked up by file name through the IDE's registered file types, not by parsing
     * the text after the dot.
     */
    public static String getFileExt(String filePath) {
        return FileTypeManager.getInstance().getFileTypeByFileName(filePath).getDefaultExtension();
    }

    /**
     * Example: request "r1", index 2, and a source whose type's default extension is "java" give
     * tmpdir/r1_2.java. toUri().getPath() returns it in URI path form with forward slashes.
     */
    public static String getGeneratedFilePath(String requestId, int index, String sourceFilePath) {
        return Paths
                .get(
                        getTempDir(),
                        getFileName(requestId, index) + "." + getFileExt(sourceFilePath)
                )
                .toUri()
                .getPath();
    }

    public static void save(GeneratedFile generatedFile) {
        File dest = new File(generatedFile.getPath());

        // A file left by an earlier call with the same request id and index stays untouched.
        if (dest.exists()) {
            log.error("Diff View: Failed to create file {}, cause it already exists.", dest.getAbsoluteFile());
            return;
        }

        TextPosition position = generatedFile.getSourceTextPosition();
        StringBuilder generatedFileContent = new StringBuilder();
        try (
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(position.getFilePath()),
                                StandardCharsets.UTF_8
                        )
                );
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(dest, false),
                                StandardCharsets.UTF_8
                        )
                );
        ) {
            int lineNum = 0;
            String line = "";
            while (lineNum < position.getStartLine() && (line = bufferedReader.readLine()) != null) {
                lineNum += 1;
                line = line + System.lineSeparator();
                generatedFileContent.append(line);
            }

            // skip the replaced lines of the source file
            while (lineNum <= position.getEndLine() && (line = bufferedReader.readLine()) != null) {
                // Discards lines startLine through endLine inclusive. With startLine 2 and endLine
                // 3, two lines are dropped and lineNum ends at 4.
                lineNum += 1;
            }

            // The generated text is inserted exactly once, even if the source ended before
            // startLine.
            generatedFileContent.append(generatedFile.getGeneratedContent()).append(System.lineSeparator());
            while ((line = bufferedReader.readLine()) != null) {
                lineNum += 1;
                generatedFileContent.append(line).append(System.lineSeparator());
            }
            generatedFileContent.setLength(generatedFileContent.length() - System.lineSeparator().length());
            bufferedWriter.write(generatedFileContent.toString());
        } catch (Exception e) {
            log.error(
                    "Diff View: Failed to create file {}. Exception: {}",
                    dest.getAbsoluteFile(),
                    e.getMessage()
            );
        }
    }

    /**
     * Writes the generated content as the whole file and ignores the source position, with the
     * same no-overwrite and log-only handling as save.
     */
    public static void saveAll(GeneratedFile generatedFile) {
        File dest = new File(generatedFile.getPath());

        if (dest.exists()) {
            log.error("Diff View: Failed to create file {}, cause it already exists.", dest.getAbsoluteFile());
            return;
        }

        try {
            FileUtil.writeToFile(dest, generatedFile.getGeneratedContent());
        } catch (IOException e) {
            log.error(
                    "Diff View: Failed to create file {}. Exception: {}",
                    dest.getAbsoluteFile(),
                    e.getMessage()
            );
        }
    }
}
