/*
 * Opens HtmlPreviewEditor for in-memory files that carry HtmlPreviewEditor.HTML_URL_KEY. accept
 * filters the files, createEditor builds the preview, and DumbAware keeps the provider usable
 * during indexing.
 */
package com.huawei.snap.chat.editor;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * 为JCEF支持的HTML文件提供HTML渲染预览
 * (具有Html URL用户数据键的LightVirtualFiles)
 */
public class HtmlPreviewEditorProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // Files other than LightVirtualFile are rejected even if they carry the key.
        if (!(file instanceof LightVirtualFile)) {
            return false;
        }
        // 仅当此LightVirtualFile带有HTML_URL_KEY时才打开
        return file.getUserData(HtmlPreviewEditor.HTML_URL_KEY) != null;
    }

    @Override
    @NotNull
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        return new HtmlPreviewEditor(project, file);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return "codemate-html-preview-editor";
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // Hides the IDE's default editor for accepted files, so only the rendered preview tab
        // appears.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
