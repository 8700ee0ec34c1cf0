/*
 * Handles two messages given as JSON strings: previewHtml opens a local HTML file in an editor
 * tab, and downloadMermaidImage saves a rendered diagram as PNG or SVG through FileUtils.
 * previewHtml hands the file URL to FileUtils.saveAndOpenDetailPage when JCEF is unsupported or
 * when reading or opening fails. downloadMermaidImage logs and returns on missing fields, bad
 * Base64 or an unknown format.
 */
package com.huawei.snap.chat.editor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.jcef.JBCefApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewUtil {

    private static final Logger log = LoggerFactory.getLogger(PreviewUtil.class);

    private PreviewUtil() {
    }

    /**
     * Expects the keys absolutePath and fileName; fileName only sets the display title and
     * defaults to the file's own name.
     */
    public static void previewHtml(@NotNull Project project, @NotNull String messageValue) {
        JSONObject value = JSON.parseObject(messageValue);
        String absolutePath = value.getString("absolutePath");
        String fileName = value.getString("fileName");

        if (StringUtils.isBlank(absolutePath)) {
            log.error("previewHtml: absolutePath is empty");
            return;
        }

        File htmlFile = new File(absolutePath);
        if (!htmlFile.isFile()) {
            log.error("previewHtml: file not found or not a file, path={}", absolutePath);
            return;
        }

        // This file: URI goes both to the fallback page and into the virtual file.
        String url = htmlFile.toURI().toString();
        String title = StringUtils.isNotBlank(fileName) ? fileName : htmlFile.getName();

        if (!JBCefApp.isSupported()) {
            FileUtils.saveAndOpenDetailPage(project, url, title);
            return;
        }

        try {
            String content = Files.readString(htmlFile.toPath(), StandardCharsets.UTF_8);

            // 去掉标题中的扩展名
            String displayName = title;
            // Only an html or htm extension is stripped, in any letter case: "Report.HTML" becomes
            // "Report" and "data.json" stays as it is. ".html" keeps its name because the dot must
            // come after index 0.
            int dotIdx = displayName.lastIndexOf('.');
            if (dotIdx > 0) {
                String ext = displayName.substring(dotIdx + 1).toLowerCase();
                if ("html".equals(ext) || "htm".equals(ext)) {
                    displayName = displayName.substring(0, dotIdx);
                }
            }

            // 创建轻量级虚拟文件，附带URL和内容
            LightVirtualFile virtualFile = new LightVirtualFile(displayName, content);
            // The in-memory file is typed as plain text and carries the URL and content under keys
            // defined on HtmlPreviewEditor.
            virtualFile.setFileType(PlainTextFileType.INSTANCE);
            virtualFile.putUserData(HtmlPreviewEditor.HTML_URL_KEY, url);
            virtualFile.putUserData(HtmlPreviewEditor.HTML_CONTENT_KEY, content);

            // final重新赋值给finalTitle，Lambda表达式中需要final变量
            String finalTitle = displayName;
            // Tabs are closed and opened later on the application's event thread. A preview whose
            // display name matches an open tab replaces only the first such tab instead of
            // stacking beside it.
            ApplicationManager.getApplication().invokeLater(() -> {
                FileEditorManager fem = FileEditorManager.getInstance(project);
                // 关闭已存在的同名编辑器标签页
                for (VirtualFile openFile : fem.getOpenFiles()) {
                    if (finalTitle.equals(openFile.getName())) {
                        fem.closeFile(openFile);
                        break;
                    }
                }
                fem.openFile(virtualFile, true);
            });
        } catch (Exception e) {
            log.error("previewHtml: failed to read or open file, path={}", absolutePath, e);
            FileUtils.saveAndOpenDetailPage(project, url, title);
        }
    }

    public static void downloadMermaidImage(@NotNull Project project, @NotNull String message) {
        JSONObject jsonObject = JSON.parseObject(message);
        String value = jsonObject.getString("value");
        String format = jsonObject.getString("format");
        String title = jsonObject.getString("title");

        if (StringUtils.isBlank(value) || StringUtils.isBlank(format)) {
            log.error("downloadMermaidImage: value or format is empty");
            return;
        }

        // Without a title the name is "mermaid." plus the format, for example "mermaid.png".
        String fileName = StringUtils.isNotBlank(title) ? title : "mermaid." + format;

        if ("png".equals(format)) {
            String base64Data = value;
            // 处理data:image/png;base64,前缀
            int commaIndex = base64Data.indexOf(',');
            // Only the text after the first comma is decoded; with no comma, or a comma at index
            // 0, the whole value is decoded.
            if (commaIndex > 0) {
                base64Data = base64Data.substring(commaIndex + 1);
            }
            try {
                byte[] imageData = Base64.getDecoder().decode(base64Data);
                FileUtils.saveToFile(imageData, fileName, "png", I18nBundle.message("conversation.image.export.succeed"), project);
            } catch (IllegalArgumentException e) {
                // Malformed Base64 is only logged, and no file is saved.
                log.error("downloadMermaidImage: invalid base64 data", e);
            }
        } else if ("svg".equals(format)) {
            // SVG是文本格式，直接保存
            FileUtils.saveToFile(value, fileName, "svg", I18nBundle.message("conversation.image.export.succeed"), project);
        } else {
            log.error("downloadMermaidImage: unsupported format {}", format);
        }
    }

}
