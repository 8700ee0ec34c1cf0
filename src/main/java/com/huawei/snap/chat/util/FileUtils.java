/*
 * Static helpers that an IDE chat plugin uses to find, read, write and open files, built on both
 * java.io/NIO and the IntelliJ Platform virtual file system and PSI. Unit-test text is staged
 * under the project's ".idea/ut/<answerId>" folder, and web detail pages are shown by creating an
 * empty file in a temp folder under the project, opening it in an editor and laying an embedded
 * JCEF browser over that editor. PSI and document reads are wrapped in read actions, and UI work
 * is posted to the event thread. Folder listings are returned as JSON arrays of
 * ReferenceFolderEntity for the chat side. Most methods log failures and return null, an empty
 * value or nothing instead of throwing.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ReferenceFolderEntity;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.network.CefCookie;
import org.cef.network.CefCookieManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Matches "../" or "..\", "/.." or "\..", or a whole string of two or more dots; checkPath
     * runs it against a normalized, lower-cased copy, so "a/../b" and "..." are rejected while
     * "..foo" and "a..b" pass.
     */
    private static final Pattern UNSAFE_SAFE_PATH_PATTERN = Pattern.compile("(\\.\\.[/\\\\]{1})|([/\\\\]{1}\\.\\.)|(^\\.{2,}$)");

    /**
     * Upper bound on how many paths getOptimizedFileList returns.
     */
    private static final int MAX_FILE_SIZE = 200;

    /**
     * Last segment of the web detail temp folder path, shared by getTempDir and the folder
     * creation in getOrCreateWebDetailTempFile.
     */
    private static final String TEMP_DIR_NAME = "temp";

    /**
     * Returns true when targetDir is sourceDir itself or any directory below it, found by walking
     * the whole tree under sourceDir first and then comparing each collected directory, so cost
     * grows with the size of the tree.
     */
    public static boolean isSubDir(File sourceDir, File targetDir) {
        List<File> subDirs = new ArrayList<>();
        findSubDirectory(sourceDir, subDirs);
        for (File file : subDirs) {
            // compareFiles returns 0 when the two paths name the same file.
            if (FileUtil.compareFiles(file, targetDir) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first walk that adds file (if it is a directory) and then every nested directory;
     * files are never recursed into, and listFiles returns null for unreadable entries, which are
     * skipped.
     */
    private static void findSubDirectory(File file, List<File> subDirs) {
        if (file.isDirectory()) {
            subDirs.add(file);
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File childFile : files) {
                if (childFile.isDirectory()) {
                    findSubDirectory(childFile, subDirs);
                }
            }
        }
    }

    // 获取选中的文件
    public static VirtualFile getSelectedVirtualFile(Project project) {
        // Only the first of the selected editor files is returned; null when no editor file is
        // selected.
        VirtualFile[] selectedFiles = FileEditorManager.getInstance(project).getSelectedFiles();
        if (selectedFiles == null || selectedFiles.length == 0) {
            return null;
        }
        return selectedFiles[0];
    }

    /**
     * Requires a project with a base path; requireNonNull throws NullPointerException otherwise.
     */
    public static String getTempPath(Project project) {
        return Paths.get(Objects.requireNonNull(project.getBasePath()), ".idea", "ut").toString();
    }

    public static void saveTempUtFile(Project project, String answerId, String utFilePath, String content) {
        String utTempFileDir = Paths.get(getTempPath(project), answerId).toString();
        try {
            File utTempFile = new File(utTempFileDir);
            if (!utTempFile.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, the write below
                // throws and the catch logs it.
                utTempFile.mkdirs();
            }
            String utTempFilePath = Paths.get(utTempFileDir, Paths.get(utFilePath).getFileName().toString()).toString();
            FileUtil.writeToFile(new File(utTempFilePath), content);
        } catch (Exception ex) {
            log.error("Save temp ut file failed: {}", ex.getMessage());
        }
    }

    /**
     * Batch form of saveTempUtFile: pairs utFilePath and content by index, so the two lists are
     * expected to be in the same order; any failure stops the loop and is logged, leaving files
     * written so far in place.
     */
    public static void saveBatchTempUtFile(Project project, String answerId, List<String> utFilePath,
                                           List<String> content) {
        String utTempFileDir = Paths.get(getTempPath(project), answerId).toString();
        try {
            File utTempFile = new File(utTempFileDir);
            if (!utTempFile.exists()) {
                utTempFile.mkdirs();
            }
            for (int i = 0; i < utFilePath.size(); i++) {
                String utTempFilePath = Paths.get(utTempFileDir, Paths.get(utFilePath.get(i)).getFileName().toString())
                        .toString();
                FileUtil.writeToFile(new File(utTempFilePath), content.get(i));
            }
        } catch (Exception ex) {
            log.error("Save batch temp ut file failed: {}", ex.getMessage());
        }
    }

    /**
     * Looks one level deep: for each direct subfolder of dirPath, checks whether it holds an entry
     * named exactly fileName and returns that subfolder's name, not its path. With the layout
     * saveTempUtFile writes, calling it on getTempPath with a file name returns the answerId
     * folder holding that name.
     */
    public static String findSubDirByName(String dirPath, String fileName) {
        try {
            File dir = new File(dirPath);
            if (!dir.exists() || !dir.isDirectory()) {
                return null;
            }
            File[] subDirs = dir.listFiles(File::isDirectory);
            if (subDirs != null) {
                for (File subDir : subDirs) {
                    // The filter lists only entries whose name equals fileName, so a non-empty
                    // result means a match.
                    File[] files = subDir.listFiles((d, name) -> name.equals(fileName));
                    if (files != null && files.length > 0) {
                        return files[0].getParentFile().getName();
                    }
                }
            }
            return null;
        } catch (Exception ex) {
            log.error("Find ut temp sub dir by name failed: {}", ex.getMessage());
            return null;
        }
    }

    // 删除文件
    public static void deleteFile(File deleteFile) {
        if (!deleteFile.exists()) {
            return;
        }
        File parentDir = deleteFile.getParentFile();
        if (parentDir == null || !parentDir.exists() || !parentDir.isDirectory()) {
            return;
        }
        File[] allFiles = parentDir.listFiles();
        if (allFiles == null) {
            return;
        }
        try {
            // More than one entry in the parent means siblings exist, so only the file itself is
            // removed.
            if (allFiles.length > 1) {
                org.apache.commons.io.FileUtils.delete(deleteFile);
                return;
            }
            org.apache.commons.io.FileUtils.deleteDirectory(parentDir);
        } catch (IOException e) {
            log.error("Delete  file failed: {}", e.getMessage());
        }
    }

    // 获取工作区所有文件
    public static List<String> collectRepoFileRelativePath(Project project, Function<VirtualFile, Boolean> fileFilter) {
        List<String> repoFilePath = new ArrayList<>();
        VirtualFile projectBaseFolder = getProjectBaseFolder(project);
        if (projectBaseFolder == null) {
            return repoFilePath;
        }
        VfsUtilCore.visitChildrenRecursively(projectBaseFolder, new VirtualFileVisitor() {
            @Override
            public boolean visitFile(@NotNull VirtualFile file) {
                // 只收集文件，忽略git中被忽略的文件和.git目录下的文件
                if (!file.isDirectory()
                        && !ChangeListManager.getInstance(project).isIgnoredFile(file)
                        && !file.getCanonicalPath().contains(".git/")
                        && fileFilter.apply(file)
                ) {
                    // Example: base "/p" and file "/p/src/A.java" give "src/A.java".
                    repoFilePath.add(VfsUtilCore.getRelativePath(file, projectBaseFolder, '/'));
                }
                // The parent visitor returns true, so the walk still descends into every
                // directory, including ignored ones; only the files are filtered.
                return super.visitFile(file);
            }
        });
        return repoFilePath;
    }

    /**
     * Null when the project has no base path or the folder is not on disk.
     */
    public static VirtualFile getProjectBaseFolder(Project project) {
        final String projectBasePath = project.getBasePath();
        if (projectBasePath == null) {
            return null;
        }
        // Refreshing makes folders created through java.io visible to the virtual file system.
        return LocalFileSystem.getInstance().refreshAndFindFileByPath(projectBasePath);
    }

    @Nullable
    public static File createAndSaveFile(String content, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            FileUtils.log.error("File[{}] exists.", file.getAbsolutePath());
            return null;
        }
        try {
            Files.createFile(file.toPath());
        } catch (IOException e) {
            FileUtils.log.error("Can't create file[{}].", file.getAbsolutePath());
            return null;
        }
        if (!file.canWrite()) {
            FileUtils.log.error("Can't write to file[{}].", file.getAbsolutePath());
            return null;
        }
        try {
            FileUtil.writeToFile(file, content);
            return file;
        } catch (IOException e) {
            FileUtils.log.error("Can't write to file[{}].", file.getAbsolutePath());
            return null;
        }
    }

    /**
     * Returns every non-directory file under file, descending recursively; a plain file yields a
     * one-element list holding itself.
     */
    public static List<VirtualFile> getAllFiles(VirtualFile file) {
        List<VirtualFile> result = new ArrayList<>();
        if (!file.isDirectory()) {
            result.add(file);
            return result;
        }
        VirtualFile[] children = file.getChildren();
        for (VirtualFile child : children) {
            if (child.isDirectory()) {
                result.addAll(getAllFiles(child));
            } else {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Posted to run later on the write thread; refreshAndFindFileByIoFile lets a file just written
     * through java.io be found and opened with focus.
     */
    public static void openFileToEditor(@NotNull Project project, File newFile) {
        ApplicationManager.getApplication().invokeLaterOnWriteThread(() ->
                FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(newFile), true));
    }

    /**
     * Reads through the virtual file system and decodes with the file's own charset; returns ""
     * when the file is not found there or reading fails.
     */
    public static String readFileToString(String filePath) {
        VirtualFile fileByIoFile = LocalFileSystem.getInstance().findFileByIoFile(new File(filePath));
        if (fileByIoFile == null) {
            return "";
        }
        try {
            return new String(fileByIoFile.contentsToByteArray(), fileByIoFile.getCharset());
        } catch (IOException e) {
            FileUtils.log.error("contentsToByteArray failed.{}", e.getMessage());
            return "";
        }
    }

    /**
     * Returns the direct entries of a directory, or empty when path is empty, does not exist, is
     * not a listable directory (listFiles gives null) or has no entries.
     */
    public static Optional<File[]> getFileList(String path) {
        if (StringUtils.isEmpty(path)) {
            log.error("getFileList: path is empty!");
            return Optional.empty();
        }
        File directory = new File(path);
        if (!directory.exists()) {
            log.error("getFileList: directory not exists!");
            return Optional.empty();
        }
        File[] fileList = directory.listFiles();
        if (fileList == null || fileList.length == 0) {
            log.error("getFileList: fileList is null!");
            return Optional.empty();
        }
        return Optional.of(fileList);
    }

    /**
     * Measures the on-disk size via the VirtualFile path; 0 for null or a file missing on disk.
     */
    public static long getFileSize(VirtualFile file) {
        if (file != null) {
            File ioFile = new File(file.getPath());
            if (ioFile.exists()) {
                return ioFile.length();
            }
        }
        return 0L;
    }

    /**
     * filePath is resolved against the project base path; with a null base path java.io.File
     * treats filePath on its own.
     */
    public static boolean isFileExists(Project project, String filePath) {
        File file = new File(project.getBasePath(), filePath);
        return file.exists();
    }


    /**
     * Reads a UTF-8 file relative to the project base and joins its lines with "\n", so a trailing
     * newline is dropped; on an I/O error the lines read so far are returned, which is "" if none
     * were.
     */
    public static String readTextFile(Project project, String textPath) {
        File textFile = new File(project.getBasePath(), textPath);

        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(textFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            FileUtils.log.error("read textFile failed: {}", e.getMessage());
        }
        return String.join("\n", lines);
    }

    /**
     * Shows a save dialog on the event thread, then writes off that thread on the application pool
     * so the UI stays responsive; fileData must be either a byte[] or a String. message is shown
     * as a notification only after the write succeeds and the saved file is found as a
     * VirtualFile.
     */
    public static void saveToFile(Object fileData, String fileName, String fileType, String message, Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFileWrapper virtualFileWrapper = null;
            FileSaverDescriptor descriptor = new FileSaverDescriptor(I18nBundle.message("chat.save.as"), "", new String[]{fileType});
            FileSaverDialog dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project);
            // A null wrapper means the user cancelled the dialog.
            virtualFileWrapper = dialog.save(fileName);
            if (virtualFileWrapper == null) {
                FileUtils.log.error("virtualFileWrapper is null");
                return;
            }
            VirtualFileWrapper finalVirtualFileWrapper = virtualFileWrapper;
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                try {
                    if (fileData instanceof byte[]) {
                        FileUtil.writeToFile(finalVirtualFileWrapper.getFile(), (byte[]) fileData);
                    } else {
                        FileUtil.writeToFile(finalVirtualFileWrapper.getFile(), (String) fileData);
                    }
                    VirtualFile virtualFile = finalVirtualFileWrapper.getVirtualFile();
                    if (virtualFile == null) {
                        FileUtils.log.error("VirtualFile is null");
                        return;
                    }
                    NotificationUtil.info(project, PluginInfoUtils.getPluginName(), message, null);
                } catch (IOException e) {
                    FileUtils.log.error(e.getMessage());
                }
            });
        });
    }

    /**
     * Returns the PSI text of file, or "" when file is null or has no PSI file; both lookups run
     * in read actions so this can be called from any thread.
     */
    public static String getFileContent(VirtualFile file, Project project) {
        if (file == null) {
            return "";
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        if (psiFile == null) {
            return "";
        }
        return ReadAction.compute(psiFile::getText);
    }

    /**
     * Relative paths are resolved against the project base path and normalized, e.g. base "/p" and
     * "src/../a.txt" give "/p/a.txt"; absolute paths, or any path when the base is null, are
     * passed through unchanged.
     */
    public static VirtualFile getFileByPath(String filePath, Project project) {
        String basePath = project.getBasePath();
        if (basePath != null) {
            Path file = Paths.get(filePath);
            if (!file.isAbsolute()) {
                filePath = Paths.get(basePath, filePath).normalize().toString();
            }
        }
        return com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(filePath, project);
    }

    /**
     * Returns the VirtualFile path when the file is found, otherwise the input unchanged.
     */
    public static String getAbsolutePath(String filePath, Project project) {
        VirtualFile fileByAbsolutePath = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(filePath,
                project);
        if (fileByAbsolutePath == null) {
            return filePath;
        }
        return fileByAbsolutePath.getPath();
    }

    /**
     * 检查文件路径并返回Path
     *
     * @param first first
     * @return 路径，路径为空或非法时返回null
     */
    public static Path getPath(String first) {
        if (StringUtils.isEmpty(first)) {
            return null;
        }

        if (!checkPath(first)) {
            log.error("Invalid file path:" + first);
            return null;
        }

        return Paths.get(first);
    }

    /**
     * Rejects paths containing a parent-folder step. NFKC normalization turns compatibility forms
     * of dots and slashes into plain ones before matching.
     */
    public static boolean checkPath(String path) {
        Objects.requireNonNull(path);

        String normalizePath = Normalizer.normalize(path, Normalizer.Form.NFKC);
        String tmpPath = normalizePath.toLowerCase(Locale.ENGLISH).replace("\\u002e", ".");

        Matcher matcher = UNSAFE_SAFE_PATH_PATTERN.matcher(tmpPath);
        if (matcher.find()) {
            FileUtils.log.info("Invalid path : {}", path);
            return false;
        }
        return true;
    }

    /**
     * 创建文件并写入数据。
     *
     * @param content       文件内容
     * @param targetFile    文件路径
     * @param charset       写入内容的字符集
     * @throws IOException  抛出IO异常
     */
    public static void writeToFile(String content, Path targetFile, Charset charset) throws IOException {
        // Empty content or an empty path is logged and skipped without an exception, so no empty
        // file is created.
        if (targetFile == null || StringUtils.isEmpty(targetFile.toString())
                || StringUtils.isEmpty(content)) {
            log.error("file path or content is empty. paeth");
            return;
        }
        Path parent = targetFile.getParent();
        if (parent != null) {
            // Parent folders are made first so the write does not fail on a missing folder.
            createDir(parent);
        }
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(targetFile, content.getBytes(charset));
    }

    /**
     * 创建目录
     *
     * @param dir 目录名称
     * @throws IOException 操作失败
     */
    public static void createDir(Path dir) throws IOException {
        if (dir == null) {
            FileUtils.log.error("createDir failed, because path is null.");
            return;
        }
        if (Files.exists(dir)) {
            if (!Files.isDirectory(dir)) {
                FileUtils.log.error("createDir failed, because the path has existed and is not a directory.");
            }
        } else {
            Files.createDirectories(dir);
        }
    }

    /**
     * Returns the top-level class whose name equals the file name minus ".java", e.g. class Foo in
     * "Foo.java"; null when the file has no top-level classes or none matches.
     */
    public static PsiClass getPsiClassByPsiFile(PsiFile psiFile) {
        // getChildrenOfType looks at direct children only, so nested classes are not considered.
        PsiClass[] psiClassList = ReadAction.compute(() -> PsiTreeUtil.getChildrenOfType(psiFile, PsiClass.class));
        if (ObjectUtils.isEmpty(psiClassList)) {
            return null;
        }
        String name = ReadAction.compute(psiFile::getName).replace(".java", "");
        for (PsiClass psiClass : psiClassList) {
            String psiClassName = ReadAction.compute(psiClass::getName);
            if (name.equals(psiClassName)) {
                return psiClass;
            }
        }
        return null;
    }

    /**
     * Only NavigationItem elements can navigate; others are ignored. Navigation is posted to the
     * event thread, where it must run.
     */
    public static void navigateToPsiElement(PsiElement element) {
        if (element instanceof NavigationItem) {
            NavigationItem navigationItem = (NavigationItem) element;
            ApplicationManager.getApplication().invokeLater(() -> {
                navigationItem.navigate(true);
            });
        }
    }

    @Nullable
    public static PsiMethod findMethodByParamTypes(PsiMethod[] methods, String[] paramTypes) {
        for (PsiMethod method : methods) {
            PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
            if (parameters.length != paramTypes.length) {
                continue;
            }

            boolean match = true;
            for (int i = 0; i < parameters.length; i++) {
                final int index = i;
                PsiType paramType = ReadAction.compute(() -> parameters[index].getType());
                String actualType = ReadAction.compute(paramType::getPresentableText);
                if (!actualType.equals(paramTypes[i])) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the direct entries of dirPath, or an empty list when the path does not exist.
     */
    public static List<File> getFillsByDir(String dirPath) {
        List<File> result = new ArrayList<>();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return result;
        }
        return Arrays.asList(Objects.requireNonNull(dir.listFiles()));
    }

    /**
     * Lists the full paths of every non-ignored file under the project base folder, refreshing the
     * base folder first; empty when there is no base path or folder.
     */
    public static List<String> getFilesByRelativePath(@NotNull Project project) {
        String basePath = project.getBasePath();
        if (StringUtils.isBlank(basePath)) {
            return Collections.emptyList();
        }

        VirtualFile baseDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(basePath);

        if (Objects.isNull(baseDir)) {
            return Collections.emptyList();
        }

        return getFilesByDirectory(baseDir, project);
    }

    @NotNull
    private static List<String> getFilesByDirectory(VirtualFile directory, Project project) {
        List<VirtualFile> allFiles = getFilesRecursively(directory);
        return allFiles.stream()
                .filter(Objects::nonNull)
                .filter(file -> !ChangeListManager.getInstance(project).isIgnoredFile(file))
                .filter(file -> !file.isDirectory())
                .map(VirtualFile::getPath)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    /**
     * Expects a JSON object with "url" (URL-encoded, decoded as UTF-8) and "title", which becomes
     * the temp file name of the page.
     */
    public static void openWebPageOnEditor(JSONObject value, Project project) {
        String url = URLDecoder.decode(value.getString("url"), StandardCharsets.UTF_8);
        String title = value.getString("title");

        saveAndOpenDetailPage(project, url, title);
    }

    /**
     * Opens the folder of path in the system file manager; for a file its parent folder is opened.
     * The desktop API is tried first and the OS command is the fallback.
     */
    public static void openInFileExplorer(String path) {
        if (path == null || path.trim().isEmpty()) {
            return;
        }

        try {
            File file = new File(path);
            if (!file.exists()) {
                log.error("The path does not exist: {}", path);
                return;
            }

            if (file.isFile()) {
                File parentFile = file.getParentFile();
                if (parentFile == null) {
                    log.error("Failed to obtain the parent directory of the file: {}", path);
                    return;
                }
                file = parentFile;
            }
            if (!file.exists()) {
                log.error("The directory does not exist: {}", file.getAbsolutePath());
                return;
            }

            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    desktop.open(file);
                    return;
                }
            }

            openWithCommandLine(file);

        } catch (Exception e) {
            log.error("Failed to open the file explorer: {}", e.getMessage());
        }
    }

    /**
     * Picks the file manager command by the os.name property; unknown systems are logged and
     * nothing is run.
     */
    private static void openWithCommandLine(File file) {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            String[] command;

            if (os.contains("win")) {
                command = new String[] {"explorer.exe", file.getCanonicalPath()};
            } else if (os.contains("mac")) {
                command = new String[] {"open", file.getCanonicalPath()};
            } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
                command = new String[] {"xdg-open", file.getCanonicalPath()};
            } else {
                log.error("Unsupported OS: {}", os);
                return;
            }

            Process process = Runtime.getRuntime().exec(command);
            // Streams are closed by try-with-resources only after waitFor returns, so the reader
            // task can drain them until the process ends.
            try (InputStream processOutput = process.getInputStream();
                    InputStream processError = process.getErrorStream()) {
                // The child's output and error are drained on a separate thread so the process
                // cannot block on a full pipe; SequenceInputStream reads all of stdout and then
                // stderr.
                Executors.newSingleThreadExecutor().submit(() -> {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader((new SequenceInputStream(processOutput, processError)),
                                    StandardCharsets.UTF_8))) {
                        while (reader.readLine() != null) {
                            log.info("open {} folder...", file.getName());
                        }
                    } catch (IOException e) {
                        log.error("open {} folder fail: {}", file.getName(), e.getMessage());
                    }
                });

                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    // A non-zero exit is turned into an IOException so it is logged by the catch
                    // below like any other failure.
                    throw new IOException("The command fails to be executed, exit code: " + exitCode);
                }
            }
        } catch (Exception e) {
            log.error("Failed to execute the command line: {}", e.getMessage());
        }
    }

    /**
     * Runs as a write command because the temp folder and file may need creating. An empty temp
     * file named title is opened in a text editor, and a JCEF browser for url is placed over that
     * editor's area and resized with it.
     */
    public static void saveAndOpenDetailPage(Project project, String url, String title) {
        WriteCommandAction.runWriteCommandAction(null, () -> {
            VirtualFile detailFile = FileUtils.getOrCreateWebDetailTempFile(project, title);
            if (detailFile == null || !detailFile.exists()) {
                return;
            }
            FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
            // Opened without focus; the selected text editor below is then taken as the one
            // showing this file.
            fileEditorManager.openTextEditor(new OpenFileDescriptor(project, detailFile), false);

            JBCefBrowser browser = JBCefBrowser.createBuilder()
                    .setOffScreenRendering(RegistryUtils.isExternalPagesOsrEnabled())
                    .setClient(JBCefApp.getInstance().createClient())
                    .setUrl(url)
                    .createBrowser();
            // Returning true from onBeforePopup cancels popups, so links that open new windows
            // stay inside this browser.
            browser.getJBCefClient().addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
                @Override
                public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String target_url, String target_frame_name) {
                    // 阻止弹出新窗口
                    return true;
                }
            }, browser.getCefBrowser());
            setCookiesToBrowser(browser, LoginService.getInstance().getCookie(), url);

            Editor textEditor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            // With no editor to attach to, the browser and its client are disposed at once so they
            // do not leak.
            if (textEditor == null) {
                Disposer.dispose(browser);
                Disposer.dispose(browser.getJBCefClient());
                return;
            }
            // Ties the browser's lifetime to the editor: closing the editor disposes the browser
            // and its client.
            EditorUtil.disposeWithEditor(textEditor, () -> {
                Disposer.dispose(browser);
                Disposer.dispose(browser.getJBCefClient());
            });
            JComponent editorContentComponent = textEditor.getContentComponent();
            JComponent browserComponent = browser.getComponent();
            // On each resize of the editor's container, the browser is given the editor's visible
            // width while keeping its own preferred height.
            editorContentComponent.getParent().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    UIUtil.invokeLaterIfNeeded(() -> {
                        int editorWidth = textEditor.getScrollingModel().getVisibleArea().width;
                        browserComponent.setPreferredSize(
                                new Dimension(editorWidth, browserComponent.getPreferredSize().height));
                        browserComponent.updateUI();
                    });
                }
            });
            // The browser component is added to the same container as the editor content, so it is
            // shown in the editor area.
            editorContentComponent.getParent().add(browserComponent);
        });
    }

    /**
     * Parses the login cookie string, sets each cookie for url in the global JCEF cookie manager
     * and reloads the page so the next request carries them; does nothing for an empty string or
     * when no cookie manager exists.
     */
    public static void setCookiesToBrowser(JBCefBrowser browser, String cookieString, String url) {
        if (StringUtils.isEmpty(cookieString)) {
            return;
        }
        CefCookieManager cookieManager = CefCookieManager.getGlobalManager();
        if (cookieManager == null) {
            return;
        }
        List<CefCookie> cookies = parseCookies(cookieString);
        for (CefCookie cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
        CefBrowser cefBrowser = browser.getCefBrowser();
        cefBrowser.reload();
    }

    /**
     * Splits "name=value; name2=value2" into cookies; each pair splits on its first "=" only, so
     * "b=x=y" gives name "b" and value "x=y", and parts without "=" are skipped. Each cookie gets
     * path "/", is not secure, is HTTP-only and has no expiry (a session cookie), with now as its
     * creation and access time.
     */
    private static List<CefCookie> parseCookies(String cookieString) {
        List<CefCookie> cookies = new ArrayList<>();
        if (StringUtils.isBlank(cookieString)) {
            return cookies;
        }
        try {
            String[] cookiePairs = cookieString.split(";");
            for (String cookiePair : cookiePairs) {
                cookiePair = cookiePair.trim();
                if (cookiePair.isEmpty()) {
                    continue;
                }
                String[] keyValue = cookiePair.split("=", 2);
                if (keyValue.length == 2) {
                    String name = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    Date date = new Date();
                    CefCookie cookie = new CefCookie(name, value, ".vendor.example", "/",
                            false, true, date, date, false, date);
                    cookies.add(cookie);
                }
            }
        } catch (Exception e) {
            FileUtils.log.error("parse Cookies failed: {}", e.getMessage());
        }
        return cookies;
    }

    @Nullable
    public static VirtualFile getOrCreateWebDetailTempFile(@NotNull Project project, String fileName) {
        VirtualFile webDetailDir = getOrCreateWebDetailTempFile(project);
        if (webDetailDir == null || !webDetailDir.exists()) {
            return null;
        }
        // 先关闭已打开的临时目录下的文件
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        // Closing every open file from the temp folder first means only the newly opened page
        // stays open.
        VirtualFile[] allOpenedFiles = fileEditorManager.getOpenFiles();
        for (VirtualFile openedFile : allOpenedFiles) {
            if (webDetailDir.equals(openedFile.getParent())) {
                fileEditorManager.closeFile(openedFile);
            }
        }
        VirtualFile detailFile = LocalFileSystem.getInstance()
                .findFileByPath(getTempDir(project) + File.separator + fileName);
        if (detailFile == null || !detailFile.exists()) {
            try {
                detailFile = webDetailDir.createChildData(project, fileName);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return detailFile;
    }

    @Nullable
    public static VirtualFile getOrCreateWebDetailTempFile(@NotNull Project project) {
        LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
        VirtualFile tempDir = localFileSystem.findFileByPath(getTempDir(project));
        if (tempDir != null) {
            return tempDir;
        } else if (StringUtils.isBlank(project.getBasePath())) {
            return null;
        }
        try {
            VirtualFile projectDir = localFileSystem.findFileByPath(project.getBasePath());
            if (projectDir == null || !projectDir.exists()) {
                return null;
            }
            VirtualFile codemateDir = localFileSystem.findFileByPath(getCodemateDir(project));
            if (codemateDir == null || !codemateDir.exists()) {
                codemateDir = projectDir.createChildDirectory(project, VersionUtil.getProjectLevelRootName());
            }
            if (!codemateDir.exists()) {
                return null;
            }
            // Looked up again because the root folder may have just been created, in which case
            // temp cannot exist yet.
            tempDir = localFileSystem.findFileByPath(getTempDir(project));
            if (tempDir == null || !tempDir.exists()) {
                tempDir = codemateDir.createChildDirectory(project, TEMP_DIR_NAME);
            }
            return tempDir;
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * String path of the project-level root folder under the base path; it may not exist yet.
     */
    private static String getCodemateDir(@NotNull Project project) {
        return project.getBasePath() + File.separator + VersionUtil.getProjectLevelRootName();
    }

    public static String getTempDir(@NotNull Project project) {
        return getCodemateDir(project) + File.separator + TEMP_DIR_NAME;
    }

    /**
     * Pre-order listing of every entry under directory, folders included; callers filter out
     * directories when they need files only.
     */
    private static List<VirtualFile> getFilesRecursively(@NotNull VirtualFile directory) {
        List<VirtualFile> result = new ArrayList<>();
        for (VirtualFile child : directory.getChildren()) {
            if (child == null) {
                continue;
            }

            result.add(child);

            if (child.isDirectory()) {
                result.addAll(getFilesRecursively(child));
            }
        }
        return result;
    }

    /**
     * Reads a UTF-8 file and joins its lines with the platform line separator, dropping a trailing
     * newline; any read error discards what was read and returns "".
     */
    public static String readFileContent(File file) {
        try {
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                boolean isFirstLine = true;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!isFirstLine) {
                        content.append(System.lineSeparator());
                    }
                    content.append(line);
                    isFirstLine = false;
                }
            }
            return content.toString();
        } catch (IOException e) {
            log.error("read content error", e);
            return "";
        }
    }

    /**
     * 按文件路径中斜杠数量（目录深度）从浅到深分组，依次取文件，总数不超过200个
     *
     * @param paths paths
     * @return optimizedFileList
     */
    public static List<String> getOptimizedFileList(List<String> paths) {
        // groupingBy with a list collector keeps input order within each depth group, so trimming
        // keeps the earliest paths.
        Map<Integer, List<String>> depthGroups =
                paths.stream().collect(Collectors.groupingBy(path -> StringUtils.countMatches(path, '/')));

        List<String> result = new ArrayList<>();
        depthGroups.keySet().stream().sorted().forEach(depth -> {
            List<String> group = depthGroups.get(depth);
            if (result.size() + group.size() <= MAX_FILE_SIZE) {
                result.addAll(group);
            } else {
                // Once the result is full, MAX_FILE_SIZE - result.size() is 0 and later groups add
                // empty sublists.
                result.addAll(group.subList(0, MAX_FILE_SIZE - result.size()));
            }
        });

        return result;
    }

    /**
     * 获取当前指定文件夹下的一级文件列表(前500行数据内容)
     *
     * @param directory 目标文件夹
     * @return JSONArray
     */
    public static JSONArray getFilesInCurrentDirectory(VirtualFile directory) {
        JSONArray resultArray = new JSONArray();
        if (directory != null && directory.isDirectory()) {
            for (VirtualFile file : directory.getChildren()) {
                resultArray.add(readFileRange(file));
            }
            return resultArray;
        }
        return resultArray;
    }

    /**
     * Returns an empty entity for null input or an invalid range; document access runs in a read
     * action so this works off the event thread.
     */
    private static ReferenceFolderEntity readFileRange(VirtualFile path, int startLine, int endLine) {
        if (!checkInputArguments(path, startLine, endLine)) {
            return new ReferenceFolderEntity();
        }
        if(path.isDirectory()){
            ReferenceFolderEntity referenceFolderEntity = new ReferenceFolderEntity();
            referenceFolderEntity.setFilePath(path.getCanonicalPath());
            referenceFolderEntity.setFileContent("");
            return referenceFolderEntity;
        }
        return ReadAction.compute(() -> readFileWithRange(path, startLine, endLine));
    }

    private static Boolean checkInputArguments(VirtualFile path, int startLine, int endLine) {
        if (Objects.isNull(path)) {
            return false;
        }
        // Line numbers are 1-based and the range must not be reversed, e.g. 1 to 500 passes while
        // 0 to 10 fails.
        return startLine >= 1 && endLine >= startLine;
    }

    /**
     * Clamps the end to the document's line count, e.g. a 120-line file read with 1 to 500 gives 1
     * to 120; files with no document yield an empty entity, and any exception from offset lookups
     * is logged and also gives an empty entity.
     */
    private static ReferenceFolderEntity readFileWithRange(VirtualFile path, int startLine, int endLine) {
        ReferenceFolderEntity referenceFolderEntity = new ReferenceFolderEntity();
        Document document = FileDocumentManager.getInstance().getDocument(path);
        if (document == null) {
            return referenceFolderEntity;
        }
        int endFileLine = Math.min(endLine, document.getLineCount());
        try {
            return parseFileContent(path, startLine, document, endFileLine);
        } catch (Exception e) {
            log.error("readFileLines error {}", e.getMessage(), e);
            return referenceFolderEntity;
        }
    }

    /**
     * Takes the text from the start of startLine to the end of endFileLine; line end offsets
     * exclude the line separator, so the last line has no trailing newline. The entity records the
     * path, the text, the 1-based start and end and the document's total line count.
     */
    private static ReferenceFolderEntity parseFileContent(VirtualFile path, int startLine, Document document,
        int endFileLine) {
        int startOffset = document.getLineStartOffset(startLine - 1);
        int endOffset = document.getLineEndOffset(endFileLine - 1);
        String content = new TextRange(startOffset, endOffset).substring(document.getText());
        // 初始化ReferenceFolderEntity
        ReferenceFolderEntity referenceFolderEntity = new ReferenceFolderEntity();
        referenceFolderEntity.setFilePath(path.getCanonicalPath());
        referenceFolderEntity.setFileContent(content);
        referenceFolderEntity.setEnd(String.valueOf(endFileLine));
        referenceFolderEntity.setStart(String.valueOf(startLine));
        referenceFolderEntity.setToolLines(String.valueOf(document.getLineCount()));
        return referenceFolderEntity;
    }

    /**
     * Reads at most the first 500 lines of file.
     */
    private static ReferenceFolderEntity readFileRange(VirtualFile file) {
        return readFileRange(file, 1, 500);
    }
    /**
     * 获取当前指定文件夹下的一级文件列表(仅文件路径)
     * @param directory 目标文件夹
     * @return JSONArray
     */
    public static JSONArray getFileListInCurrentDirectory(VirtualFile directory) {
        JSONArray resultArray = new JSONArray();
        if (directory != null && directory.isDirectory()) {
            for (VirtualFile file : directory.getChildren()) {
                resultArray.add(readFileFirstCell(file));
            }
            return resultArray;
        }
        return resultArray;
    }

    private static Object readFileFirstCell(VirtualFile file) {
        if (Objects.isNull(file)) {
            return new ReferenceFolderEntity();
        }

        ReferenceFolderEntity referenceFolderEntity = new ReferenceFolderEntity();
        referenceFolderEntity.setFilePath(file.getCanonicalPath());
        return referenceFolderEntity;
    }

    /**
     * 加載文本文件里面的内容
     *
     * @param textFilePath 文件路径
     * @return 文本內容
     */
    public static Map<String, String> loadTextToMap(Path textFilePath) throws IOException {
        final String separator = "=";
        if (!Files.exists(textFilePath)) {
            throw new IOException("file is not exit = " + textFilePath);
        }
        if (Files.isDirectory(textFilePath)) {
            throw new IOException("The specified path is a directory, not a text file = " + textFilePath);
        }

        Map<String, String> keyValueMap = new HashMap<>();
        List<String> lines = org.apache.commons.io.FileUtils.readLines(textFilePath.toFile(),
                StandardCharsets.UTF_8);
        for (String line : lines) {
            String cleanLine = line.trim();
            if (cleanLine.isEmpty() || cleanLine.startsWith("#") || cleanLine.startsWith("//")) {
                continue;
            }
            int separatorIndex = cleanLine.indexOf(separator);
            if (separatorIndex == -1) {
                continue;
            }

            String key = cleanLine.substring(0, separatorIndex).trim();
            String value = cleanLine.substring(separatorIndex + separator.length()).trim();
            if (key.isEmpty()) {
                continue;
            }

            keyValueMap.put(key, value);
        }
        return keyValueMap;
    }

    /**
     * Opens path in the system file manager, first creating it with its parents when missing and
     * isCreateIfNotExist is set; otherwise a missing path ends in a logged FileNotFoundException.
     */
    public static void openFolder(String path, boolean isCreateIfNotExist) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                if (!isCreateIfNotExist) {
                    throw new FileNotFoundException();
                }
                file.mkdirs();
            }

            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            log.error("openFolder error: ", e);
        }
    }

    /**
     * Expects JSON like {"path": "..."} and selects that file or folder in the Project view with
     * focus; invalid JSON, a blank path or a path the virtual file system cannot find is only
     * logged.
     */
    public static void navigateToFolder(Project project, String messageValue) {
        JSONObject msgObj;
        try {
            msgObj = JSONObject.parseObject(messageValue);
        } catch (JSONException e) {
            log.error("navigateToFolder error: {}", messageValue);
            return;
        }
        String path = msgObj.getString("path");
        if (StringUtils.isBlank(path)) {
            log.error("navigateToFolder path is null");
            return;
        }
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
        if (virtualFile == null) {
            log.error("virtualFile is null, path: {}", path);
            return;
        }
        // Selection touches the UI, so it is posted to the event thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            ProjectView.getInstance(project).select(null, virtualFile, true);
        });
    }
}
