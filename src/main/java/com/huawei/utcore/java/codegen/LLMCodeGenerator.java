/*
 * Builds the text of a test class from ready-made method source strings and writes it to the
 * model's test file as a cancellable background task. The flow runs generateCode, then a reformat
 * step, then a write. Only if ContentUtil.doWrite reports success does openFile run. That method
 * waits for pending submitted tasks, then queues UI work that marks the test root, opens the file
 * and optimizes its imports against the joined method text.
 */
package com.huawei.utcore.java.codegen;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class LLMCodeGenerator {
    /**
     * 换行符.
     */
    static final String LINEBREAK = Constant.LINEBREAK;

    private GenerateTestsModel model;

    private List<String> methods;

    /**
     * 构造器
     *
     * @param model  model
     * @param methods  methods
     */
    public LLMCodeGenerator(GenerateTestsModel model, List<String> methods) {
        this.model = model;
        this.methods = methods;
    }

    /**
     * 在后台生成代码，并在前台打开代码
     */
    public void generateAndOpenBackground() {
        // The true argument makes the task cancellable, and the null argument passes no background
        // option.
        ProgressManager.getInstance().run(new Task.Backgroundable(model.getProject(), I18nBundle.message("ut.generate.unit.test"), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // The code is held in an AtomicReference that is handed to reformatAndSetCode and
                // then read with get(), so the written text is whatever the reference holds after
                // that call.
                AtomicReference<String> code = new AtomicReference<>(generateCode());
                ContentUtil.reformatAndSetCode(code, getProject());
                File originTestFile = FileUtil.getTestFile(model);
                // A failed or skipped write leaves the file unopened.
                if (ContentUtil.doWrite(originTestFile, model, code.get())) {
                    openFile(originTestFile, model);
                }
            }
        });
    }

    /**
     * 在前台打开生成的测试文件
     *
     * @param testFile  testFile
     * @param model model
     */
    private void openFile(File testFile, GenerateTestsModel model) {
        Project project = model.getProject();

        // 等待代码优化后台任务执行完
        ContentUtil.waitForSubmittedTasksReady(project);

        ApplicationUtil.invokeLater(() -> {
            // 打开自动生成测试代码文件
            VirtualFile file = FileUtils.getVirtualFile(testFile, true);
            // If no VirtualFile is found for the written file, nothing is opened, marked or
            // optimized.
            if (file == null) {
                return;
            }
            FileUtils.markTestSourcesRoot(model.getSrcClass().getContainingFile(), testFile);
            FileUtils.openFile(file, project);
            PsiFile psiFile = FileUtils.getPsiFile(file, model.getProject());
            // Uses the same method strings that generateCode joined, so import optimization sees
            // the method bodies without the class wrapper.
            String methodStr = String.join(System.lineSeparator(), methods);

            // 优化import
            if (psiFile instanceof PsiJavaFile) {
                ContentUtil.optimizeImports((PsiJavaFile) psiFile, methodStr);
            }
        });
    }

    /**
     * 生成代码
     *
     * @return 代码
     */
    private String generateCode() {
        // Produces the package line, LINEBREAK, "public class <name> {", LINEBREAK, the methods
        // joined by the system line separator, and "}". For example, methods ["void a(){}", "void
        // b(){}"] give the body a(), a separator, b(), and then the closing brace directly after.
        StringBuilder builder = new StringBuilder();

        // 拼package路径
        builder.append(generatePackage()).append(LINEBREAK);

        // 拼类的声明
        builder.append(generateClassSignature());

        builder.append(" {").append(LINEBREAK);

        // 拼方法体
        if (CollectionUtils.isNotEmpty(methods)) {
            // A null or empty list leaves the class body empty.
            builder.append(String.join(System.lineSeparator(), methods));
        }

        builder.append("}");
        // System.lineSeparator yields "\r\n" on Windows, so every CRLF pair is turned into "\n" to
        // give the output a single line-ending style.
        return builder.toString().replace("\r\n", "\n");
    }

    /**
     * 生成类的声明
     *
     * @return 类的声明
     */
    private String generateClassSignature() {
        StringBuilder classSignature = new StringBuilder();
        // Emits only the public modifier and the test class name, with no type parameters,
        // superclass or interfaces.
        classSignature.append("public class ").append(model.getTestClassName());
        return classSignature.toString();
    }

    /**
     * 生成package的路径
     *
     * @return package的路径
     */
    private String generatePackage() {
        // An empty package name means the default package, which has no declaration.
        if (model.getTestPackageName().isEmpty()) {
            return "";
        }
        return "package " + model.getTestPackageName() + ";";
    }
}
