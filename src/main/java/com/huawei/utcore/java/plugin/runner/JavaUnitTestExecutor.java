/*
 * Builds and runs a separate JVM that executes one JUnit test method of the given test class. The
 * constructor fills a JavaParameters with the module's JDK, classes and tests, IDEA's JUnit
 * runtime jars, any JUnit Platform, Jupiter or Vintage jars found missing in scope and downloaded
 * through the jar repository, the JUnitStarter main class and VM options. setExecuteMethod then
 * sets the runner flag and target, and executeTest turns the parameters into a command list for
 * ExecuteUtil. PSI and index reads are wrapped in ReadAction so they hold the read lock whatever
 * thread calls.
 */
package com.huawei.utcore.java.plugin.runner;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.utils.ExecuteUtil;
import com.intellij.execution.CantRunException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.junit.JUnitUtil;
import com.intellij.jarRepository.JarRepositoryManager;
import com.intellij.junit4.JUnit4IdeaTestRunner;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ex.JavaSdkUtil;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.libraries.ui.OrderRoot;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.rt.junit.JUnitStarter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.PathsList;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties;

/**
 * Java单元测试执行
 *
 */
@SuppressWarnings({"deprecation", "UnstableApiUsage"})
public class JavaUnitTestExecutor {
    // Runner argument that getRunner returns when there is no test class.
    private static final String DEFAULT_RUNNER = "default";
    // System property that, when set, replaces the JUnitStarter jar path on the classpath.
    private static final String DEBUG_RT_PATH = "idea.junit_rt.path";
    /**
     * 测试类
     */
    private final PsiClass testClass;
    /**
     * 当前工程
     */
    private final Project project;
    /**
     * 范围
     */
    private final GlobalSearchScope scope;
    /**
     * Java参数
     */
    private final JavaParameters javaParameters;

    /**
     * JavaUnitTest单元测试执行
     *
     * @param testClass 测试类
     * @throws CantRunException IDE异常
     */
    public JavaUnitTestExecutor(PsiClass testClass) throws CantRunException {
        this.testClass = testClass;
        // Project and resolve scope are read once under read actions and reused by every later
        // lookup; the scope limits package and class searches to what the test class can see.
        this.project = ReadAction.compute(testClass::getProject);
        // 获取GlobalSearchScope
        this.scope = ReadAction.compute(testClass::getResolveScope);
        // java参数
        this.javaParameters = new JavaParameters();
        // Parameters are fully built here, so a failure surfaces as CantRunException from the
        // constructor, before any method is chosen.
        setJavaParameters();
    }

    /**
     * 设置Java参数
     *
     * @throws CantRunException IDE异常
     */
    private void setJavaParameters() throws CantRunException {
        // The module of the test class decides the JDK and the class and test output roots placed
        // on the classpath.
        Module module = ProjectUtil.getModule(testClass);
        // 设置Java信息
        ReadAction.run(() -> javaParameters.configureByModule(
                module, JavaParameters.JDK_AND_CLASSES_AND_TESTS));
        String property = System.getProperty(DEBUG_RT_PATH);
        // Each addFirst goes before the previous one, so the final order is JUnit 5 runtime,
        // JUnitStarter jar (or the debug path), IDEA rt jar, then the module classpath.
        javaParameters.getClassPath().addFirst(JavaSdkUtil.getIdeaRtJarPath());
        javaParameters.getClassPath().addFirst(property != null ? property : PathUtil.getJarPathForClass(JUnitStarter.class));
        javaParameters.getClassPath().addFirst(getJUnit5RtFile());
        // 自动下载java自动化测试所需依赖
        appendJUnit5Dependencies();
        // 设定入口
        javaParameters.setMainClass("com.intellij.rt.junit.JUnitStarter");
        // vm参数
        javaParameters.getVMParametersList().addAll("-ea",
                "-Didea.test.cyclic.buffer.size=1048576",
                "-Dfile.encoding=UTF-8");
    }

    // Must be called before executeTest. It clears earlier program arguments, so it can be reused
    // per method, then adds "-ideVersion5", the runner flag and "qualified.Class,method", e.g.
    // "com.x.FooTest,testAdd".
    public void setExecuteMethod(String method) {
        javaParameters.getProgramParametersList().clearAll();
        javaParameters.getProgramParametersList().add("-ideVersion5");
        String runner = ReadAction.compute(() -> getRunner(method));
        javaParameters.getProgramParametersList().add(runner);
        // 拼装测试类的qualifiedName、method
        String qualifiedClassName = ReadAction.compute(testClass::getQualifiedName);
        javaParameters.getProgramParametersList().add(qualifiedClassName + "," + method);
    }

    /**
     * 对于 JUnit 5 或 JUnit 3/4 + 供应商平台，我们需要手动下载依赖项
     */
    private void appendJUnit5Dependencies() {
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);
        PsiClass classFromCommon = ReadAction.compute((ThrowableComputable<PsiClass, RuntimeException>) () ->
                ReadAction.compute(() -> psiFacade.findClass("org.junit.platform.commons.JUnitException", scope)));
        // 取JUnit Platform的version
        String launcherVersion = getVersion(classFromCommon);
        List<String> additionalDependencies = new ArrayList<>();
        // org.junit.platform.launcher
        if (!hasPackageWithDirectories("org.junit.platform.launcher")) {
            RepositoryLibraryProperties mockRepositoryLibraryProperties =
                    new RepositoryLibraryProperties("org.junit.platform", "junit-platform-launcher", launcherVersion);
            downloadDependenciesWhenRequired(additionalDependencies, mockRepositoryLibraryProperties);
        }
        // 取Jupiter的version
        PsiClass j5Clz = ReadAction.compute((ThrowableComputable<PsiClass, RuntimeException>) () ->
                ReadAction.compute(() -> psiFacade.findClass("org.junit.jupiter.api.Test", scope)));
        PsiClass testAnnotation = j5Clz;
        // notNull replaces only a null manifest value with 5.0.0; an empty string from getVersion
        // passes through unchanged.
        String jupiterVersion = ObjectUtils.notNull(getVersion(testAnnotation), "5.0.0");
        // 包含org.junit.jupiter.api 并且不包含org.junit.jupiter.engine
        if (hasPackageWithDirectories("org.junit.jupiter.api")) {
            if (!hasPackageWithDirectories("org.junit.jupiter.engine")) {
                RepositoryLibraryProperties mockRepositoryLibraryProperties =
                        new RepositoryLibraryProperties("org.junit.jupiter", "junit-jupiter-engine", jupiterVersion);
                downloadDependenciesWhenRequired(additionalDependencies, mockRepositoryLibraryProperties);
            }
        }
        // 不包含org.junit.vintage但包含junit.framework
        if (!hasPackageWithDirectories("org.junit.vintage") && hasPackageWithDirectories("junit.framework")) {
            String version;
            // E.g. platform 1.3.1 uses the Jupiter version, while platform 1.0.2 gives "4.12."
            // plus its last dot segment, i.e. "4.12.2".
            if (VersionComparatorUtil.compare(launcherVersion, "1.1.0") >= 0) {
                // 平台版本1.1.0及以上时与Jupiter版本一致
                version = jupiterVersion;
            } else {
                // 旧平台版本
                version = "4.12." + StringUtil.getShortName(launcherVersion);
            }
            RepositoryLibraryProperties mockRepositoryLibraryProperties =
                    new RepositoryLibraryProperties("org.junit.vintage", "junit-vintage-engine", version);
            downloadDependenciesWhenRequired(additionalDependencies, mockRepositoryLibraryProperties);
        }
        PathsList targetList = javaParameters.getClassPath();
        // for循环倒序添加到类路径的第一个
        for (int i = additionalDependencies.size() - 1; i >= 0; i--) {
            targetList.addFirst(additionalDependencies.get(i));
        }
    }

    // Downloads the artifact and its dependencies through the jar repository, appending each class
    // root path not already in classPath; failures are only logged, so setup continues without
    // those jars.
    private void downloadDependenciesWhenRequired(List<String> classPath, RepositoryLibraryProperties properties) {
        try {
            Collection<OrderRoot> roots = JarRepositoryManager.loadDependenciesModal(project, properties, false, false,
                    null, null);
            if (roots.isEmpty()) {
                LogUtil.info("downloadDependenciesWhenRequired roots is empty");
            }
            for (OrderRoot root : roots) {
                // Source and other root types are not runnable and are skipped.
                if (root.getType() != OrderRootType.CLASSES) {
                    continue;
                }
                String path = PathUtil.getLocalPath(root.getFile().getPath());
                if (!classPath.contains(path)) {
                    classPath.add(path);
                }
            }
        } catch (Exception exception) {
            LogUtil.error("downloadDependenciesWhenRequired error", exception);
        }
    }

    // Reads Implementation-Version from the manifest of the jar that holds the class. Returns ""
    // when the class, a jar root or the manifest is missing or unreadable, and null when the
    // manifest lacks the attribute.
    private String getVersion(PsiClass classFromCommon) {
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(classFromCommon);
        if (virtualFile == null) {
            // 找不到
            return "";
        }
        ProjectFileIndex index = ProjectFileIndex.getInstance(project);
        VirtualFile root = ReadAction.compute(() -> index.getClassRootForFile(virtualFile));
        if (root != null && root.getFileSystem() instanceof JarFileSystem) {
            VirtualFile manifestFile = root.findFileByRelativePath("META-INF/MANIFEST.MF");
            if (manifestFile != null) {
                try (InputStream inputStream = manifestFile.getInputStream()) {
                    Manifest manifest = new Manifest(inputStream);
                    Attributes mainAttributes = manifest.getMainAttributes();
                    return mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                } catch (IOException exception) {
                    LogUtil.error("Manifest error", exception);
                    return "";
                }

            }
        }

        return "";
    }


    // True only when the package exists and has at least one directory inside the test class's
    // resolve scope, so a package known elsewhere in the project does not count.
    private boolean hasPackageWithDirectories(String packageQName) {
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);
        PsiPackage psiPackage = ReadAction.compute(() -> psiFacade.findPackage(packageQName));
        if (psiPackage == null) {
            return false;
        }
        PsiDirectory[] directories = ReadAction.compute(() -> psiPackage.getDirectories(scope));
        return directories.length > 0;
    }

    // Derives the JUnit 5 runtime location as a sibling of the JUnit 4 runtime: a directory named
    // "junit" maps to "junit.v5", and a jar "junit.jar" maps to "junit5.jar". Every "junit" in the
    // name is replaced.
    private File getJUnit5RtFile() {
        File junit4Rt = new File(PathUtil.getJarPathForClass(JUnit4IdeaTestRunner.class));
        String junit4Name = junit4Rt.getName();
        final String junit5Name = junit4Rt.isDirectory()
                ? junit4Name.replace("junit", "junit.v5")
                : junit4Name.replace("junit", "junit5");
        return new File(junit4Rt.getParent(), junit5Name);
    }


    // Checks in order: JUnit 5 test class, JUnit 4 test class, then any method of that name
    // (inherited ones included) with a JUnit 4 annotation; otherwise JUnit 3. It reads PSI, so it
    // is called under a read action.
    private String getRunner(String method) {
        if (testClass != null) {
            boolean isJUnit5Annotated = JUnitUtil.isJUnit5TestClass(testClass, false);
            if (isJUnit5Annotated) {
                return "-junit5";
            }
            boolean isJUnit4Annotated = JUnitUtil.isJUnit4TestClass(testClass);
            if (isJUnit4Annotated) {
                return "-junit4";
            }
            PsiMethod[] methods = testClass.findMethodsByName(method, true);
            for (PsiMethod psiMethod : methods) {
                if (JUnitUtil.isJUnit4TestAnnotated(psiMethod)) {
                    return "-junit4";
                }
            }
            return "-junit3";
        } else {
            return DEFAULT_RUNNER;
        }
    }

    /**
     * 执行用例
     *
     * @return 执行结果
     */
    public List<String> executeTest() {
        // A CantRunException while building the command is logged and yields an empty list instead
        // of propagating.
        try {
            List<String> commands = buildCmd();
            return ExecuteUtil.executeCommand(commands);
        } catch (CantRunException e) {
            LogUtil.error("executeTest error", e);
            return new ArrayList<>();
        }
    }

    /**
     * 构建命令行
     *
     * @return 命令列表
     * @throws CantRunException 运行异常
     */
    @SuppressWarnings("SpellCheckingInspection")
    private List<String> buildCmd() throws CantRunException {
        // The command is java, the VM options, -classpath, the joined path, the main class and the
        // program arguments, in that order; e.g. JDK path C:\jdk on Windows gives
        // C:/jdk/bin/java.exe.
        List<String> commands = new ArrayList<>();
        // 可执行文件
        commands.add(javaParameters.getJdkPath().replace("\\", "/") + "/bin/java"
                + (SystemInfo.isWindows ? ".exe" : ""));

        // vm参数
        commands.addAll(javaParameters.getVMParametersList().getParameters());

        // 类路径
        commands.add("-classpath");
        // Entries are joined with the platform separator (";" on Windows, ":" elsewhere), and
        // backslashes become forward slashes.
        commands.add(String.join(File.pathSeparator, javaParameters.getClassPath().getPathList()).replace("\\", "/"));

        // 入口函数
        commands.add(javaParameters.getMainClass());

        // program参数
        commands.addAll(javaParameters.getProgramParametersList().getList());
        return commands;
    }
}
