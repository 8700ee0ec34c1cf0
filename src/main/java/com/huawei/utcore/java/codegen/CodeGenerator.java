/*
 * Base class for test code generators. Subclasses implement init, generateCode, generateImports
 * and generateIncrementalCode, while this class holds the shared framework, strategy, result and
 * incremental-generator state. initWithResult runs init under a read action and guarantees a
 * GenerationResult exists when init fails. openFile later opens a written test file and highlights
 * methods in it, using the incremental generator's method list when incrementCodeGenerator is set
 * and every test method found in the file otherwise.
 */
package com.huawei.utcore.java.codegen;

import com.huawei.utcore.common.log.GenerationResult;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.codegen.template.GenerationStrategy;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.TemplateCodeGenerator;
import com.huawei.utcore.java.codegen.template.TestFramework;
import com.huawei.utcore.java.codegen.template.incremental.AbstractIncrementCodeGenerator;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.PsiUtil;
import com.huawei.utcore.java.utils.UIUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.List;

/**
 * 代码生成器
 */
public abstract class CodeGenerator {
    /* ---------------------------------------------------------------------------------------------------------------
     *  属性
     * -------------------------------------------------------------------------------------------------------------- */

    /**
     * 测试框架
     */
    protected TestFramework testFramework;

    /**
     * Mock框架
     */
    protected MockFramework mockFramework;

    /**
     * 测试生成方式(基本测试、参数化测试、数据驱动)
     */
    protected GenerationStrategy generationStrategy;

    /**
     * 生成结果
     */
    protected GenerationResult generationResult;

    /**
     * 增量代码生成工具。
     * 当该字段不为null时，代表正在进行增量场景，且持有{@link AbstractIncrementCodeGenerator}的实例。
     * 初始值为null。
     */
    protected AbstractIncrementCodeGenerator incrementCodeGenerator;

    /* ---------------------------------------------------------------------------------------------------------------
     *  函数
     * -------------------------------------------------------------------------------------------------------------- */

    public GenerationResult getGenerationResult() {
        // Null until a subclass or initWithResult sets it.
        return generationResult;
    }


    /**
     * Replaces any earlier result; initWithResult calls this only when no result was set yet.
     */
    public void setGenerationResult(GenerationResult generationResult) {
        this.generationResult = generationResult;
    }

    /**
     * 代码生成器通用接口，每种生成器都需要实现
     *
     * @param model 当前模型信息
     */
    public abstract void init(GenerateTestsModel model);

    /**
     * 生成单元测试文件代码
     *
     * @param ignoreFileNewly True：如果测试类不存在，选择新建
     * @return 生成的单元测试代码
     */
    public abstract String generateCode(boolean ignoreFileNewly);

    /**
     * 生成要导入类的列表
     *
     * @return 生成依赖的 import
     */
    public abstract List<String> generateImports();

    /**
     * 工厂模式，生成代码生成器
     *
     * @param type 代码生成方式
     * @return 代码生成器
     */
    public static CodeGenerator generate(GenerateStrategyEnum type) {
        // Each call returns a new TemplateCodeGenerator.
        return new TemplateCodeGenerator();
    }

    /**
     * 生成增量测试代码
     *
     * @param project 当前工程
     * @param file    测试文件
     * @return 生成的测试代码
     */
    public abstract String generateIncrementalCode(Project project, File file);

    /**
     * The file opening and highlighting happen asynchronously on the application thread, so this
     * method returns before the editor shows the test file.
     */
    public void openFile(File testFile, GenerateTestsModel model) {
        Project project = model.getProject();
        // Blocks until the project's submitted tasks are ready and only then queues the UI work
        // below.
        ContentUtil.waitForSubmittedTasksReady(project);
        ApplicationUtil.invokeLater(() -> {
            VirtualFile virtualFile = FileUtils.getVirtualFile(testFile, true);
            // If the test file cannot be resolved to a virtual file, nothing is marked, opened or
            // highlighted.
            if (virtualFile == null) {
                return;
            }
            FileUtils.markTestSourcesRoot(model.getSrcClass().getContainingFile(), testFile);
            List<PsiMethod> methodList = PsiUtil.getAllTestMethod(virtualFile, project);
            // In an incremental run, the list from the incremental generator replaces the full
            // list of test methods gathered just above, so only those methods get highlighted.
            if (incrementCodeGenerator != null) {
                methodList = incrementCodeGenerator.getHighlightTestMethods();
            }
            FileUtils.openFile(virtualFile, project);
            UIUtils.openAndHighlight(virtualFile, methodList);
        });
    }

    public void initWithResult(GenerateTestsModel model) {
        // init runs inside a read action so it can read PSI. Any exception is logged and swallowed
        // rather than passed to the caller.
        ReadAction.run(() -> {
            try {
                // 模型初始化
                init(model);
                // Serializes the current settings state to JSON with the shared Gson instance,
                // only for the log line.
                LogUtil.info("Settings State: {}", Constant.GSON.toJson(UTBotSettingsState.getInstance()));
                LogUtil.info("Get Model: {}", model.toString());
            } catch (Exception e) {
                LogUtil.error("CodeGenerator init error", e);
                GenerationResult generationResult = getGenerationResult();
                // A fallback result is created only when none exists, so a result that init set
                // before failing is kept. The fallback takes the model's file name and an empty
                // second value.
                if (null == generationResult) {
                    generationResult = new GenerationResult(model.getPsiFile().getName(), "");
                    setGenerationResult(generationResult);
                }
            }
        });
    }
}
