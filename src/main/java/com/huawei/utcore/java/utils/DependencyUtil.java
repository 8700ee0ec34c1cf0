/*
 * Detects which test and mock libraries a module already has on its classpath, chooses default
 * frameworks from them, and adds any that are missing. Detection reads the module's library order
 * entries and matches the colon-separated library names against a group, artifact and optional
 * version range. Adding works on two fronts: it asks the IDE's project model service to add a
 * test-scoped dependency, and it rewrites any matching entry in the nearest pom.xml. A Maven
 * re-import through MavenProjectsManager then follows. The public entry points either show a
 * confirmation dialog (gated by the auto-import setting) or add every missing library directly.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.plugin.ui.AddDependencyConfirmDialog;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.DependencyScope;
import com.intellij.openapi.roots.ExternalLibraryDescriptor;
import com.intellij.openapi.roots.JavaProjectModelModificationService;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.text.VersionComparatorUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

public class DependencyUtil {
    /**
     * 判断当前module是否存在依赖工具
     *
     * @param module module
     * @param build  依赖
     * @return true表示存在依赖，false表示不存在依赖
     */
    public static boolean hasLibrary(Module module, ExternalLibraryDescriptor build) {
        // A null module is logged and reported as absent, so callers resolving a module from a PSI
        // element get false instead of an exception.
        if (module == null) {
            LogUtil.warn("hasLibrary_error: null module");
            return false;
        }
        List<LibraryOrderEntry> libraries = new ArrayList<>();
        // Every order entry is visited (the processor returns true) so that all library entries
        // are collected before matching.
        ModuleRootManager.getInstance(module).orderEntries().forEach(orderEntry -> {
            if (orderEntry instanceof LibraryOrderEntry) {
                libraries.add((LibraryOrderEntry) orderEntry);
            }
            return true;
        });
        // Names are split on ':'; a name like "Maven: junit:junit:4.13.2" yields [Maven, " junit",
        // junit, 4.13.2], so index 1 is the group (hence trim), 2 the artifact and 3 the version.
        return libraries.stream().map(LibraryOrderEntry::getLibraryName).filter(StringUtils::isNotBlank)
            .map(s -> s.split(":")).anyMatch(strings -> {
                // Names with fewer than four parts carry no version to compare and are skipped
                // rather than matched.
                if (ArrayUtils.isEmpty(strings) || strings.length < 4) {
                    return false;
                }
                if (!strings[1].trim().equals(build.getLibraryGroupId()) || !strings[2].equals(build.getLibraryArtifactId())) {
                    return false;
                }
                String minVersion = build.getMinVersion();
                // A blank bound means no limit on that side; the range check is inclusive, e.g.
                // version 3.4.0 with min 3.4.0 passes because compare returns 0.
                boolean isValidMin = StringUtils.isBlank(minVersion) || VersionComparatorUtil.compare(strings[3], minVersion) >= 0;
                String maxVersion = build.getMaxVersion();
                boolean isValidMax = StringUtils.isBlank(maxVersion) || VersionComparatorUtil.compare(strings[3], maxVersion) <= 0;
                return isValidMin && isValidMax;
            });
    }
    /**
     * Collects the full library names whose group and artifact match, across all versions, without
     * any version filtering; only three name parts are required here.
     */
    public static List<String> getLibraries(Module module, String groupId, String artifactId) {
        List<String> list = new ArrayList<>();
        ModuleRootManager.getInstance(module).orderEntries().forEach(orderEntry -> {
            if (orderEntry instanceof LibraryOrderEntry) {
                String name = ((LibraryOrderEntry) orderEntry).getLibraryName();
                if (StringUtils.isBlank(name)) {
                    return false;
                }
                String[] split = name.split(":");
                if (split.length < 3) {
                    return false;
                }
                if (split[1].trim().equals(groupId) && split[2].equals(artifactId)) {
                    list.add(name);
                }
            }
            return true;
        });
        return list;
    }
    /**
     * Starts from JUnit 5 with Mockito and lets later checks override earlier ones. TestNG applies
     * only when isLLM; JUnit 4 applies only without TestNG; JUnit 5 on the classpath wins over
     * both. For example, junit 4 plus powermock-api-mockito2 and no junit-jupiter yields JUNIT4
     * with POWERMOCK.
     */
    public static Pair<TestFrameworkEnum, MockFrameworkEnum> getDefaultFramework(PsiElement psiElement, boolean isLLM) {
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.JUNIT5;
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.MOCKITO;
        if (hasTestNG(psiElement) && isLLM) {
            testFrameworkEnum = TestFrameworkEnum.TESTNG;
        }
        if (!hasTestNG(psiElement) && hasJUnit4(psiElement)) {
            testFrameworkEnum = TestFrameworkEnum.JUNIT4;
        }
        if (hasJUnit5(psiElement)) {
            testFrameworkEnum = TestFrameworkEnum.JUNIT5;
        }
        // JMockit is chosen only for isLLM, and the Mockito check below still replaces it whenever
        // Mockito is present and PowerMock is not.
        if (hasJMockit(psiElement) && isLLM) {
            mockFrameworkEnum = MockFrameworkEnum.JMOCKIT;
        }
        // PowerMock is chosen only alongside JUnit 4 or TestNG, so with JUnit 5 present the mock
        // framework stays as set above.
        if (hasPowerMock(psiElement) && (testFrameworkEnum == TestFrameworkEnum.JUNIT4 || testFrameworkEnum == TestFrameworkEnum.TESTNG)) {
            mockFrameworkEnum = MockFrameworkEnum.POWERMOCK;
        }
        if (!hasPowerMock(psiElement) && hasMockito(psiElement)) {
            mockFrameworkEnum = MockFrameworkEnum.MOCKITO;
        }
        return Pair.of(testFrameworkEnum, mockFrameworkEnum);
    }
    /**
     * True only when both the test and the mock framework are present; a TestNG or JMockit choice
     * makes this false because the overloads below return false for them.
     */
    public static boolean hasDependency(PsiElement psiElement, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        return hasDependency(psiElement, testFrameworkEnum) && hasDependency(psiElement, mockFrameworkEnum);
    }
    public static boolean hasDependency(PsiElement psiElement, TestFrameworkEnum testFrameworkEnum) {
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
            return hasJUnit4(psiElement);
        }
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT5) {
            return hasJUnit5(psiElement);
        }
        return false;
    }
    public static boolean hasDependency(PsiElement psiElement, MockFrameworkEnum mockFrameworkEnum) {
        if (mockFrameworkEnum == MockFrameworkEnum.MOCKITO) {
            // Mockito counts as present here only at version 3.4.0 or later, unlike hasMockito,
            // which accepts any version.
            return hasHigherVersionMockito(psiElement);
        }
        if (mockFrameworkEnum == MockFrameworkEnum.POWERMOCK) {
            return hasPowerMock(psiElement);
        }
        return false;
    }
    public static boolean hasMockito(@NotNull PsiElement psiElement) {
        // The module lookup is wrapped in a read action so these checks can be called off the
        // event dispatch thread.
        Module module = ReadAction.compute(() -> ProjectUtil.getModule(psiElement));
        ExternalLibraryDescriptor mockito = new ExternalLibraryDescriptor("org.mockito", "mockito-core", null, null);
        return hasLibrary(module, mockito);
    }
    public static boolean hasPowerMock(@NotNull PsiElement psiElement) {
        Module module = ReadAction.compute(() -> ProjectUtil.getModule(psiElement));
        ExternalLibraryDescriptor mockito = new ExternalLibraryDescriptor("org.powermock", "powermock-api-mockito2", null, null);
        return hasLibrary(module, mockito);
    }
    public static boolean hasJMockit(@NotNull PsiElement psiElement) {
        Module module = ReadAction.compute(() -> ProjectUtil.getModule(psiElement));
        ExternalLibraryDescriptor mockito = new ExternalLibraryDescriptor("org.jmockit", "jmockit", null, null);
        return hasLibrary(module, mockito);
    }
    public static boolean hasJUnit5(@NotNull PsiElement psiElement) {
        Module module = ReadAction.compute(() -> ProjectUtil.getModule(psiElement));
        ExternalLibraryDescriptor mockito = new ExternalLibraryDescriptor("org.junit.jupiter", "junit-jupiter", null, null);
        return hasLibrary(module, mockito);
    }
    public static boolean hasJUnit4(@NotNull PsiElement psiElement) {
        Module module = ReadAction.compute(() -> ProjectUtil.getModule(psiElement));
        ExternalLibraryDescriptor mockito = new ExternalLibraryDescriptor("junit", "junit", null, null);
        return hasLibrary(module, mockito);
    }
    public static boolean hasTestNG(@NotNull PsiElement psiElement) {
        Module module = ReadAction.compute(() -> ProjectUtil.getModule(psiElement));
        ExternalLibraryDescriptor testng = new ExternalLibraryDescriptor("org.testng", "testng", null, null);
        return hasLibrary(module, testng);
    }
    public static boolean hasHigherVersionMockito(@NotNull PsiElement psiElement) {
        Module module = ReadAction.compute(() -> ProjectUtil.getModule(psiElement));
        ExternalLibraryDescriptor mockito = new ExternalLibraryDescriptor("org.mockito", "mockito-core", "3.4.0", null);
        return hasLibrary(module, mockito);
    }
    /**
     * Runs the blocking work on a pooled thread and triggers a Maven reload after the dependency
     * and pom changes are requested.
     */
    public static void addDependency(Module module, String libraryGroupId, String libraryArtifactId, String version) {
        ApplicationUtil.executeOnPooledThread(() -> {
            addDependency(module, libraryGroupId, libraryArtifactId, version, false);
            reloadProject(module);
        });
    }
    public static void addDependency(Module module, String libraryGroupId, String libraryArtifactId, String version, boolean isPomType) {
        if (TimeUtil.isBefore(2026, 4, 7)) {
            return;
        }
        // The same version is used as min, max and preferred version, pinning the requested
        // dependency to exactly that version.
        ExternalLibraryDescriptor build = new ExternalLibraryDescriptor(libraryGroupId, libraryArtifactId, version, version, version);
        Project project = ReadAction.compute(module::getProject);
        // The project model change is queued for later execution and its failures are only logged,
        // so the pom edit below does not depend on it succeeding.
        ApplicationUtil.invokeLater(() -> {
            try {
                JavaProjectModelModificationService instance = JavaProjectModelModificationService.getInstance(project);
                ReadAction.run((ThrowableRunnable<RuntimeException>) () -> instance.addDependency(module, build, DependencyScope.TEST));
            } catch (Exception t) {
                LogUtil.error("JavaProjectModelModificationService_addDependency_error", t);
            }
        });
        // Pom edits run inside a write command so they are undoable and allowed to modify PSI.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                Optional<XmlTag> dependencies = getPomDependencies(module);
                // Without a pom.xml or a top-level dependencies tag nothing is rewritten.
                if (dependencies.isEmpty()) {
                    return;
                }
                // Only existing entries whose trimmed group and artifact equal the requested ones
                // are touched; no new dependency tag is created here.
                XmlTag[] subTags = dependencies.get().getSubTags();
                for (XmlTag subTag : subTags) {
                    XmlTag groupId = subTag.findFirstSubTag("groupId");
                    XmlTag artifactId = subTag.findFirstSubTag("artifactId");
                    if (groupId == null || artifactId == null) {
                        continue;
                    }
                    if (libraryGroupId.equals(groupId.getValue().getTrimmedText()) && libraryArtifactId.equals(artifactId.getValue().getTrimmedText())) {
                        // Writing back the values replaces the tag text with the untrimmed-free
                        // ids, removing surrounding whitespace found by the comparison above.
                        groupId.getValue().setText(libraryGroupId);
                        artifactId.getValue().setText(libraryArtifactId);
                        fixPomTags(version, isPomType, subTag);
                    }
                }
                // Saving flushes the edited pom to disk so a following Maven reload reads the new
                // content.
                CommonUtil.saveAllDocuments();
            } catch (Exception e) {
                LogUtil.error("addDependency error", e);
            }
        });
    }
    /**
     * Finds the pom.xml nearest to the module directory and returns its first dependencies tag
     * directly under the root tag.
     */
    private static Optional<XmlTag> getPomDependencies(Module module) {
        String moduleDirPath = ModuleUtil.getModuleDirPath(module);
        VirtualFile sourceFile = LocalFileSystem.getInstance().findFileByPath(moduleDirPath);
        if (sourceFile == null) {
            return Optional.empty();
        }
        VirtualFile pomVf = sourceFile.findChild("pom.xml");
        // Walks up one directory at a time until a pom.xml is found or the file system root is
        // reached, so a module without its own pom uses an ancestor's.
        while (pomVf == null && sourceFile.getParent() != null) {
            sourceFile = sourceFile.getParent();
            pomVf = sourceFile.findChild("pom.xml");
        }
        if (pomVf == null) {
            return Optional.empty();
        }
        PsiFile psiFile = FileUtils.getPsiFile(pomVf, module.getProject());
        // Anything that is not parsed as an XML PSI file yields empty, leaving the caller to skip
        // the edit.
        if (!(psiFile instanceof XmlFileImpl)) {
            return Optional.empty();
        }
        XmlFileImpl pomXmlFileImpl = (XmlFileImpl) psiFile;
        // 获取 <project> 根节点
        XmlDocument document = pomXmlFileImpl.getDocument();
        if (document == null) {
            return Optional.empty();
        }
        XmlTag projectTag = document.getRootTag();
        if (projectTag == null) {
            return Optional.empty();
        }
        // 查找 <dependencies>
        XmlTag dependencies = projectTag.findFirstSubTag("dependencies");
        return Optional.ofNullable(dependencies);
    }
    /**
     * Forces test scope, fills a missing version, and optionally marks the entry as a pom-type
     * dependency.
     */
    private static void fixPomTags(String version, boolean isPomType, XmlTag subTag) {
        XmlTag scope = subTag.findFirstSubTag("scope");
        if (scope == null) {
            // A new scope tag is placed right after artifactId.
            XmlTag newScope = subTag.createChildTag("scope", null, "test", false);
            subTag.addAfter(newScope, subTag.findFirstSubTag("artifactId"));
        } else {
            scope.getValue().setText("test");
        }
        XmlTag versionTag = subTag.findFirstSubTag("version");
        if (versionTag == null) {
            XmlTag newVersion = subTag.createChildTag("version", null, version, false);
            // Because scope was guaranteed above, the new version is placed before it, giving the
            // order artifactId, version, scope.
            subTag.addBefore(newVersion, subTag.findFirstSubTag("scope"));
        } else {
            // An existing explicit version is kept; only the literal RELEASE placeholder is
            // replaced with the requested version.
            if (versionTag.getValue().getTrimmedText().equals("RELEASE")) {
                versionTag.getValue().setText(version);
            }
        }
        if (isPomType) {
            XmlTag type = subTag.findFirstSubTag("type");
            if (type == null) {
                XmlTag newType = subTag.createChildTag("type", null, "pom", false);
                // The type tag goes after scope; an existing type is overwritten with pom.
                subTag.addAfter(newType, subTag.findFirstSubTag("scope"));
            } else {
                type.getValue().setText("pom");
            }
        }
    }
    public static void reloadProject(Module module) {
        if (module == null) {
            LogUtil.error("reloadProject_error: null module");
            return;
        }
        try {
            // Documents are saved first so the Maven import sees the latest pom content.
            CommonUtil.saveAllDocuments();
            Project project = module.getProject();
            MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(project);
            // 找到当前 module 对应的 MavenProject
            MavenProject mvProject = mavenProjectsManager.findProject(module);
            // 通过反射调用 forceUpdateProjects
            try {
                // forceUpdateProjects is looked up by reflection with a Collection parameter; when
                // it is not found or fails, the error is logged and the reload is skipped without
                // affecting the caller.
                Method forceUpdateMethod = MavenProjectsManager.class.getMethod("forceUpdateProjects", Collection.class);
                forceUpdateMethod.invoke(mavenProjectsManager, Collections.singletonList(mvProject));
            } catch (ReflectiveOperationException e) {
                LogUtil.error("forceUpdateProjects_error", e);
            }
        } catch (Exception e) {
            LogUtil.error("reloadProject_error", e);
        }
    }
    public static void addDependency(PsiElement psiElement, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        // The module is resolved from the element's containing file and may be null, which the
        // overload below handles by returning.
        Module module = ModuleUtil.findModuleForFile(psiElement.getContainingFile());
        addDependency(module, testFrameworkEnum, mockFrameworkEnum);
    }
    public static void addDependency(Module module, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        if (module == null) {
            return;
        }
        // Nothing is added unless the auto-import setting is exactly the string "enabled".
        if (!"enabled".equals(UTBotSettingsState.getInstance().getEnableAutoImport())) {
            return;
        }
        List<ExternalLibraryDescriptor> unImportedDependencies = FrameworkUtil.findUnImportedDependencies(module, testFrameworkEnum, mockFrameworkEnum);
        if (unImportedDependencies.isEmpty()) {
            return;
        }
        // The dialog is shown only when at least one required library is missing; it receives the
        // module and that list.
        AddDependencyConfirmDialog confirmDialog = new AddDependencyConfirmDialog(module, unImportedDependencies);
        confirmDialog.show();
    }
    /**
     * Adds every missing library without asking and ignores the auto-import setting.
     */
    public static void addDependencyWithoutConfirm(Module module, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        if (module == null) {
            return;
        }
        List<ExternalLibraryDescriptor> unImportedDependencies = FrameworkUtil.findUnImportedDependencies(module, testFrameworkEnum, mockFrameworkEnum);
        // Each library goes through the four-argument overload, so each one gets its own
        // pooled-thread task and its own Maven reload.
        unImportedDependencies.forEach(library -> addDependency(module, library.getLibraryGroupId(), library.getLibraryArtifactId(),
            library.getPreferredVersion()));
    }
}
