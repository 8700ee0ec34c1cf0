/*
 * Groups file helpers for C/C++ unit tests. They recognise test functions, test paths and source
 * extensions, name and locate test files, count test functions in generated code and collect C/C++
 * PSI files of a directory tree. create asks the user how to write and delegates to writeByMode.
 * writeByMode either overwrites the file or merges new content into it through CppPostProcessUtil.
 * getTestFilePath uses containsSrcDirectory to choose where a source file's test file goes.
 */
package com.huawei.utcore.cxx.utils;

import com.huawei.utcore.common.bean.TaskTypeEnum;
import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CppFileUtil {
    /**
     * 是否为CPP测试方法（初步校验）
     *
     * @param function OCFunctionDefinition
     * @return boolean
     */
    public static boolean isTestFun(OCFunctionDefinition function) {
        // Only the start of the header text is checked: 'HWTEST...', 'TEST(' and 'TEST_F(' pass. A
        // null function, or one without a header range, is not a test.
        if (function != null && function.getHeaderRange() != null) {
            String funcName = function.getHeaderRange().getText();
            return funcName.startsWith("HWTEST") || funcName.startsWith("TEST(") || funcName.startsWith("TEST_F(");
        }
        return false;
    }

    /**
     * 是否为CPP测试类（初步校验）
     *
     * @param virtualFile VirtualFile
     * @return boolean
     */
    public static boolean isTestCppFile(VirtualFile virtualFile) {
        // A case-sensitive substring check on the full path, so '/w/tests/a.cpp' passes and
        // '/w/Tests/a.cpp' does not.
        return virtualFile.getPath().contains("test");
    }

    /**
     * 是否为CPP文件
     *
     * @param virtualFile VirtualFile
     * @return boolean
     */
    public static boolean isCppFile(VirtualFile virtualFile) {
        String fileName = virtualFile.getName();
        // 46 is the character code of '.', so this takes the text after the last dot. A name
        // without a dot yields the whole name, since lastIndexOf returns -1.
        String extension = fileName.substring(fileName.lastIndexOf(46) + 1);
        // Comparisons ignore case, so 'a.CPP' passes and the 'C' entry also matches 'a.c'.
        return "cpp".equalsIgnoreCase(extension)
            || "cc".equalsIgnoreCase(extension)
            || "cxx".equalsIgnoreCase(extension)
            || "c++".equalsIgnoreCase(extension)
            || "cp".equalsIgnoreCase(extension)
            || "C".equalsIgnoreCase(extension);
    }

    public static String getTmpTestFileName(OCFunctionDefinition function) {
        // Example: a function named bar gives 'barTmpTest.cpp'.
        return String.format("%sTmpTest.cpp", function.getName());
    }

    public static String getTestFileUrl(PsiElement psiElement, String funcName) {
        String url = psiElement.getContainingFile().getVirtualFile().getUrl();
        return String.format("%s_%sTest.cpp", url.replace("file://", "").replace(".cpp", ""), funcName);
    }

    /**
     * 计算CPP类的测试用例数
     *
     * @param codeSnippet String
     * @param project 工程
     * @return long
     */
    public static long countCppNumOfTestCases(String codeSnippet, Project project) {
        // The snippet is parsed as an unnamed temporary PSI file, and anything but an OCPsiFile
        // gives 0. Each function definition whose header passes isTestFun counts once.
        PsiFile psiFile = createPsiCppFile(project, "", codeSnippet);
        if (!(psiFile instanceof OCPsiFile)) {
            return 0;
        }
        return PsiTreeUtil.findChildrenOfType(psiFile, OCFunctionDefinition.class)
            .stream()
            .filter(CppFileUtil::isTestFun)
            .count();
    }

    /**
     * 创建临时CPP类
     *
     * @param project Project
     * @param name String
     * @param text String
     * @return PsiFile
     */
    public static PsiFile createPsiCppFile(Project project, String name, String text) {
        return FileUtils.createPsiFile(project, name, OCLanguage.getInstance(), text);
    }

    /**
     * 获取指定PsiDirectory下所有Cpp文件PsiFile
     *
     * @param directory 目录
     * @return 所有的Cpp文件PsiFile
     */
    public static List<OCPsiFile> getAllPsiFiles(PsiDirectory directory) {
        // Recurses depth first: this directory's files come first, then those of each subdirectory
        // in the order returned.
        List<OCPsiFile> psiFiles = new ArrayList<>();
        {
            PsiFile[] files = directory.getFiles();
            for (PsiFile file : files) {
                if (file instanceof OCPsiFile) {
                    psiFiles.add((OCPsiFile) file);
                }
            }
            PsiDirectory[] subdirectories = directory.getSubdirectories();
            for (PsiDirectory dir : subdirectories) {
                psiFiles.addAll(getAllPsiFiles(dir));
            }
        }
        return psiFiles;
    }

    /**
     * create
     *
     * @param content contents
     * @param path save path
     * @param project the project
     * @return 结果文件路径，取消时为空
     */
    public static Optional<String> create(String content, String path, Project project) {
        // The dialog result decides the mode; cancelling returns an empty Optional and writes
        // nothing.
        WriteMode writeMode = WriteMode.writeModeByDialog(path);
        if (writeMode == WriteMode.CANCEL) {
            return Optional.empty();
        }
        // Any mode other than cancel returns the path, whether or not writeByMode changed the
        // file.
        return Optional.of(writeByMode(content, path, project, writeMode));
    }

    /**
     * 根据写入模式写入用例
     *
     * @param content String
     * @param path String
     * @param project Project
     * @param writeMode WriteMode
     * @return 结果文件路径
     */
    public static String writeByMode(String content, String path, Project project, WriteMode writeMode) {
        // OVERWRITE replaces the file and forces a refresh so the IDE sees the new text. MERGE
        // reads the existing file through PSI and merges inside a write command. Any other mode
        // writes nothing but still returns path.
        File testFile = new File(path);
        if (writeMode == WriteMode.OVERWRITE) {
            FileUtils.writeFile(testFile, content);
            VirtualFile parentFile = FileUtils.getVirtualFile(testFile, true);
            FileUtils.forceSyncRefresh(parentFile);
        } else if (writeMode == WriteMode.MERGE) {
            PsiFile psiFile = FileUtils.getPsiFile(testFile, project);
            // The merge input uses 'all' for the existing file text and 'new' for the generated
            // content. When the merge yields nothing, the file is left as it was.
            Map<String, String> testContentMap = Map.of("all", psiFile.getText(), "new", content);
            WriteCommandAction.runWriteCommandAction(project, () -> {
                Optional<String> mergedContent = CppPostProcessUtil
                    .mergeTestContentWithPostProcess(testContentMap, project, TaskTypeEnum.UT_GENERATE);
                if (mergedContent.isPresent()) {
                    String newContent = mergedContent.get();
                    FileUtils.writeFile(testFile, newContent);
                    VirtualFile parentFile = FileUtils.getVirtualFile(testFile, true);
                    FileUtils.forceSyncRefresh(parentFile);
                }
            });
        }
        return path;
    }

    /**
     * Returns '<project>/tests/<name>Test.cpp' by default. When the file path has a 'src'
     * component, the result goes into a tests directory beside the nearest ancestor that holds a
     * src directory.
     */
    public static Optional<String> getTestFilePath(PsiFile psiFile) {
        VirtualFile file = psiFile.getVirtualFile();
        // 校验文件不为null且有效
        if (file == null || !file.isValid()) {
            return Optional.empty();
        }
        String projectPath = psiFile.getProject().getBasePath();
        String fileName;
        String filePath;
        try {
            fileName = file.getNameWithoutExtension();
            filePath = file.getCanonicalPath();
            if (filePath == null || projectPath == null) {
                return Optional.empty();
            }
        } catch (Exception e) {
            LogUtil.error("getTestFilePath error", e);
            return Optional.empty();
        }
        // Example: project base '/p' and file 'foo.cpp' give '/p/tests/fooTest.cpp'. This path is
        // used when the file path has no 'src' component, or when no ancestor holding a src
        // directory is found.
        String baseTestFilePath = projectPath + File.separator + "tests" + File.separator + fileName + "Test.cpp";
        if (!containsSrcDirectory(filePath)) {
            return Optional.of(baseTestFilePath);
        }
        Path currentPath = Paths.get(filePath).toAbsolutePath();
        // 遍历父目录查找包含 src 子目录的目录
        while (true) {
            Path parent = currentPath.getParent();
            if (parent == null) {
                return Optional.of(baseTestFilePath);
            }
            Path potentialSrcDir = parent.resolve("src");
            if (potentialSrcDir.toFile().exists() && potentialSrcDir.toFile().isDirectory()) {
                // 找到同级 tests 目录
                Path testsDir = parent.resolve("tests");
                return Optional.of(testsDir + File.separator + fileName + "Test.cpp");
            }
            // 向上级目录继续查找
            currentPath = parent;
        }
    }

    public static boolean containsSrcDirectory(String filePath) {
        // Null or empty paths have no src component.
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        Path path = Paths.get(filePath).toAbsolutePath();
        // Iterating a Path yields its name elements, so only a whole component named 'src'
        // matches; '/p/mysrc/a.cpp' does not.
        for (Path component : path) {
            if ("src".equals(component.toString())) {
                return true;
            }
        }
        return false;
    }

}
