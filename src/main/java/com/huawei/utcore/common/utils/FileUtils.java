package com.huawei.utcore.common.utils;

import com.intellij.ide.projectView.actions.MarkRootActionBase;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootModificationUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.util.SlowOperations;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.jps.model.java.JavaSourceRootType;

/**
 * this class is for File operations
 *
 */
public class FileUtils {
    /**
     * check the targetDir whether is sub directory of sourceDir
     *
     * @param sourceDir source directory
     * @param targetDir target dir
     * @return whether is sub directory
     */
    public static boolean isSubDir(File sourceDir, File targetDir) {
        // Walks the whole tree under sourceDir on every call, so the cost grows with the size of
        // that tree, not with the depth of targetDir.
        List<File> subDirs = new ArrayList<>();
        findSubDirectory(sourceDir, subDirs);
        for (File file : subDirs) {
            // return true if the target dir matches the source dir or one of its sub directories
            if (FileUtil.compareFiles(file, targetDir) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds file itself when it is a directory, so a targetDir equal to sourceDir also counts as a
     * match; a plain file as the start yields an empty list.
     */
    private static void findSubDirectory(File file, List<File> subDirs) {
        if (file.isDirectory()) {
            subDirs.add(file);
        }

        // iterate over all files in directory
        File[] files = file.listFiles();

        // not a directory or cannot be read
        if (files == null) {
            return;
        }

        for (File f : files) {
            // Only directories are followed; symbolic links to directories are followed too, so a
            // link cycle would recurse without end.
            if (f.isDirectory()) {
                findSubDirectory(f, subDirs);
            }
        }
    }

    /**
     * Reads with the platform default charset; every line, including the last, ends with "\n"
     * whatever the file used. On a read error the text read so far is returned, or an empty
     * string.
     */
    public static String getFileContent(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String str;
            while ((str = in.readLine()) != null) {
                sb.append(str).append("\n");
            }
        } catch (IOException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return sb.toString();
    }

    /**
     * Counts lines the way BufferedReader splits them: "a\nb" and "a\nb\n" both give 2, and an
     * empty string gives 0.
     */
    public static Long getContentLines(String content) {
        long lines = 0L;
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader)) {
            lines = reader.lines().count();
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
        }
        return lines;
    }

    /**
     * Overwrites the file in the platform default charset; a failure is only logged, so callers
     * get no signal.
     */
    public static void writeToFile(String content, String filePath) {
        try (FileWriter writer = new FileWriter(filePath)) {
            writer.write(content);
        } catch (IOException e) {
            LogUtil.error(e.getMessage(), e);
        }
    }

    /**
     * open and focus on a file
     *
     * @param virtualFile opened virtual File
     * @param project     project
     */
    public static void openFile(VirtualFile virtualFile, Project project) {
        if (virtualFile == null || project == null) {
            return;
        }

        // open PsiFile
        FileEditorManager.getInstance(project).openFile(virtualFile, true);
    }

    /**
     * open and scroll to position
     *
     * @param virtualFile opened virtual File
     * @param psiElement  positon/PsiMethod
     */
    public static void openAndScroll(VirtualFile virtualFile, PsiElement psiElement) {
        if (virtualFile == null || psiElement == null) {
            return;
        }

        // get the project
        Project project = psiElement.getProject();

        // For a method, the caret goes to its parameter list rather than its annotations or
        // modifiers, which start the method's own range.
        if (psiElement instanceof PsiMethod) {
            psiElement = ((PsiMethod) psiElement).getParameterList();
        }

        // open file at specified offset
        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile, psiElement.getTextOffset());

        // open file to edit
        Editor editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true);

        // if success, scroll to offset
        if (editor != null) {
            CaretModel caretModel = editor.getCaretModel();
            // Moves the caret again after opening, because an editor already open on this file may
            // not take the descriptor's offset.
            caretModel.moveToOffset(psiElement.getTextRange().getStartOffset());
            editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
        }
    }

    /**
     * close the file with given path
     *
     * @param virtualFile virtual file
     * @param project     project
     */
    public static void closeFile(VirtualFile virtualFile, Project project) {
        if (virtualFile == null || project == null) {
            return;
        }

        FileEditorManager.getInstance(project).closeFile(virtualFile);
    }

    /**
     * synchronize the given virtual file
     *
     * @param virtualFile virtual file
     */
    public static void forceSyncRefresh(VirtualFile virtualFile) {
        if (virtualFile == null) {
            return;
        }

        VfsImplUtil.forceSyncRefresh(virtualFile);
    }

    /**
     * With isRefresh the VFS is refreshed first, so files just written to disk can be found;
     * without it a new file may give null.
     */
    public static VirtualFile getVirtualFile(File file, boolean isRefresh) {
        if (isRefresh) {
            return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
        }
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    public static VirtualFile getVirtualFile(PsiFile file) {
        return file.getVirtualFile();
    }

    /**
     * Returns null when the file is not found on disk or in the VFS.
     */
    public static PsiFile getPsiFile(File file, Project project) {
        VirtualFile virtualFile = getVirtualFile(file, true);
        if (virtualFile == null) {
            return null;
        }
        return getPsiFile(virtualFile, project);
    }

    /**
     * get the PsiFile from File path
     *
     * @param filePath file path
     * @param project  project
     * @return PsiFile
     */
    public static PsiFile getPsiFile(String filePath, Project project) {
        return getPsiFile(new File(filePath), project);
    }

    /**
     * get the PsiFile from VirtualFile
     *
     * @param virtualFile virtual file
     * @param project     project
     * @return PsiFile
     */
    public static PsiFile getPsiFile(VirtualFile virtualFile, Project project) {
        // Wraps the lookup in a read action and allows it as a slow operation, so it can be called
        // from the event thread.
        return ReadAction.compute(() -> PsiManager.getInstance(project)
                .findFile(virtualFile));
    }

    /**
     * write test code to the test file
     *
     * @param testFile test file
     * @param code     test code
     * @return result, true or false
     */
    public static boolean writeFile(File testFile, String code) {
        // Returns false instead of throwing, so callers must check the result.
        try {
            // write test code to testFile
            FileUtil.writeToFile(testFile, code);
            return true;
        } catch (IOException e) {
            LogUtil.error("writeToFile error", e);
            return false;
        }
    }

    /**
     * mark test sources root if the test sources root is not marked
     *
     * @param element  the class element
     * @param testFile the test file
     */
    public static void markTestSourcesRoot(PsiElement element, File testFile) {
        File testDir = testFile.getParentFile();
        while (testDir != null) {
            // Matches only a .../src/test/java directory; the first such ancestor found from the
            // file's folder upward wins. If none is found nothing is marked.
            if (testDir.getName().equals("java")
                    && testDir.getParentFile().getName().equals("test")
                    && testDir.getParentFile().getParentFile().getName().equals("src")) {
                // Refreshes so a directory just created on disk is known to the VFS before it is
                // added as a root.
                VirtualFile file = getVirtualFile(testDir, true);
                Module module = ProjectUtil.getModule(element);
                addTestSourceRoot(module, file);
                return;
            }
            testDir = testDir.getParentFile();
        }
    }

    private static void addTestSourceRoot(Module module, VirtualFile vDir) {
        ModuleRootModificationUtil.updateModel(module, model -> {
            ContentEntry contentEntry = MarkRootActionBase.findContentEntry(model, vDir);
            // When no content entry of the module holds the directory, the model is left
            // unchanged.
            if (contentEntry != null) {
                // check exists specified source folder
                boolean hasTestFold = Arrays.stream(contentEntry.getSourceFolders())
                        .anyMatch(sourceFolder -> Comparing.equal(sourceFolder.getFile(), vDir));
                // Skips adding when the folder is already a source folder of any type, so an
                // existing main root is not turned into a test root.
                if (!hasTestFold) {
                    contentEntry.addSourceFolder(vDir, JavaSourceRootType.TEST_SOURCE);
                }
            }
        });
    }

    /**
     * search the files in the folder whose names start with the prefix
     *
     * @param folder folder
     * @param prefix prefix
     * @return result, File list
     */
    public static List<File> searchFilesByPrefix(File folder, String prefix) {
        List<File> result = new ArrayList<>();

        // A plain file passed as folder is returned as it is, whatever its name; listFiles then
        // gives null for it.
        if (folder.isFile()) {
            result.add(folder);
        }

        // filter files which starts with the String of #prefix
        File[] subFolders = folder.listFiles(child -> child.getName().startsWith(prefix));
        if (subFolders != null) {
            for (File file : subFolders) {
                if (file.isFile()) {
                    result.add(file);
                }
            }
        }
        return result;
    }
    
    /**
     * delete the test file with the given path
     *
     * @param filePath file path
     */
    public static void deleteFile(String filePath) {
        File testFile = new File(filePath);
        FileUtil.delete(testFile);
    }

    /**
     * reset the file content
     *
     * @param psiFile file
     * @param content content
     */
    public static void resetFileContent(PsiFile psiFile, StringBuilder content) {
        Project project = psiFile.getProject();
        // Setting the text, committing to PSI, then saving keeps the document, the PSI tree and
        // the file on disk the same; the write command makes the change undoable.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
            if (document == null) {
                return;
            }
            document.setText(content);
            PsiDocumentManager.getInstance(project).commitDocument(document);
            FileDocumentManager.getInstance().saveDocument(document);
        });
    }

    /**
     * create fake file
     *
     * @param project  project
     * @param name     file name
     * @param language language
     * @param text     content
     * @return the PsiFile
     */
    public static PsiFile createPsiFile(Project project, String name, Language language, String text) {
        // Creates an in-memory file not backed by disk, only to parse the text.
        return ReadAction.compute(() -> PsiFileFactory.getInstance(project)
            .createFileFromText(name, language, text));
    }

    /**
     * create fake file
     *
     * @param project  project
     * @param name     file name
     * @param fileType file type
     * @param text     content
     * @return PsiFile
     */
    public static PsiFile createPsiFile(Project project, String name, FileType fileType, String text) {
        return ReadAction.compute(() -> PsiFileFactory.getInstance(project)
            .createFileFromText(name, fileType, text));
    }
}
