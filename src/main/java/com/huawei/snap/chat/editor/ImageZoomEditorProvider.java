/*
 * Opens the zoomable image editor only for in-memory binary files whose image-preview flag is
 * true, and hides the platform's default editor for them. Being DumbAware, it also works while
 * indexes are building.
 */
package com.huawei.snap.chat.editor;

import com.huawei.codeelf.common.util.FileUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.BinaryLightVirtualFile;

import org.jetbrains.annotations.NotNull;

public class ImageZoomEditorProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        if (!(file instanceof BinaryLightVirtualFile)) {
            return false;
        }
        // A file with no flag yields null, which Boolean.TRUE.equals rejects just like a false
        // value.
        Boolean isImagePreview = file.getUserData(FileUtil.IMAGE_PREVIEW_KEY);
        return Boolean.TRUE.equals(isImagePreview);
    }

    @Override
    @NotNull
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        return new ImageZoomEditor(project, file);
    }

    @Override
    @NotNull
    public String getEditorTypeId() {
        return "codemate-image-zoom-editor";
    }

    @Override
    @NotNull
    public FileEditorPolicy getPolicy() {
        // 完全替换默认的图片查看器
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
