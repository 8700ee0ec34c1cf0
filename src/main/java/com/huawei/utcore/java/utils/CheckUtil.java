/*
 * Decides whether a Java method, class, file or directory picked in the IDE can have tests
 * generated, and answers with an AvailabilityEnum reason code. The action-event entry sends
 * directories to checkPsiDir and files to checkPsiFile. The file check rejects, in order, non-Java
 * files, files among the project's test sources, files with no valid class and classes outside
 * project sources, then hands the class to checkPsiClass. It also lists the qualifying classes of
 * a directory and reports the project JDK feature version.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.impl.source.PsiMethodImpl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class CheckUtil {

    /**
     * SUPPORTED only when PsiMethodUtil.isValid accepts the method; any other outcome gives
     * NOT_VALID_METHOD.
     */
    public static AvailabilityEnum checkAvailability(PsiMethod method) {
        if (PsiMethodUtil.isValid(method)) {
            return AvailabilityEnum.SUPPORTED;
        }

        return AvailabilityEnum.NOT_VALID_METHOD;
    }

    /**
     * Needs at least one valid method. Unlike checkPsiClass there is no public-static shortcut and
     * no interface check, so the two can disagree for the same class.
     */
    public static AvailabilityEnum checkAvailability(PsiClass psiClass) {
        List<PsiMethod> validMethods = PsiMethodUtil.getValidMethods(psiClass);

        if (validMethods.isEmpty()) {
            return AvailabilityEnum.NO_VALID_METHOD;
        }

        return AvailabilityEnum.SUPPORTED;
    }

    /**
     * A file without a main class also yields NO_VALID_METHOD, so callers cannot tell it apart
     * from a class with no valid methods.
     */
    public static AvailabilityEnum checkAvailability(PsiFile psiFile) {
        return PsiClassUtil.getMainClass(psiFile)
                .map(CheckUtil::checkAvailability)
                .orElse(AvailabilityEnum.NO_VALID_METHOD);
    }

    /**
     * Stops at the first supported file; an empty directory yields NO_VALID_METHOD. It skips the
     * language, test-source and settings checks that checkPsiDir applies.
     */
    public static AvailabilityEnum checkAvailability(PsiDirectory psiDir) {
        if (FileUtil.getAllPsiFiles(psiDir).stream().anyMatch(psiFile -> checkAvailability(psiFile) == AvailabilityEnum.SUPPORTED)) {
            return AvailabilityEnum.SUPPORTED;
        }

        return AvailabilityEnum.NO_VALID_METHOD;
    }

    public static AvailabilityEnum checkAvailability(@NotNull AnActionEvent actionEvent) {
        VirtualFile virtualFile = actionEvent.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualFile == null) {
            // A null virtual file means nothing file-like is selected.
            return AvailabilityEnum.NOT_A_FILE;
        }

        if (virtualFile.isDirectory()) {
            // For directories the PSI_ELEMENT is read, and checkPsiDir must find it to be a
            // PsiDirectory.
            return checkPsiDir(actionEvent.getData(CommonDataKeys.PSI_ELEMENT));
        }

        return checkPsiFile(actionEvent.getData(CommonDataKeys.PSI_FILE));
    }

    private static AvailabilityEnum checkPsiFile(PsiFile psiFile) {
        if (psiFile == null) {
            return AvailabilityEnum.NOT_A_FILE;
        }

        if (!JavaLanguage.INSTANCE.equals(psiFile.getLanguage())) {
            return AvailabilityEnum.NOT_A_CLASS;
        }

        // The test-source file list is rebuilt on every call; the two-argument overload and
        // getPsiClasses(psiDir, allTestPsiFile) take a list the caller has already built.
        List<VirtualFile> allTestSources = FileUtil.getTestSourcesVf(psiFile);
        List<PsiFile> allTestPsiFile = FileUtil.getAllPsiFile(allTestSources, psiFile.getProject());
        return checkPsiFile(psiFile, allTestPsiFile);
    }

    private static AvailabilityEnum checkPsiFile(PsiFile psiFile, List<PsiFile> allTestPsiFile) {
        if (psiFile == null) {
            return AvailabilityEnum.NOT_A_FILE;
        }

        if (!JavaLanguage.INSTANCE.equals(psiFile.getLanguage())) {
            return AvailabilityEnum.NOT_A_CLASS;
        }

        // Checked before the class lookup so that a test class reports TEST_FILE rather than being
        // judged by its methods.
        if (allTestPsiFile.contains(psiFile)) {
            return AvailabilityEnum.TEST_FILE;
        }

        Optional<PsiClass> psiClassOpt = PsiClassUtil.getValidClass(psiFile);
        if (psiClassOpt.isEmpty()) {
            return AvailabilityEnum.NOT_MAIN_CLASS;
        }

        // Classes from libraries are rejected here even if they have valid methods.
        if (!PsiClassUtil.isProjectFileExcludeLib(psiClassOpt.get())) {
            return AvailabilityEnum.NOT_PROJECT_CONTAINS_FILE;
        }

        return checkPsiClass(psiClassOpt.get());
    }

    /**
     * A public static method makes the class SUPPORTED before the interface check runs, so an
     * interface with such a method passes. Otherwise interfaces give INTERFACE, and other classes
     * need at least one valid method.
     */
    public static  AvailabilityEnum checkPsiClass(PsiClass psiClazz) {
        if (containsPubStaticMethod(psiClazz)) {
            return AvailabilityEnum.SUPPORTED;
        }

        if (ReadAction.compute(psiClazz::isInterface)) {
            return AvailabilityEnum.INTERFACE;
        }

        List<PsiMethod> validMethods = PsiMethodUtil.getValidMethods(psiClazz);
        if (validMethods.isEmpty()) {
            return AvailabilityEnum.NO_VALID_METHOD;
        }

        return AvailabilityEnum.SUPPORTED;
    }

    private static boolean containsPubStaticMethod(PsiClass clazz) {
        // Only methods that are PsiMethodImpl instances are counted; methods of any other
        // PsiMethod implementation are ignored.
        return Arrays.stream(clazz.getMethods())
                .filter(psiMethod -> psiMethod instanceof PsiMethodImpl)
                .anyMatch(PsiUtil::isPublicStatic);
    }

    private static AvailabilityEnum checkPsiDir(PsiElement psiElement) {
        if (!(psiElement instanceof PsiDirectory)) {
            return AvailabilityEnum.NOT_A_DIRECTORY;
        }

        PsiDirectory psiDir = (PsiDirectory) psiElement;
        List<PsiFile> allPsiFiles = FileUtil.getAllPsiFiles(psiDir);

        // Each file goes through the full checkPsiFile, including its test-source lookup. If none
        // is supported the directory is refused before any settings are read.
        if (allPsiFiles.stream().noneMatch(psiFile -> checkPsiFile(psiFile) == AvailabilityEnum.SUPPORTED)) {
            return AvailabilityEnum.NO_SOURCE_FILE;
        }

        // In that plugin mode the directory setting is not consulted.
        if (PluginInfoUtils.isUTBot()) {
            return AvailabilityEnum.SUPPORTED;
        }

        // Only the exact value "disabled" turns directory generation off; any other value,
        // including null, leaves it enabled.
        if ("disabled".equals(UTBotSettingsState.getInstance().getEnableDirectory())) {
            return AvailabilityEnum.NOT_SUPPORTED;
        }

        return AvailabilityEnum.SUPPORTED;
    }


    /**
     * Keeps supported files whose valid class has a qualified name, sorted by that name for a
     * stable order. The null filter matters because Comparator.comparing throws on a null key.
     */
    public static List<PsiClass> getPsiClasses(PsiDirectory psiDir) {
        return FileUtil.getAllPsiFiles(psiDir).stream()
                .filter(psiFile -> checkPsiFile(psiFile) == AvailabilityEnum.SUPPORTED)
                .map(PsiClassUtil::getValidClass)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(psiClass -> psiClass.getQualifiedName() != null)
                .sorted(Comparator.comparing(PsiClass::getQualifiedName))
                .collect(Collectors.toList());
    }

    /**
     * Same as the one-argument form, but the test files are taken from the caller.
     */
    public static List<PsiClass> getPsiClasses(PsiDirectory psiDir, List<PsiFile> allTestPsiFile) {
        return FileUtil.getAllPsiFiles(psiDir).stream()
                .filter(psiFile -> checkPsiFile(psiFile, allTestPsiFile) == AvailabilityEnum.SUPPORTED)
                .map(PsiClassUtil::getValidClass)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(psiClass -> psiClass.getQualifiedName() != null)
                .sorted(Comparator.comparing(PsiClass::getQualifiedName))
                .collect(Collectors.toList());
    }


    /**
     * True only when the project JDK feature version is at least 17 and the import list text
     * contains "org.powermock". An unknown JDK (-1), a non-Java file or a missing import list
     * gives false.
     */
    public static boolean isConvertable(PsiFile psiFile) {
        if (getProjectJdkVersion(psiFile.getProject())  < 17) {
            return false;
        }

        PsiJavaFile currentFile = FileUtil.getJavaFile(psiFile);
        if (currentFile == null) {
            return false;
        }
        PsiImportList importList = currentFile.getImportList();
        if (importList == null) {
            return false;
        }
        if (importList.getText().contains("org.powermock")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the feature number of the SDK's maximum language level, for example 17 for a JDK 17
     * SDK. It returns -1 for a null project, no project SDK, a non-Java SDK, an unrecognised
     * version, or an exception during the conversion.
     */
    public static Integer getProjectJdkVersion(Project project) {
        if (project == null) {
            return -1;
        }

        Sdk sdk = ProjectRootManager.getInstance(project).getProjectSdk();
        if (sdk == null) {
            return -1;
        }
        if (sdk.getSdkType() instanceof JavaSdk) {
            JavaSdkVersion version = JavaSdk.getInstance().getVersion(sdk);
            if (version != null) {
                try {
                    return version.getMaxLanguageLevel().toJavaVersion().feature;
                } catch (Exception e) {
                    LogUtil.error("get jdk version error", e);
                }
            }
        }

        return -1;
    }

}
