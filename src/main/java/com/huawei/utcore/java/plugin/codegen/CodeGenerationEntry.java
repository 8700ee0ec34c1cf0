/*
 * Entry points that turn a source file, class or directory into generated unit tests in the IDE.
 * Single-class paths build a GenerateTestsModel from a CreateTestDialog and stop if it yields no
 * model or the user cancels. The class and directory paths also set a write mode, asking before
 * they write into an existing test class. The work goes to ContentUtil, and outcomes reach success
 * and failure callbacks through CommonUtil.doSuccessOrFailure. Afterwards, unimported test
 * dependencies can be offered in a dialog.
 */
package com.huawei.utcore.java.plugin.codegen;

import com.huawei.utcore.common.bean.UTFailure;
import com.huawei.utcore.common.bean.UTResult;
import com.huawei.utcore.common.bean.UTSuccess;
import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.log.UserActionType;
import com.huawei.utcore.common.ui.OverwriteConfirmDialog;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.codegen.CodeGenerator;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.plugin.ui.AddDependencyConfirmDialog;
import com.huawei.utcore.java.plugin.ui.ClassSelectDialog;
import com.huawei.utcore.java.plugin.ui.CreateTestDialog;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.FrameworkUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ExternalLibraryDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.refactoring.classMembers.MemberInfoBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * utbot大模型生成入口
 */
public class CodeGenerationEntry {

    /**
     * 根据 PsiFile 生成对应的测试类并打开生成的代码文件
     *
     * @param psiFile 表示 IntelliJ IDEA 中的 PSI 文件对象
     * @param action  表示用户操作类型的枚举值
     */
    public static void generateAndOpen(PsiFile psiFile, UserActionType action) {
        // Does nothing when PsiClassUtil.getValidClass finds no valid class in the file.
        PsiClassUtil.getValidClass(psiFile).ifPresent(psiClass -> generateAndOpen(psiClass, action));
    }

    public static void generateAndOpen(PsiClass psiClass, Consumer<UTSuccess> onSuccess,
                                       Consumer<UTFailure> onFailure) {
        LogUtil.info("Class Level Generation");
        // Same flow as a right-click on the class, but with callbacks supplied by the caller.
        generateAndOpen(psiClass, UserActionType.RIGHT_CLICK, onSuccess, onFailure);
    }

    /**
     * 根据类信息、用户操作类型执行生成测试代码，并打开操作
     *
     * @param psiClass  表示要生成测试代码的类
     * @param action  表示用户操作类型的枚举值
     */
    public static void generateAndOpen(PsiClass psiClass, UserActionType action) {
        // 默认空实现
        Consumer<UTSuccess> onSuccess = utSuccess -> {
        };
        Consumer<UTFailure> onFailure = utFailure -> {
        };
        // Empty callbacks let callers that need no outcome reuse the full flow.
        generateAndOpen(psiClass, action, onSuccess, onFailure);
    }

    /**
     * private方法，生成并打开文件
     *
     * @param psiClass  class信息
     * @param action  操作类型
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     */
    @SuppressWarnings("all")
    private static void generateAndOpen(PsiClass psiClass, UserActionType action, Consumer<UTSuccess> onSuccess,
                                        Consumer<UTFailure> onFailure) {
        // 创建测试类对话框对象，传入类信息
        CreateTestDialog createTestDialog = new CreateTestDialog(psiClass, false);

        // 从创建测试类对话框中获取要执行的生成测试代码模型
        GenerateTestsModel model = createTestDialog.getModel();
        // 若模型为空，直接结束
        if (model == null) {
            // Checked before the dialog is shown, so no dialog appears when no model can be built.
            return;
        }

        // 开启创建测试类对话框交互框，若无结果则结束
        if (!createTestDialog.showAndGet()) {
            // Cancelling the dialog ends the flow and calls neither callback.
            return;
        }

        // 若生成测试文件已存在，需要弹出覆盖确认框
        VirtualFile testVirtualFile = FileUtils.getVirtualFile(FileUtil.getTestFile(model), false);
        // Stays empty when no virtual file was found or the file holds no valid class, which leads
        // to CREATE below.
        Optional<PsiClass> testClass = Optional.empty();
        if (testVirtualFile != null) {
            testClass = PsiClassUtil.getValidClass(testVirtualFile, psiClass.getProject());
        }

        // 已有测试文件，覆盖/追加
        if (FileUtil.hasTestFile(model) && testClass.isPresent()) {
            // 弹出覆盖确认框
            OverwriteConfirmDialog dialogWrapper = new OverwriteConfirmDialog(testClass.get().getName(),
                    OverwriteConfirmDialog.DEFAULT_FUNCTION);
            // Declining the overwrite prompt ends the flow without generating anything.
            if (!dialogWrapper.showAndGet()) {
                return;
            }
            // The prompt's choice between overwriting and appending becomes the model's write
            // mode.
            model.setWriteMode(dialogWrapper.getWriteMode());
        } else {
            // 无测试文件，直接创建
            model.setWriteMode(WriteMode.CREATE);
        }

        // 后台任务，执行写测试文件
        ProgressManager.getInstance().run(new Task.Backgroundable(psiClass.getProject(), I18nBundle.message("ut.generate.unit.test"), true, null) {
            // The task is cancellable, and run executes on a background thread rather than the UI
            // thread.
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Runs before the result record is built, so FileUtil.getTestFile below reads the
                // model after its test class name has been reset.
                ContentUtil.resetTestClassName(model);
                UTResult utResult = new UTResult()
                        .setPsiFile(model.getPsiFile())
                        .setPsiClass(model.getSrcClass())
                        .setPsiMethods(model.getSelectedMethods())
                        .setTestFile(FileUtil.getTestFile(model));
                // Passes true where generateAll passes its isOpen flag, so this single class's
                // generated test is opened.
                CommonUtil.doSuccessOrFailure(() -> ContentUtil.generateAndOpenBackGround(model, true, action),
                        utResult, onSuccess, onFailure);
                // 检查依赖
                ApplicationUtil.invokeLater(() -> {
                    // 批量后续的交互逻辑不需要展示
                    if (model.getBatch()) {
                        // Batch models skip the dependency prompt.
                        return;
                    }
                    // The module comes from the source class's file; a null module makes
                    // openConfirmDialog do nothing.
                    final Module module = ModuleUtilCore.findModuleForFile(model.getSrcClass().getContainingFile());
                    List<ExternalLibraryDescriptor> unImportedDependencies =
                            FrameworkUtil.findUnImportedDependencies(model);
                    openConfirmDialog(module, unImportedDependencies);
                });
            }
        });
    }

    /**
     * generateCode
     *
     * @param psiFile   {@link PsiFile}
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     */
    @SuppressWarnings("all")
    public static void generateCode(PsiFile psiFile, Consumer<UTSuccess> onSuccess, Consumer<UTFailure> onFailure) {
        // LLM enhancement is on only when the setting equals the string enabled; it goes to the
        // dialog here, while the other paths pass false.
        boolean isLLM = "enabled".equals(UTBotSettingsState.getInstance().getUseLLMEnhance());
        // 确保目标文件是类文件
        PsiClassUtil.getValidClass(psiFile).ifPresent(psiClass -> {
            CreateTestDialog createTestDialog = new CreateTestDialog(psiClass, isLLM);
            // 从创建测试类对话框中获取要执行的生成测试代码模型
            GenerateTestsModel model = createTestDialog.getModel();
            // 若模型为空
            if (model == null) {
                return;
            }

            if (!createTestDialog.showAndGet()) {
                return;
            }
            // The generator is chosen from the model's strategy and initialized on the calling
            // thread, before the background task starts.
            CodeGenerator generator = CodeGenerator.generate(model.getGenerateStrategy());
            generator.initWithResult(model);

            // Unlike generateAndOpen, this path sets no write mode and shows no overwrite prompt,
            // and the result record carries no test file.
            ProgressManager.getInstance().run(new Task.Backgroundable(psiFile.getProject(),
                    I18nBundle.message("ut.generate.unit.test"), true, null) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    UTResult utResult = new UTResult()
                            .setPsiFile(model.getPsiFile())
                            .setPsiClass(model.getSrcClass())
                            .setPsiMethods(model.getSelectedMethods());
                    CommonUtil.doSuccessOrFailure(
                            () -> ContentUtil.generateCode(model, generator, UserActionType.RIGHT_CLICK),
                            utResult, onSuccess, onFailure);
                }
            });
        });
    }

    /**
     * 根据给定的 PsiDirectory 对象生成对应的单元测试文件到指定目录
     *
     * @param directory 表示要生成单元测试的目录
     */
    public static void generateUnderDirectory(PsiDirectory directory) {
        Consumer<List<UTSuccess>> onSuccess = utSuccesses -> {
        };
        Consumer<List<UTFailure>> onFailure = utSuccesses -> {
        };
        // Delegates with callbacks that ignore the lists.
        generateUnderDirectory(directory, onSuccess, onFailure);
    }

    /**
     * generateUnderDirectory
     *
     * @param directory {@link PsiDirectory}
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     */
    public static void generateUnderDirectory(PsiDirectory directory, Consumer<List<UTSuccess>> onSuccess,
                                              Consumer<List<UTFailure>> onFailure) {
        Project project = directory.getProject();
        // The test source roots are used twice: their files feed class filtering, and their
        // canonical paths decide which classes already have tests.
        List<VirtualFile> testSourceVFs = FileUtil.getTestSourcesVf(directory);
        // 获取所有psiFile
        List<PsiFile> allTestPsiFiles = FileUtil.getAllPsiFile(testSourceVFs, directory.getProject());

        // 获取有效class
        List<PsiClass> allClasses = CheckUtil.getPsiClasses(directory, allTestPsiFiles);

        // 根据已有测试文件，区分已覆盖/未覆盖的class
        List<String> testSources = testSourceVFs.stream()
                .map(VirtualFile::getCanonicalPath)
                .collect(Collectors.toList());
        // A class counts as covered when PsiClassUtil.hasTestFile finds its test under one of
        // those paths.
        List<PsiClass> covered = allClasses.stream()
                .filter(psiClass -> PsiClassUtil.hasTestFile(psiClass, testSources))
                .collect(Collectors.toList());
        // subtract keeps the order of allClasses, so uncovered lists the remaining classes in that
        // same order.
        List<PsiClass> uncovered = new ArrayList<>(CollectionUtils.subtract(allClasses, covered));

        // 全局批量配置框
        ClassSelectDialog classSelectDialog = new ClassSelectDialog(project, allClasses, uncovered, false);
        // Cancelling the selection dialog ends here without calling either callback.
        if (!classSelectDialog.showAndGet()) {
            return;
        }

        generateAll(classSelectDialog, onSuccess, onFailure);
    }

    /**
     * generateAll
     *
     * @param classSelectDialog {@link ClassSelectDialog}
     * @param onSuccess         成功回调
     * @param onFailure         失败回调
     */
    private static void generateAll(ClassSelectDialog classSelectDialog, Consumer<List<UTSuccess>> onSuccess,
                                    Consumer<List<UTFailure>> onFailure) {
        // Outcomes are gathered here and handed over once, after every selected class has been
        // handled.
        List<UTSuccess> utSuccessList = new ArrayList<>();
        List<UTFailure> utFailureList = new ArrayList<>();

        List<PsiClass> selectedClasses = classSelectDialog.getSelectedClasses();
        List<ExternalLibraryDescriptor> missingDependencies = new ArrayList<>();

        // Classes are processed one after another on the calling thread, each with its own
        // overwrite prompt.
        for (PsiClass psiClass : selectedClasses) {
            // 某些经过单次配置的class不会弹框，复用单次已配置的selectMethod
            GenerateTestsModel model = getModelFromDialog(classSelectDialog, psiClass);

            // 获取待测class对应测试文件路径
            VirtualFile testVirtualFile = FileUtils.getVirtualFile(FileUtil.getTestFile(model), false);
            Optional<PsiClass> testClass = Optional.empty();
            // This is the same existing-test check as the single-class path: a prompt needs both
            // the file and a valid class in it.
            if (testVirtualFile != null) {
                testClass = PsiClassUtil.getValidClass(testVirtualFile, psiClass.getProject());
            }

            // 已有测试文件时弹出覆盖确认框，设置对应WriteMode
            if (FileUtil.hasTestFile(model) && testClass.isPresent()) {
                // 追加/覆盖
                OverwriteConfirmDialog dialogWrapper = new OverwriteConfirmDialog(testClass.get().getName(),
                        OverwriteConfirmDialog.DEFAULT_FUNCTION);
                if (!dialogWrapper.showAndGet()) {
                    // Declining skips only this class, which then appears in neither list.
                    continue;
                }
                model.setWriteMode(dialogWrapper.getWriteMode());
            } else {
                model.setWriteMode(WriteMode.CREATE);
            }

            // Dependencies are merged without duplicates by equals, so one dialog later covers
            // every class that was not skipped.
            FrameworkUtil.findUnImportedDependencies(model)
                    .stream().filter(dependency -> !missingDependencies.contains(dependency))
                    .forEach(missingDependencies::add);
            // Only the class that CommonUtil.isLast reports as last gets its test opened.
            boolean isOpen = CommonUtil.isLast(psiClass, selectedClasses);
            UTResult utResult = new UTResult()
                    .setPsiFile(model.getPsiFile())
                    .setPsiClass(model.getSrcClass())
                    .setPsiMethods(model.getSelectedMethods())
                    .setTestFile(FileUtil.getTestFile(model));
            // Success and failure records go into the local lists instead of straight to the
            // caller's callbacks.
            CommonUtil.doSuccessOrFailure(
                    () -> ContentUtil.generateAndOpenBackGround(model, isOpen, UserActionType.RIGHT_CLICK),
                    utResult, utSuccessList::add, utFailureList::add);
        }

        // Each non-null callback receives its list once, even when the list is empty.
        if (onSuccess != null) {
            onSuccess.accept(utSuccessList);
        }
        if (onFailure != null) {
            onFailure.accept(utFailureList);
        }

        // Queued through ApplicationUtil.invokeLater after both callbacks have run.
        ApplicationUtil.invokeLater(() -> {
            // The dependency dialog uses the module of the first selected class for all missing
            // dependencies.
            final Module module = ProjectUtil.getModule(selectedClasses.get(0));
            openConfirmDialog(module, missingDependencies);
        });
    }

    @NotNull
    public static GenerateTestsModel getModelFromDialog(ClassSelectDialog classSelectDialog, PsiClass psiClass) {
        // Classes configured in the selection dialog reuse that model.
        GenerateTestsModel model = classSelectDialog.getConfigMap().get(psiClass);
        // 某些class不会弹框，无配置GenerateTestsModel，统一获取一遍
        if (model == null) {
            // 创建测试类对话框对象，传入类信息
            CreateTestDialog createTestDialog = new CreateTestDialog(psiClass, false);

            // 从创建测试类对话框中获取要执行的生成测试代码模型
            model = createTestDialog.getModel();
            // This dialog is never shown; its model's selection is cleared and refilled from the
            // dialog's defaults: all methods, then the selected methods.
            model.getSelectedMethods().clear();
            model.addAllMethods(createTestDialog.getAllMethods());
            model.addMethods(createTestDialog.getSelectedMethod());
            // Each selected mock member is unwrapped from its MemberInfoBase to the PsiMember it
            // holds before being added to the model.
            List<PsiMember> mockMembers = createTestDialog.getSelectedMockMembers().stream().map(MemberInfoBase::getMember)
                    .collect(Collectors.toList());
            mockMembers.forEach(model::addMockMembers);
        }
        return model;
    }

    /**
     * 打开确认窗口
     *
     * @param module                 所属模块
     * @param unImportedDependencies 缺失依赖
     */
    private static void openConfirmDialog(Module module, List<ExternalLibraryDescriptor> unImportedDependencies) {
        // Shows the dialog only when there is a module, at least one missing dependency, and the
        // auto import setting equals the string enabled.
        if (module != null && CollectionUtils.isNotEmpty(unImportedDependencies)
                && "enabled".equals(UTBotSettingsState.getInstance().getEnableAutoImport())) {
            AddDependencyConfirmDialog confirmDialog = new AddDependencyConfirmDialog(module, unImportedDependencies);
            confirmDialog.show();
        }
    }
}
