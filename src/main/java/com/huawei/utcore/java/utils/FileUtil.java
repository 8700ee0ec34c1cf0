/*
 * Maps production classes and methods to the paths of their unit-test files and back, collects
 * Java PSI files under directories or test source roots, and writes generated test code to disk. A
 * class-level test path is built from a test root chosen by getTestSourcesOrDefault, the package
 * of the class's folder turned into subfolders, and the class name plus "Test". Method-level test
 * files sit beside that class-level file. PSI reads are wrapped in ReadAction. The CREATE and
 * MERGE writes do their PSI work inside a WriteCommandAction, and every write then forces a
 * synchronous refresh of the written virtual file.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.LanguageSuffixEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiBinaryFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJvmMember;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/**
 * 读写文件相关工具类
 *
 */
public class FileUtil {
    /**
     * methodName->ClassNameMethodNameTest
     *
     * @param psiMethod 需要获取对应测试类名的方法
     * @return 目标测试类文件路径
     */
    public static Optional<File> getTestFileByMethod(PsiMethod psiMethod) {
        // Resolves the class-level test file first and keeps only its folder, so the method-level
        // file lands in the same package folder as the class-level one.
        Optional<File> optionalFile = getTestFile(psiMethod.getContainingClass());
        if (optionalFile.isPresent()) {
            File parentFile = optionalFile.get().getParentFile();
            String path = parentFile.getPath() + File.separator + getTestFileNameByMethod(psiMethod) + ".java";
            return Optional.of(new File(path));
        }
        return Optional.empty();
    }

    public static String getTestFileNameByMethod(PsiMethod psiMethod) {
        PsiClass psiClass = psiMethod.getContainingClass();
        // A method with no containing class yields an empty name, but getTestFileByMethod never
        // reaches this case because getTestFile already returns empty for a null class.
        if (psiClass == null) {
            return "";
        }
        // The class name comes first, then the method name passed through uppercaseFirstLetter,
        // then the fixed suffix Test.
        return psiClass.getName() + CommonContentUtil.uppercaseFirstLetter(psiMethod.getName()) + "Test";
    }

    public static String getTestFileName(PsiJvmMember psiJvmMember) {
        PsiClass psiClass = psiJvmMember.getContainingClass();
        // Delegates to the PsiClass overload, so a member whose containing class is null also gets
        // an empty name.
        return getTestFileName(psiClass);
    }

    /**
     * 获取测试类名
     *
     * @param psiClass PsiClass
     * @return 测试类名
     */
    @NotNull
    public static String getTestFileName(PsiClass psiClass) {
        if (psiClass == null) {
            return "";
        }
        // The name is read under ReadAction.compute, which takes the read lock that IntelliJ
        // requires for PSI access.
        return ReadAction.compute(psiClass::getName) + "Test";
    }

    /**
     * 获取目标测试类是否存在
     *
     * @param psiMethod PsiMethod
     * @return 是否存在
     */
    public static boolean isTestFileExistByMethod(PsiMethod psiMethod) {
        Optional<File> optionalFile = getTestFileByMethod(psiMethod);
        // An empty Optional, meaning no usable test root or package, counts as not existing.
        return optionalFile.map(File::exists).orElse(false);
    }

    /**
     * @param psiClass 需要获取对应测试类的类
     * @return java.io.File
     */
    public static Optional<File> getTestFile(PsiClass psiClass) {
        if (psiClass == null) {
            return Optional.empty();
        }
        List<String> testSources = FileUtil.getTestSourcesOrDefault(psiClass);
        // Only roots ending in "java" are kept, so for example src/test/resources is dropped while
        // src/test/java survives.
        List<String> testSourceDirs = testSources.stream().filter(en -> en.endsWith("java")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(testSourceDirs)) {
            return Optional.empty();
        }
        // The package comes from the folder holding the source file, not from its package
        // statement, so the test path mirrors the folder layout.
        PsiDirectory srcDir = ReadAction.compute(() -> psiClass.getContainingFile().getContainingDirectory());
        JavaDirectoryService javaDirectoryService = JavaDirectoryService.getInstance();
        PsiPackage testPackage = ReadAction.compute(
                () -> ReadAction.compute(() -> javaDirectoryService.getPackage(srcDir)));
        // A directory outside any source root has no package, so no test path can be built.
        if (testPackage == null) {
            return Optional.empty();
        }
        String testDirectory = testSourceDirs.get(0).replace("file://", "");
        String testPackageName = testPackage.getQualifiedName();
        String testClassName = FileUtil.getTestFileName(psiClass);
        return Optional.of(FileUtil.getTestFile(testDirectory, testPackageName, testClassName, ".java"));
    }

    /**
     * getTestPsiFile
     *
     * @param psiClass psiClass
     * @return PsiFile
     */
    public static Optional<PsiFile> getTestPsiFile(PsiClass psiClass) {
        if (psiClass == null) {
            return Optional.empty();
        }
        // Only a test file that already exists on disk is turned into a PsiFile; a planned but
        // unwritten one yields empty.
        return FileUtil.getTestFile(psiClass)
            .filter(File::exists)
            .map(f -> FileUtils.getPsiFile(f, psiClass.getProject()));
    }

    public static Optional<PsiFile> getSourcePsiFile(PsiFile testFile) {
        if (testFile == null) {
            return Optional.empty();
        }
        String testFilePath = testFile.getVirtualFile().getCanonicalPath();
        if (testFilePath == null) {
            return Optional.empty();
        }
        LogUtil.info("testFilePath is {}", testFile);
        // Maps test to source by text substitution, and replace changes every occurrence. For
        // example, /p/src/test/java/a/FooTest.java becomes /p/src/main/java/a/FooTest.java and
        // then /p/src/main/java/a/Foo.java.
        String sourceFilePath = testFilePath.replace("/test/", "/main/");
        LogUtil.info("sourceFilePath is {}", sourceFilePath);
        sourceFilePath = sourceFilePath.replace("Test.java", ".java");
        LogUtil.info("sourceFilePath is {}", sourceFilePath);
        // The disk is checked first, so a missing source file is logged and returns empty without
        // asking PSI.
        if (!new File(sourceFilePath).exists()) {
            LogUtil.error("source file does not exist! sourceFilePath is {}", sourceFilePath);
            return Optional.empty();
        }
        return Optional.ofNullable(FileUtils.getPsiFile(sourceFilePath, testFile.getProject()));
    }

    /**
     * 获取标准路径 相对路径 + 类包名 + 测试类名 + .java
     * 兼容windows平台
     *
     * @param testDirectory   测试文件目录
     * @param testPackageName 测试类包名
     * @param testClassName   测试类名
     * @param ext             拓展名
     * @return 测试文件
     */
    private static File getTestFile(String testDirectory, String testPackageName, String testClassName, String ext) {
        // Package dots become slashes and Paths.get joins the parts. For example, ("/r/test/java",
        // "a.b", "FooTest", ".java") gives /r/test/java/a/b/FooTest.java, and on Windows toString
        // uses backslashes.
        String targetPath = Paths.get(testDirectory, testPackageName.replace(".", "/") + "/" + testClassName + ext)
            .toString();
        return new File(targetPath);
    }

    /**
     * 获取testSources
     *
     * @param element
     * @return
     */
    public static List<String> getTestSources(PsiElement element) {
        return getTestSourcesVf(element).stream()
            .map(VirtualFile::getCanonicalPath)
            .collect(Collectors.toList());
    }

    /**
     * 获取 getTestSourcesVf
     *
     * @param element PsiElement
     * @return List<VirtualFile>
     */
    public static List<VirtualFile> getTestSourcesVf(PsiElement element) {
        return TestSourceUtil.getTestSourcesVf(element);
    }

    /**
     * getTestSourcesOrDefault， 默认值 Module的main目录同级目录的test目录
     * e.x: /temp/module/src/main/java => temp/module/src/test/java
     *
     * @param element PsiElement
     * @return List<String>
     */
    public static List<String> getTestSourcesOrDefault(PsiElement element) {
        // Configured test roots take priority; defaults are only derived when the element has
        // none.
        List<String> testSources = FileUtil.getTestSources(element);
        if (!testSources.isEmpty()) {
            return testSources;
        }
        Module mainModule = ProjectUtil.getModule(element);
        // Without a module there is nothing to derive from, so the empty list is returned.
        if (mainModule == null) {
            return testSources;
        }
        String[] sourceRootUrls = ModuleRootManager.getInstance(mainModule).getSourceRootUrls();
        if (sourceRootUrls.length > 0) {
            Stream.of(sourceRootUrls).forEach(url -> {
                File file = new File(url.replace("file://", ""));
                if (file.getName().equals("src")) {
                    Path path = Paths.get(file.getParent(), "test");
                    testSources.add(path.toString());
                }
            });
        }

        Project project = ReadAction.compute(element::getProject);
        // The remaining defaults come from the content root of the module suggested for tests,
        // which need not be the element's own module.
        Module suggestModule = TestSourceUtil.suggestModuleForTests(project, mainModule);
        ModuleRootManager rootManager = ModuleRootManager.getInstance(suggestModule);

        String[] contentRoots = rootManager.getContentRootUrls();
        // With no content roots, only the "src"-sibling entries gathered above are returned,
        // without the separator normalization done at the end.
        if (contentRoots.length == 0) {
            return testSources;
        }
        String contentRoot = contentRoots[0].replace("file://", "");
        // A layout counts as standard when any content root URL ends in src/main or src/test,
        // meaning those folders are themselves content roots.
        boolean isStandard = Arrays.stream(contentRoots)
            .anyMatch(en -> en.endsWith("src/main") || en.endsWith("src/test"));
        if (isStandard) {
            // Drops the last five characters of the first content root. For example, /m/src/main
            // becomes /m/src, and the added entry is /m/src/test/java.
            String rootPath = contentRoot.substring(0, contentRoot.length() - 5);
            // The default is added only when no collected root already ends in /test/java, which
            // avoids a duplicate.
            if (testSources.stream().noneMatch(en -> en.endsWith("/test/java"))) {
                testSources.add(Paths.get(rootPath, "/test/java").toString());
            }
        } else {
            if (testSources.stream().noneMatch(en -> en.endsWith("src/test/java"))) {
                // Otherwise the content root is treated as the module folder, and the conventional
                // src/test/java below it is added, for example /m gives /m/src/test/java.
                testSources.add(Paths.get(contentRoot, "src/test/java").toString());
            }
        }
        // Backslashes become forward slashes so the returned paths use one separator style on
        // every platform.
        return testSources.stream().map(en -> en.replace("\\", "/")).collect(Collectors.toList());
    }

    /**
     * 获取测试类文件
     *
     * @param element       用于获取PsiClass
     * @param testDirectory 测试类文件所在文件夹
     * @return 测试类文件
     */
    public static Optional<File> getTestFile(
        PsiElement element, String testDirectory,
        LanguageSuffixEnum languageSuffix) {
        // The class is resolved from the element's containing file rather than from the element,
        // and its fully qualified name becomes the relative path.
        VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
        return PsiClassUtil.getValidClass(virtualFile, element.getProject())
            .flatMap(psiClass -> {
                // Anonymous and local classes have no qualified name, so no path can be built for
                // them.
                if (psiClass.getQualifiedName() == null) {
                    return Optional.empty();
                }
                String subPath = psiClass.getQualifiedName().replace(".", "/");
                // For example, a.b.Foo becomes a/b/FooTest followed by the suffix value, resolved
                // under testDirectory.
                subPath = subPath + "Test" + languageSuffix.getValue();
                String targetPath = Paths.get(testDirectory, subPath).toString();
                return Optional.of(new File(targetPath));
            });
    }

    /**
     * Uses the directory, package and class name already chosen in the model, without consulting
     * project roots.
     */
    public static File getTestFile(GenerateTestsModel model) {
        String testDirectory = model.getTestDirectory();
        String testPackageName = model.getTestPackageName();
        String testClassName = model.getTestClassName();
        return getTestFile(testDirectory, testPackageName, testClassName, ".java");
    }

    public static boolean hasTestFile(GenerateTestsModel model) {
        File testFile = getTestFile(model);
        return testFile.exists();
    }

    /**
     * 获取所有类型为PsiJavaFile的PsiFile
     *
     * @param directory
     * @return
     */
    public static List<PsiFile> getAllPsiFiles(PsiDirectory directory) {
        List<PsiFile> psiFiles = new ArrayList<>();
        getAllPsiFiles(directory, psiFiles);
        return psiFiles;
    }

    /**
     * 获取所有非测试类文件
     *
     * @param directory
     * @return List<PsiFile>
     */
    public static List<PsiFile> getAllSourcePsiFiles(PsiDirectory directory) {
        List<PsiFile> psiFiles = new ArrayList<>();
        getAllPsiFiles(directory, psiFiles);
        // Drops each file whose valid class has at least one method that PsiMethodUtil.isTest
        // accepts; files without a valid class are kept.
        psiFiles.removeIf(
            psiFile ->
                PsiClassUtil.getValidClass(psiFile)
                    .map(psiClass -> Arrays.asList(psiClass.getMethods()))
                    .filter(methods -> methods.stream().anyMatch(PsiMethodUtil::isTest))
                    .isPresent());
        return psiFiles;
    }

    /**
     * 递归获取
     *
     * @param directory 目录
     * @param psiFiles  java的psiFile
     */
    public static void getAllPsiFiles(PsiDirectory directory, List<PsiFile> psiFiles) {
        // Files of a directory are added before its subdirectories are visited, so the list is
        // ordered depth-first with parents first.
        ReadAction.run(() -> {
            for (PsiFile file : directory.getFiles()) {
                // Only Java files that are not binary files are collected.
                if (file instanceof PsiJavaFile && !(file instanceof PsiBinaryFile)) {
                    psiFiles.add(file);
                }
            }
            for (PsiDirectory dir : directory.getSubdirectories()) {
                getAllPsiFiles(dir, psiFiles);
            }
        });
    }

    /**
     * 判断一个PsiFile是否是一个测试文件
     *
     * @param psiFile
     * @return
     */
    public static boolean isTestFile(PsiFile psiFile) {
        // Scans every Java file under all test roots of the file's context and checks membership
        // with equals, so the cost grows with the size of the test tree.
        List<PsiFile> allTestPsiFiles = getAllTestPsiFile(psiFile);
        return allTestPsiFiles.contains(psiFile);
    }

    /**
     * 获取测试源目录下所有Java格式的文件
     *
     * @param psiElement PsiElement
     * @return PsiFile集合
     */
    public static List<PsiFile> getAllTestPsiFile(PsiElement psiElement) {
        List<PsiFile> allTestPsiFiles = new ArrayList<>();
        List<VirtualFile> testSources = FileUtil.getTestSourcesVf(psiElement);
        testSources.forEach(testSource -> {
            // Each test root is turned into a PSI directory through PsiManager and then scanned
            // recursively.
            PsiDirectory dir = PsiManager.getInstance(psiElement.getProject()).findDirectory(testSource);
            allTestPsiFiles.addAll(FileUtil.getAllPsiFiles(dir));
        });
        return allTestPsiFiles;
    }

    /**
     * PsiFile转PsiJavaFile
     *
     * @param psiFile
     * @return
     */
    public static Optional<PsiJavaFile> getOptionalJavaFile(PsiFile psiFile) {
        if (psiFile instanceof PsiJavaFile) {
            return Optional.of((PsiJavaFile) psiFile);
        }
        return Optional.empty();
    }

    /**
     * Nullable counterpart of getOptionalJavaFile, for callers that prefer a null check.
     */
    @Nullable
    public static PsiJavaFile getJavaFile(PsiFile psiFile) {
        if (psiFile instanceof PsiJavaFile) {
            return (PsiJavaFile) psiFile;
        } else {
            return null;
        }
    }

    /**
     * 获取所有Java格式的文件
     *
     * @param testSources 测试文件路径集合
     * @return PsiFile集合
     */
    public static List<PsiFile> getAllPsiFile(List<VirtualFile> testSources, Project project) {
        // Same scan as getAllTestPsiFile, but the caller supplies both the roots and the project.
        List<PsiFile> allTestPsiFiles = new ArrayList<>();
        testSources.forEach(en -> {
            PsiDirectory dir = PsiManager.getInstance(project).findDirectory(en);
            allTestPsiFiles.addAll(FileUtil.getAllPsiFiles(dir));
        });
        return allTestPsiFiles;
    }

    /**
     * 将String转成PsiFile
     *
     * @param content 内容
     * @param project 项目
     * @return PsiFile
     */
    public static PsiFile getPsiFile(String content, Project project) {
        // The text is parsed into an in-memory Java file with an empty name; nothing is written to
        // disk.
        return PsiFileUtil.createPsiJavaFile(project, "", content);
    }

    /**
     * 通过弹出选择框的方式，来取得合适的writeMode，选择后，执行写出操作，覆盖，合并或者创建新文件
     *
     * @param content 写入的内容
     * @param path    写入的文件名
     * @param project 项目
     * @return 选择框结果，取消则不会返回
     */
    public static Optional<String> writeWithConfirm(String content, String path, Project project) {
        return create(content, path, project);
    }

    public static Optional<String> create(String content, String path, Project project) {
        // The dialog for the target path decides the mode. CANCEL returns empty so callers can
        // tell that nothing was written; otherwise the returned path is where content went, which
        // for CREATE differs from the input.
        WriteMode writeMode = WriteMode.writeModeByDialog(path);
        if (writeMode == WriteMode.CANCEL) {
            return Optional.empty();
        }
        return Optional.of(FileUtil.writeByMode(content, path, project, writeMode));
    }

    /**
     * 将内容按照writeMode写入文件中
     *
     * @param content   测试的内容
     * @param path      文件路径
     * @param project   项目
     * @param writeMode 写入方式
     * @return
     */
    public static String writeByMode(String content, String path, Project project, WriteMode writeMode) {
        File testFile = new File(path);
        // OVERWRITE replaces the file's content, then forces a synchronous refresh so the IDE sees
        // the new text at once.
        if (writeMode == WriteMode.OVERWRITE) {
            FileUtils.writeFile(testFile, content);
            FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(testFile, true));
            return path;
        }
        if (writeMode == WriteMode.CREATE) {
            String fileName = testFile.getName();
            // Takes the base name without extension, for example FooTest from FooTest.java. Base
            // names of files in the folder that start with it are added to the set, and
            // getUniqueName picks the new name against that set.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            Set<String> allNames = new HashSet<>();
            allNames.add(fileName);
            String parent = testFile.getParent();
            File folder = new File(parent);
            List<File> files = FileUtils.searchFilesByPrefix(folder, fileName);
            files.forEach(file -> allNames.add(file.getName().substring(0, file.getName().lastIndexOf("."))));
            String newFileName = CommonContentUtil.getUniqueName(allNames, fileName);
            String newPath = parent + File.separator + newFileName + ".java";
            // The content is parsed, its first top-level class is renamed to match the new file
            // name, and the resulting text is written; renaming PSI needs a write command.
            WriteCommandAction.runWriteCommandAction(project, () -> {
                PsiFile fileFromText = PsiFileUtil.createPsiJavaFile(project, "", content);
                if (!(fileFromText instanceof PsiJavaFile)) {
                    return;
                }
                PsiClass[] classes = ((PsiJavaFile) fileFromText).getClasses();
                if (classes.length > 0) {
                    classes[0].setName(newFileName);
                }
                fileFromText.setName(newFileName);
                File newFile = new File(newPath);
                FileUtils.writeFile(newFile, fileFromText.getText());
                FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(newFile, true));
            });
            // Returns the new path, which was computed before the write command ran.
            return newPath;
        }
        if (writeMode == WriteMode.MERGE) {
            // The existing file's text goes first and the new content second; mergeTestFile's
            // result then replaces the file.
            PsiFile psiFile = FileUtils.getPsiFile(testFile, project);
            List<String> list = Arrays.asList(psiFile.getText(), content);
            WriteCommandAction.runWriteCommandAction(project, () -> {
                String newContent = PostProcessUtil.mergeTestFile(list, project);
                FileUtils.writeFile(testFile, newContent);
                FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(testFile, true));
            });
            return path;
        }
        // Any other mode writes nothing and returns the path unchanged.
        return path;
    }

    /**
     * 判断文件是否位于测试源内容中
     *
     * @param psiFile
     * @return
     */
    public static boolean isInTestDir(PsiFile psiFile) {
        Project project = psiFile.getProject();
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
        return fileIndex.isInTestSourceContent(psiFile.getVirtualFile());
    }

    /**
     * 根据源根类型, 判断是不是测试目录
     *
     * @param psiFile
     * @return
     */
    public static boolean isInTestDirV2(PsiFile psiFile) {
        Project project = psiFile.getProject();
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
        // Checks the root type specifically, so only files under Java test source roots count.
        return fileIndex.isUnderSourceRootOfType(psiFile.getVirtualFile(), Collections.singleton(
            JavaSourceRootType.TEST_SOURCE));
    }

    /**
     * 根据源根类型, 判断是不是源码目录
     *
     * @param psiFile
     * @return
     */
    public static boolean isInSourceDirV2(PsiFile psiFile) {
        Project project = psiFile.getProject();
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
        // Only Java production source roots match, so files under test roots return false.
        return fileIndex.isUnderSourceRootOfType(psiFile.getVirtualFile(), Collections.singleton(
            JavaSourceRootType.SOURCE));
    }
}
