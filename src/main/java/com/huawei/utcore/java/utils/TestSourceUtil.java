package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.ProjectUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentFolder;
import com.intellij.openapi.roots.JavaProjectRootsUtil;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.roots.TestModuleProperties;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/**
 * Locates the test source roots for code, falling back to dependent modules when the module itself
 * has none.
 */
public class TestSourceUtil {
    public static List<VirtualFile> getTestSourcesVf(PsiElement element) {
        AtomicReference<Module> module = new AtomicReference<>();
        // Resolving the module may need index access, which is only allowed here as a slow
        // operation; with no module, an empty list is returned.
        ReadAction.run(() -> module.set(ProjectUtil.getModule(element)));
        if (module.get() == null) {
            return new ArrayList<>();
        }
        Project project = ReadAction.compute(element::getProject);
        Module testModule = TestSourceUtil.suggestModuleForTests(project, module.get());
        return TestSourceUtil.computeTestRoots(testModule);
    }

    /**
     * Returns the best guess for a module containing a class which is tested by tests from testModule.
     * Note that it is not guaranteed that the class will be present in the returned module.
     * It's safe to call this method for all modules in a project. E.g. it will just return {@code productionModule} when it couldn't find the corresponding module.
     *
     * @param project          project
     * @param productionModule module to start search
     * @return module to look for tests in
     */
    public static Module suggestModuleForTests(@NotNull Project project, @NotNull Module productionModule) {
        // explicit setting
        final Module[] modulesArray = ModuleManager.getInstance(project).getModules();
        // An explicit test-module setting pointing at productionModule takes priority over any
        // heuristic.
        for (final Module module : modulesArray) {
            final TestModuleProperties properties = TestModuleProperties.getInstance(module);
            Module testProductionModule = properties.getProductionModule();
            if (productionModule.equals(testProductionModule)) {
                return module;
            }
        }
        // If current module has no test roots and there is absolutely
        // one module depends on the current then it's test module
        if (computeSuitableTestRootUrls(productionModule).isEmpty()) {
            Set<Module> modules = new HashSet<>();
            ModuleUtilCore.collectModulesDependsOn(productionModule, modules);
            // collectModulesDependsOn includes the start module itself, which would otherwise be
            // counted among the candidates.
            modules.remove(productionModule); // exclude the starting module itself
            List<Module> modulesWithTestRoot = modules.stream()
                    .filter(module -> !computeSuitableTestRootUrls(module).isEmpty())
                    .limit(2) // we don't need to know the exact number
                    .collect(Collectors.toList());
            if (modulesWithTestRoot.size() == 1) {
                return modulesWithTestRoot.get(0);
            }
        }
        return productionModule;
    }

    private static List<VirtualFile> computeTestRoots(@NotNull Module mainModule) {
        if (!computeSuitableTestRootUrls(mainModule).isEmpty()) {
            return suitableTestSourceFolders(mainModule)
                    .map(ContentFolder::getFile)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        // Tests from dependency also can test our code, let's add them.
        final HashSet<Module> modules = new HashSet<>();
        // The module set includes mainModule itself; it adds no roots here because it was found to
        // have none.
        ModuleUtilCore.collectModulesDependsOn(mainModule, modules);
        return modules.stream().flatMap(TestSourceUtil::suitableTestSourceFolders)
                .map(ContentFolder::getFile)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static List<String> computeSuitableTestRootUrls(@NotNull Module module) {
        return suitableTestSourceFolders(module).map(ContentFolder::getUrl).collect(Collectors.toList());
    }

    private static Stream<SourceFolder> suitableTestSourceFolders(@NotNull Module module) {
        // Generated test source roots are excluded, so tests are never placed in a generated
        // folder.
        Predicate<SourceFolder> forGeneratedSources = JavaProjectRootsUtil::isForGeneratedSources;
        return Arrays.stream(ModuleRootManager.getInstance(module).getContentEntries())
                .flatMap(entry -> entry.getSourceFolders(JavaSourceRootType.TEST_SOURCE).stream())
                .filter(forGeneratedSources.negate());
    }
}
