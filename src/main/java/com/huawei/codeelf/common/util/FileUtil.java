package com.huawei.codeelf.common.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.BinaryLightVirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files of the project: paths relative to the project, the file being edited, and which files the chat takes as
 * pictures, attachments or memories.
 */
public final class FileUtil {
    /**
     * Marks an in-memory picture opened for preview.
     */
    public static final Key<Boolean> IMAGE_PREVIEW_KEY = Key.create("codeelf.image.preview");

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Feedback takes a narrower set than chat pictures (no gif, bmp or webp).
     */
    private static final Set<String> PICTURE_TYPES = Set.of("png", "jpg", "jpeg", "gif", "bmp", "webp");

    private static final Set<String> FEEDBACK_PICTURE_TYPES = Set.of("png", "jpg", "jpeg");

    private static final Set<String> ATTACHMENT_TYPES = Set.of("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
        "csv");

    private static final Set<String> MEMORY_TYPES = Set.of("md", "txt");

    private FileUtil() {
    }

    /**
     * The file of the editor in front, null when none is open.
     */
    public static VirtualFile getCurrentEditFile(Project project) {
        // A disposed project gives null, like a missing one, before any of its services are looked
        // up.
        if (project == null || project.isDisposed()) {
            return null;
        }
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        return editor == null ? null : FileDocumentManager.getInstance().getFile(editor.getDocument());
    }

    /**
     * Path of the file being edited, relative to the project ("" when none is open).
     */
    public static String getRelativeFilePath(Project project) {
        VirtualFile file = getCurrentEditFile(project);
        return file == null ? "" : getRelativeFilePath(file, project);
    }

    public static String getRelativeFilePath(VirtualFile file, Project project) {
        return file == null ? "" : getRelativeFilePath(file.getPath(), project);
    }

    /**
     * Path relative to the project base with '/' separators; "" for the base itself and for paths outside the
     * project.
     */
    public static String getRelativeFilePath(String absolutePath, Project project) {
        if (StringUtils.isBlank(absolutePath) || project == null || project.getBasePath() == null) {
            return "";
        }
        // Both paths are normalized first, so "src/../../x" can't climb out of the base.
        Path base = Paths.get(project.getBasePath()).normalize();
        Path path = Paths.get(absolutePath).normalize();
        // Path.startsWith compares whole name elements, so /proj2/a is not under /proj. A relative
        // path gives "" even if it would resolve inside the base.
        if (!path.isAbsolute() || !path.startsWith(base)) {
            return "";
        }
        // On Windows, base C:\p and C:\p\src\A.java give "src/A.java". The base itself relativizes
        // to an empty path, so it gives "".
        return base.relativize(path).toString().replace('\\', '/');
    }

    /**
     * The path relative to the base when it is an absolute path under the base, otherwise the path as given.
     */
    public static String getRelativeIfAbsolute(String basePath, String path) {
        // Blank input is returned as given, and null stays null.
        if (StringUtils.isAnyBlank(basePath, path)) {
            return path;
        }
        Path candidate = Paths.get(path).normalize();
        Path base = Paths.get(basePath).normalize();
        if (candidate.isAbsolute() && candidate.startsWith(base)) {
            return base.relativize(candidate).toString().replace('\\', '/');
        }
        // The original text is returned, not the normalized form.
        return path;
    }

    /**
     * The file at the path; a relative path is taken from the project base. Null when there is none.
     */
    public static VirtualFile getFileByAbsolutePath(String path, Project project) {
        if (StringUtils.isBlank(path)) {
            return null;
        }
        Path file = Paths.get(path);
        // Without a project or base path, a relative path is looked up as it stands.
        if (!file.isAbsolute() && project != null && project.getBasePath() != null) {
            file = Paths.get(project.getBasePath()).resolve(file);
        }
        // Separators become '/' before lookup: base C:\p with "src\A.java" looks up
        // "C:/p/src/A.java".
        return LocalFileSystem.getInstance().findFileByPath(file.normalize().toString().replace('\\', '/'));
    }

    public static boolean isSupportPictureType(String fileName) {
        return PICTURE_TYPES.contains(extension(fileName));
    }

    public static boolean isSupportPictureType(VirtualFile file) {
        // A directory named like "x.png" is still rejected.
        return file != null && !file.isDirectory() && isSupportPictureType(file.getName());
    }

    /**
     * Pictures the feedback form takes.
     */
    public static boolean isFeedBackPictureType(VirtualFile file) {
        return file != null && !file.isDirectory() && FEEDBACK_PICTURE_TYPES.contains(extension(file.getName()));
    }

    /**
     * Documents the code agent takes as attachments.
     */
    public static boolean isSupportAttachmentType(VirtualFile file) {
        return file != null && !file.isDirectory() && ATTACHMENT_TYPES.contains(extension(file.getName()));
    }

    /**
     * Files that can be imported as memories.
     */
    public static boolean isSupportMemoryType(VirtualFile file) {
        return file != null && !file.isDirectory() && MEMORY_TYPES.contains(extension(file.getName()));
    }

    /**
     * Opens a picture given as base64 (optionally a data: URL) in an editor; false when it can't be decoded.
     */
    public static boolean previewBase64AsVirtualFile(Project project, String base64, String title) {
        // Only a data: URL is cut, at its first comma, so "data:image/png;base64,xyz" decodes
        // "xyz"; plain base64 is used whole.
        String data = base64.contains(",") && base64.startsWith("data:")
            ? base64.substring(base64.indexOf(',') + 1) : base64;
        byte[] bytes;
        try {
            // Surrounding whitespace is trimmed. The basic decoder rejects inner line breaks and
            // other non-base64 characters, which gives the false return.
            bytes = Base64.getDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            log.error("picture preview: not base64: {}", e.getMessage());
            return false;
        }
        // The in-memory file's type follows its name, so a blank title falls back to a .png name.
        String name = StringUtils.defaultIfBlank(title, "preview.png");
        BinaryLightVirtualFile file = new BinaryLightVirtualFile(name, bytes);
        // The key is set before the file is opened, so it is already present when the editor is
        // created.
        file.putUserData(IMAGE_PREVIEW_KEY, Boolean.TRUE);
        // Opening an editor has to happen on the UI thread, so it is queued. True means the open
        // is queued, not that it has happened.
        ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project)
            .openFile(file, true));
        return true;
    }

    private static String extension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // The text after the last dot, lower-cased: "A.Tar.GZ" gives "gz" and ".png" gives "png".
        // Null or no dot gives "", which none of the type sets holds.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
