/*
 * Builds the parameter maps for unit-test generation tasks from editor PSI elements, and provides
 * helpers that extract signatures, field declarations, callee names and trimmed test-class text.
 * Each entry point shows a dialog to choose test and mock frameworks, adds the matching
 * dependencies, then runs every chosen method through parseContext. parseContext instantiates each
 * preprocessor class by reflection, in list order, and each one fills the same ContextInfo. The
 * result is serialized to JSON and read back, so callers receive string-keyed maps rather than the
 * bean. The branch-aware path appends the branch processor to its own copy of the list and can
 * split one method's context into one task per branch.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.BranchStrategyEnum;
import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTScene;
import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.DebugUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.bean.BranchInfo;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.plugin.codegen.CodeGenerationEntry;
import com.huawei.utcore.java.plugin.ui.ClassSelectDialog;
import com.huawei.utcore.java.plugin.ui.CreateTestDialog;
import com.huawei.utcore.java.plugin.ui.JavaLLMBasedUTGenerationDialog;
import com.huawei.utcore.java.preprocess.BooleanProcessor;
import com.huawei.utcore.java.preprocess.CalleeNamesProcessor;
import com.huawei.utcore.java.preprocess.CalleesProcessor;
import com.huawei.utcore.java.preprocess.FieldsProcessor;
import com.huawei.utcore.java.preprocess.NameProcessor;
import com.huawei.utcore.java.preprocess.OtherMethodsProcessor;
import com.huawei.utcore.java.preprocess.PreProcessor;
import com.huawei.utcore.java.preprocess.PrivateCalleesProcessor;
import com.huawei.utcore.java.preprocess.SourceClassConstructorsProcessor;
import com.huawei.utcore.java.preprocess.SourceClassImportsProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodBranchProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodParametersProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodReturnTypeClassConstructorsProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodReturnTypeClassFieldsProcessor;
import com.huawei.utcore.java.preprocess.StaticCalleesProcessor;
import com.huawei.utcore.java.preprocess.TestClassContextProcessor;
import com.huawei.utcore.java.preprocess.TestClassFieldsProcessor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 前处理工具类
 *
 */
public class PreProcessUtil {
    /**
     * Processor classes applied by parseContext, in this order, to one shared ContextInfo per
     * call. Reordering changes the order in which they write to it. Outside this static block the
     * list is only copied or streamed, never modified.
     */
    private static final List<Class<? extends PreProcessor>> PRE_PROCESSORS = new ArrayList<>();

    static {
        // SourceMethodBranchProcessor is not registered here; only the BranchStrategyEnum overload
        // of parseContext adds it, and only to its own copy.
        PRE_PROCESSORS.add(BooleanProcessor.class);
        PRE_PROCESSORS.add(NameProcessor.class);
        PRE_PROCESSORS.add(SourceClassImportsProcessor.class);
        PRE_PROCESSORS.add(FieldsProcessor.class);
        PRE_PROCESSORS.add(SourceClassConstructorsProcessor.class);
        PRE_PROCESSORS.add(SourceMethodParametersProcessor.class);
        PRE_PROCESSORS.add(SourceMethodReturnTypeClassConstructorsProcessor.class);
        PRE_PROCESSORS.add(SourceMethodReturnTypeClassFieldsProcessor.class);
        PRE_PROCESSORS.add(CalleesProcessor.class);
        PRE_PROCESSORS.add(CalleeNamesProcessor.class);
        PRE_PROCESSORS.add(PrivateCalleesProcessor.class);
        PRE_PROCESSORS.add(StaticCalleesProcessor.class);
        PRE_PROCESSORS.add(OtherMethodsProcessor.class);
        PRE_PROCESSORS.add(TestClassFieldsProcessor.class);
        PRE_PROCESSORS.add(TestClassContextProcessor.class);
    }

    /**
     * Returns a pair in which at most one side holds data. The left side is the single-task map
     * and the right side is the batch list. A null element, or one that is neither a class nor a
     * method, yields two empty collections.
     */
    public static Pair<Map<String, Object>, List<Map<String, Object>>> parseAllTaskParameters(PsiElement psiElement) {
        if (psiElement == null) {
            return Pair.create(new HashMap<>(), new ArrayList<>());
        } if (psiElement instanceof PsiClass) {
            PsiClass psiClass = (PsiClass) psiElement;
            return Pair.create(new HashMap<>(), parseBatchTaskParameters(psiClass));
        } else if (psiElement instanceof PsiMethod) {
            PsiMethod psiMethod = (PsiMethod) psiElement;

            // The literal is on the left, so a null setting simply fails the test. With
            // branch-depth coverage enabled, every branch becomes a task. Otherwise a method that
            // CoverageUtil reports as covered gets INCREMENTAL, which keeps only the uncovered
            // branches, and any other method gets a single task.
            if ("enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())) {
                return Pair.create(new HashMap<>(), parseBatchTaskParameters(psiMethod, BranchStrategyEnum.ALL));
            } else if (CoverageUtil.isCovered(psiMethod)) {
                return Pair.create(new HashMap<>(), parseBatchTaskParameters(psiMethod, BranchStrategyEnum.INCREMENTAL));
            } else {
                return Pair.create(parseTaskParameters(psiMethod), new ArrayList<>());
            }
        } else {
            return Pair.create(new HashMap<>(), new ArrayList<>());
        }
    }


    /**
     * 生成单个PsiMethod的任务信息
     *
     * @param psiMethod 某一个PsiMethod
     * @return 上下文信息
     */
    public static Map<String, Object> parseTaskParameters(@NotNull PsiMethod psiMethod) {
        // The dialog is modal. showAndGet returns false on cancel, and then an empty map is
        // returned before any dependency is added.
        JavaLLMBasedUTGenerationDialog dialog = new JavaLLMBasedUTGenerationDialog(psiMethod);
        if (!dialog.showAndGet()) {
            return new HashMap<>();
        }

        // The framework choices come back from the dialog as strings and are mapped to enums. The
        // same enums are used for dependencies and for the context.
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(dialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(dialog.getMockFramework());

        // The dependencies are added before parsing starts. Because the four-argument parseContext
        // catches its own errors, they remain added even when context parsing fails.
        DependencyUtil.addDependency(psiMethod, testFrameworkEnum, mockFrameworkEnum);

        ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum);

        // The JSON round trip turns the bean into a plain HashMap. Its keys follow the serialized
        // field names, as the "branch_infos" key used in the batch method shows.
        String json = Constant.GSON.toJson(contextInfo);
        return Constant.GSON.fromJson(json, HashMap.class);
    } 

    /**
     * 生成单个PsiMethod的任务信息
     *
     * @param psiMethod 某一个PsiMethod
     * @return 上下文信息
     */
    public static List<Map<String, Object>> parseBatchTaskParameters(@NotNull PsiMethod psiMethod,
            BranchStrategyEnum branchStrategyEnum) {
        JavaLLMBasedUTGenerationDialog dialog = new JavaLLMBasedUTGenerationDialog(psiMethod);
        if (!dialog.showAndGet()) {
            return new ArrayList<>();
        }

        // Ordering rule: with ALL, index 0 is the whole-method task and the per-branch tasks
        // follow. With INCREMENTAL, the list holds only the branches left uncovered after
        // removeCoveredBranches.
        List<Map<String, Object>> batchTaskParameters = new ArrayList<>();
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(dialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(dialog.getMockFramework());

        DependencyUtil.addDependency(psiMethod, testFrameworkEnum, mockFrameworkEnum);

        // This overload adds SourceMethodBranchProcessor, which fills getBranchInfos. For
        // INCREMENTAL it also drops the branches already covered by existing tests.
        ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum, branchStrategyEnum);

        String json = Constant.GSON.toJson(contextInfo);
        Map<String, Object> map = Constant.GSON.fromJson(json, HashMap.class);

        // Example: three branches with ALL produce four maps, the full context followed by one map
        // per branch. With INCREMENTAL and one uncovered branch, the list holds a single map. If
        // no branch is left, the list is empty.
        if (branchStrategyEnum == BranchStrategyEnum.ALL) {
            batchTaskParameters.add(map);
        }
        contextInfo.getBranchInfos().forEach(branchInfo -> {
            // HashMap's copy constructor is shallow, so nested values stay shared across tasks.
            // Only the top-level keys are changed per task.
            Map<String, Object> taskParameters = new HashMap<>(map);
            taskParameters.remove("branch_infos");
            // The value stored here is the BranchInfo bean itself, not a JSON-converted map like
            // the other values.
            taskParameters.put("branch_info", branchInfo);
            batchTaskParameters.add(taskParameters);
        });
        // 这里需要按顺序执行，第一个不携带分支信息
        if (branchStrategyEnum == BranchStrategyEnum.ALL) {
            // Entry 0 is the same object as `map`. The per-branch copies were already taken, so
            // removing the key here does not affect them.
            batchTaskParameters.get(0).remove("branch_infos");
        }

        return batchTaskParameters;
    }


    /**
     * 生成批量方法的上下文信息
     *
     * @param psiClass 父级元素
     * @return 上下文信息列表
     */
    public static List<Map<String, Object>> parseBatchTaskParameters(@NotNull PsiClass psiClass) {
        // Unlike the method dialog, this one also returns the list of methods the user selected in
        // the class.
        CreateTestDialog dialog = new CreateTestDialog(psiClass, true);
        if (!dialog.showAndGet()) {
            return new ArrayList<>();
        }
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(dialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(dialog.getMockFramework());

        // The dependencies are added once per class, even if no method is selected.
        DependencyUtil.addDependency(psiClass, testFrameworkEnum, mockFrameworkEnum);

        List<Map<String, Object>> batchTaskParameters = new ArrayList<>();
        // One task is built per selected method, in the order getSelectedMethod returns them. An
        // empty selection yields an empty list.
        dialog.getSelectedMethod().forEach(psiMethod -> {
            ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum);
            String json = Constant.GSON.toJson(contextInfo);
            Map<String, Object> taskParameters = Constant.GSON.fromJson(json, HashMap.class);
            batchTaskParameters.add(taskParameters);
        });
        return batchTaskParameters;
    }

    /**
     * 生成批量方法的上下文信息
     *
     * @param psiClass 父级元素
     * @return 方法与其上下文信息的映射
     */
    public static Map<PsiMethod, Map<String, Object>> parseClassTaskParameters(@NotNull PsiClass psiClass) {
        // Same flow as the class batch method, but each method is kept as the key of its own task.
        CreateTestDialog dialog = new CreateTestDialog(psiClass, true);
        if (!dialog.showAndGet()) {
            return new HashMap<>();
        }

        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(dialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(dialog.getMockFramework());

        DependencyUtil.addDependency(psiClass, testFrameworkEnum, mockFrameworkEnum);

        // LinkedHashMap keeps the dialog's selection order. A method appearing twice would
        // overwrite its earlier entry.
        Map<PsiMethod, Map<String, Object>> map = new LinkedHashMap<>();
        dialog.getSelectedMethod().forEach(psiMethod -> {
            ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum);
            String json = Constant.GSON.toJson(contextInfo);
            Map<String, Object> taskParameters = Constant.GSON.fromJson(json, HashMap.class);
            map.put(psiMethod, taskParameters);
        });
        return map;
    }

    public static ContextInfo parseContext(@NotNull PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
            MockFrameworkEnum mockFrameworkEnum) {
        // Uses the shared default processor list without the branch processor.
        return parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum, PRE_PROCESSORS);
    }

    public static ContextInfo parseContext(@NotNull PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
            MockFrameworkEnum mockFrameworkEnum, List<Class<? extends PreProcessor>> processors) {
        // Any exception below is logged, and the ContextInfo is still returned with whatever
        // fields were set before the failure.
        ContextInfo contextInfo = new ContextInfo();

        try {
            // Every processor gets these same four constructor arguments, matched against
            // PreProcessor.CONSTRUCTOR_CLASSES. A class for which getInstance yields an empty
            // Optional is skipped without error.
            List<Object> initArgs = List.of(contextInfo, psiMethod, testFrameworkEnum, mockFrameworkEnum);
            DebugUtil.setDebug(false);
            // All processors run inside a single read action, one after another, in list order.
            ReadAction.run(() -> processors.stream()
                    .map(clazz -> CommonUtil.getInstance(clazz, PreProcessor.CONSTRUCTOR_CLASSES, initArgs))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(BasePreProcessor::readActionParse));

            contextInfo.setTestFramework(testFrameworkEnum.getValue());
            contextInfo.setMockFramework(mockFrameworkEnum.getValue());

            // This read happens outside the read action above, so it takes its own.
            contextInfo.setCode(ReadAction.compute(psiMethod::getText));

            contextInfo.setLanguage(Language.JAVA.getValue());

            // The scene depends on the frameworks and on the static and private callee lists that
            // the processors filled. For that reason it must be computed after they run.
            UTScene utScene = UTScene.getScene(Language.JAVA,
                    testFrameworkEnum,
                    mockFrameworkEnum,
                    contextInfo.getStaticCallees(),
                    contextInfo.getPrivateCallees(),
                    true);

            contextInfo.setUtScene(utScene.name());

            // 是否应该作为UT从RAG取示例数据进行参数传递
            contextInfo.setUseRag("enabled".equals(UTBotSettingsState.getInstance().getUseRAG()));

            // 表明用在哪一个ide上的
            contextInfo.setIde(IdeNameEnum.IDEA.getName());

        } catch (Exception e) {
            LogUtil.error("parseContext error", e);
        }

        return contextInfo;
    }

    public static ContextInfo parseContext(@NotNull PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
            MockFrameworkEnum mockFrameworkEnum, BranchStrategyEnum branchStrategyEnum) {
        // Unlike the four-argument overload, this body has no try/catch, so a processor failure
        // reaches the caller.
        ContextInfo contextInfo = new ContextInfo();
        List<Object> initArgs = List.of(contextInfo, psiMethod, testFrameworkEnum, mockFrameworkEnum);

        DebugUtil.setDebug(false);

        PsiFile psiFile = psiMethod.getContainingFile();
        // The covered lines are read before the processors run and are used only for INCREMENTAL.
        List<Integer> coveredLineNums = CoverageUtil.getCoveredLineNumsV2(psiFile);
        // A local copy of the shared static list is used here, so the branch processor added below
        // only applies to this call; removing first keeps it from being added twice.
        List<Class<? extends PreProcessor>> processors = new ArrayList<>(PRE_PROCESSORS);
        processors.remove(SourceMethodBranchProcessor.class);

        // Both strategies append the branch processor at the end, so it runs after all default
        // processors. Any other strategy value leaves the copied default list unchanged.
        if (branchStrategyEnum == BranchStrategyEnum.ALL) {
            processors.add(SourceMethodBranchProcessor.class);
        } else if (branchStrategyEnum == BranchStrategyEnum.INCREMENTAL) {
            processors.add(SourceMethodBranchProcessor.class);
        }

        // This stream is not wrapped in ReadAction.run, unlike the four-argument overload.
        processors.stream().map(clazz -> CommonUtil.getInstance(clazz, PreProcessor.CONSTRUCTOR_CLASSES, initArgs))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(BasePreProcessor::readActionParse);

        // Only INCREMENTAL drops branches. ALL keeps every branch the processor found.
        if (branchStrategyEnum == BranchStrategyEnum.INCREMENTAL) {
            removeCoveredBranches(contextInfo, coveredLineNums);
        }

        contextInfo.setTestFramework(testFrameworkEnum.getValue());
        contextInfo.setMockFramework(mockFrameworkEnum.getValue());

        contextInfo.setCode(psiMethod.getText());

        contextInfo.setLanguage(Language.JAVA.getValue());

        UTScene utScene = UTScene.getScene(Language.JAVA,
                testFrameworkEnum,
                mockFrameworkEnum,
                contextInfo.getStaticCallees(),
                contextInfo.getPrivateCallees(),
                true);

        contextInfo.setUtScene(utScene.name());

        // 是否应该作为UT从RAG取示例数据进行参数传递
        contextInfo.setUseRag("enabled".equals(UTBotSettingsState.getInstance().getUseRAG()));

        // 表明用在哪一个ide上的
        contextInfo.setIde(IdeNameEnum.IDEA.getName());

        return contextInfo;
    }

    private static void removeCoveredBranches(ContextInfo contextInfo, List<Integer> coveredLineNums) {
        List<BranchInfo> branchInfos = contextInfo.getBranchInfos();

        List<BranchInfo> coveredBranch = new ArrayList<>();

        branchInfos.stream()
                .filter(branchInfo -> {
                    String instruct = branchInfo.getSourceMethodBranchInstruct();
                    // Java's split drops trailing empty pieces, so a trailing newline does not
                    // make the last piece empty.
                    String[] split = instruct.split("\n");

                    String lastInstruct = split[split.length -1];

                    return !lastInstruct.startsWith("! (");
                })
                .filter(branchInfo -> coveredLineNums.contains(branchInfo.getLineNumber()))
                .filter(branchInfo -> coveredLineNums.contains(branchInfo.getLineNumber() + 1))
                .forEach(coveredBranch::add);

        branchInfos.removeAll(coveredBranch);
    }

    /**
     * 获取方法签名
     *
     * @param psiMethod 方法
     * @return 方法签名
     */
    public static String getMethodSignature(PsiMethod psiMethod) {
        // Returns the declaration text without its body or leading comments. For example, "public
        // int add(int a, int b) { return a + b; }" becomes "public int add(int a, int b);".
        // Interface, abstract and default methods without a body keep their full text, minus
        // leading comments.
        String text = psiMethod.getText();
        if (text == null) {
            return "";
        }
        PsiCodeBlock body = psiMethod.getBody();
        PsiClass psiClass = psiMethod.getContainingClass();
        if (body != null) {
            String bodyText = body.getText();
            // indexOf finds the first occurrence of the body text. If it is not found, the
            // signature cannot be cut, and "" is returned.
            int index = text.indexOf(bodyText);
            if (index < 0) {
                return "";
            }
            text = text.substring(0, index);
            text = text.trim() + ";";
        } else if (psiClass != null
                && !ReadAction.compute(psiClass::isInterface)
                && !ReadAction.compute(() -> psiMethod.hasModifierProperty("abstract"))
                && !ReadAction.compute(() -> psiMethod.hasModifierProperty("default"))) {
            // This branch covers a bodyless method in a concrete class. It builds "public " + name
            // + parameters + ";", for example "public foo(int x);", with no return type. It
            // returns before comment stripping, since this text never contained comments.
            text = "public "
                    + ReadAction.compute(psiMethod::getName)
                    + ReadAction.compute(psiMethod::getParameterList).getText() + ";";
            return text;
        }
        PsiElement child = ReadAction.compute(psiMethod::getFirstChild);
        // Each leading comment child is cut off along with everything before it. The loop then
        // steps two siblings ahead, passing over the element between comments, such as whitespace.
        while (child  instanceof PsiComment) {
            String childText = ReadAction.compute(child::getText);
            text = text.substring(text.indexOf(childText) + childText.length());
            text = text.trim();
            child = ReadAction.compute(child::getNextSibling).getNextSibling();
        }

        return text;
    }

    /**
     * 获取类的字段声明语句信息
     *
     * @param psiField psi类的字段信息
     * @return 该字段的注释和字段声明语句
     */
    public static String getFieldDeclaration(PsiField psiField) {
        // Uses the same comment stripping as getMethodSignature. The result starts at the first
        // non-comment part of the field, so leading comments are not part of it.
        String text = psiField.getText();
        PsiElement child = psiField.getFirstChild();
        while (child instanceof PsiComment) {
            String childText = child.getText();
            text = text.substring(text.indexOf(childText) + childText.length());
            text = text.trim();
            child = child.getNextSibling().getNextSibling();
        }

        return text;
    }

    /**
     * findChildrenOfType searches all descendants, including lambdas and nested classes. Each call
     * site is resolved, and unresolved calls are dropped. Only static methods whose class exists
     * and is not judged a JDK class by PsiClassUtil are kept. Each entry is
     * "ClassName.methodName", one per call site, so calling Util.f twice yields ["Util.f",
     * "Util.f"].
     */
    public static List<String> parseStaticCallees(@NotNull PsiMethod psiMethod) {
        return PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class).stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .filter(method -> method.hasModifierProperty("static"))
                .filter(method -> method.getContainingClass() != null)
                .filter(method -> !PsiClassUtil.isJDKMethod(method.getContainingClass()))
                .map(method -> method.getContainingClass().getName() + "." + method.getName())
                .collect(Collectors.toList());
    }

    /**
     * Returns bare method names, one per resolved call to a private method, with no class prefix.
     * Repeated calls and overloads therefore produce repeated equal names.
     */
    public static List<String> parsePrivateCallees(@NotNull PsiMethod psiMethod) {
        return PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class).stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .filter(method -> method.hasModifierProperty("private"))
                .map(PsiMethod::getName)
                .collect(Collectors.toList());
    }

    /**
     * Builds a flat description map of the method for callers that need its parts separately.
     */
    public static Map<String, Object> parseMethod(@NotNull PsiMethod psiMethod) {
        Map<String, Object> map = new HashMap<>();
        map.put("methodName", psiMethod.getName());
        String className = psiMethod.getContainingClass() == null ? "" : psiMethod.getContainingClass().getName();
        PsiFile containingFile = psiMethod.getContainingFile();
        // A file that is not a Java file gets "" as its package, and a method with no containing
        // class gets "" as its class name.
        String pkg = containingFile instanceof PsiJavaFile ? ((PsiJavaFile) containingFile).getPackageName() : "";
        map.put("package", pkg);
        map.put("className", className);
        // Only these four modifiers are reported, always in this order. For example, a public
        // static method gives ["public", "static"], and a package-private instance method gives
        // [].
        List<String> modifiers = Arrays.asList("public", "protected", "private", "static");
        List<String> collect = modifiers.stream()
                .filter(psiMethod::hasModifierProperty)
                .collect(Collectors.toList());
        map.put("modifiers", collect);
        // Constructors have no return type, so they get "".
        String returnType = psiMethod.getReturnType() == null ? "" : psiMethod.getReturnType().getPresentableText();
        map.put("returnType", returnType);
        String parameters = psiMethod.getParameterList().getText();
        map.put("parameters", parameters);
        String signature = parseMethodSignature(psiMethod);
        map.put("signature", signature);
        return map;
    }

    /**
     * Joins the modifier list text, the return type, the name and the parameter text with spaces.
     * If the return type is blank, as for a constructor, it is omitted, so "public Foo(int x)"
     * comes back unchanged. When the modifier text is empty, the result begins with a space.
     */
    public static String parseMethodSignature(@NotNull PsiMethod psiMethod) {
        String modifiers = psiMethod.getModifierList().getText();
        String returnType = psiMethod.getReturnType() == null ? "" : psiMethod.getReturnType().getPresentableText();
        String parameters = psiMethod.getParameterList().getText();
        if (StringUtils.isBlank(returnType)) {
            return modifiers + " " + psiMethod.getName() + parameters;
        } else {
            return modifiers + " " + returnType + " " + psiMethod.getName() + parameters;
        }
    }

    /**
     * 根据测试类查找其测试被测类文件
     *
     * @param testFile 测试类文件
     * @return 被测类文件
     */
    public static Optional<PsiFile> parseSourceFile(PsiFile testFile) {
        // Finds the class under test by looking for a field in the test file's main class whose
        // annotation text contains "InjectMocks". That field's type is resolved to a class, and
        // the class's file is returned. Primitive, array and unresolved types are skipped. findAny
        // may return any matching field when there are several.
        if (!(testFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        return PsiClassUtil.getMainClass(testFile).flatMap(testClass ->
                Stream.of(testClass.getFields())
                        .filter(field ->
                                Stream.of(field.getAnnotations())
                                        .anyMatch(psiAnnotation -> psiAnnotation.getText().contains("InjectMocks")))
                        .map(PsiField::getType)
                        .filter(psiType -> psiType instanceof PsiClassType)
                        .map(psiType -> ((PsiClassType) psiType).resolve())
                        .filter(Objects::nonNull)
                        .map(PsiElement::getContainingFile)
                        .findAny()
        );
    }

    /**
     * 根据测试类语法错误所在行号，移除不包含错误行的测试方法
     * 并返回只保留报错测试方法的测试类文本信息
     *
     * @param testFile       测试类文件
     * @param errorLineNums  报错行号
     * @return 只保留报错测试方法的测试类文本信息
     */
    public static Optional<String> parseTestCodeWithError(PsiFile testFile, List<Integer> errorLineNums) {
        if (!(testFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        Project project = testFile.getProject();
        // The document is used only as a check. Without one, nothing is changed and
        // Optional.empty() is returned.
        Document document = PsiDocumentManager.getInstance(project).getDocument(testFile);
        if (document == null) {
            return Optional.empty();
        }
        // The deletions below are applied to the PsiFile that FileUtil.getPsiFile builds from the
        // test file's text, and that file's text is returned.
        PsiFile psiFile = FileUtil.getPsiFile(testFile.getText(), project);
        List<PsiMethod> psiMethods = new ArrayList<>();
        PsiClassUtil.getMainClass(psiFile).ifPresent(psiClass -> Stream.of(psiClass.getMethods())
                .filter(PsiMethodUtil::isTest)
                .filter(psiMethod -> {
                    int startLineNumber = CommonPsiUtil.getStartLineNum(psiMethod);
                    int endLineNumber = CommonPsiUtil.getEndLineNum(psiMethod);
                    return errorLineNums.stream().noneMatch(lineNum -> startLineNumber <= lineNum && lineNum <= endLineNumber);
                })
                .forEach(psiMethods::add));
        // Methods are collected first and deleted afterwards, inside one write command, so the
        // class is not modified while its methods are being filtered.
        WriteCommandAction.runWriteCommandAction(project, () -> psiMethods.forEach(PsiElement::delete));
        return Optional.ofNullable(psiFile.getText());
    }

    /**
     * 移除不在报错方法列表中的测试方法
     * 并返回只保留报错测试方法的测试类文本信息
     *
     * @param testFile       测试类文件
     * @param errorMethods  报错的测试方法
     * @return 只保留报错测试方法的测试类文本信息
     */
    public static Optional<String> parseTestCodeWithErrors(PsiFile testFile, List<PsiMethod> errorMethods) {
        if (!(testFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        Project project = testFile.getProject();
        PsiFile psiFile = ReadAction.compute(() -> FileUtil.getPsiFile(testFile.getText(), project));
        List<PsiMethod> psiMethods = new ArrayList<>();
        ReadAction.run(() -> {
            // Error methods are matched by their getMethodSignature text rather than by object
            // identity. Any test method whose signature text equals that of an error method is
            // kept, and every other test method is deleted.
            List<String> collect = errorMethods.stream().map(PreProcessUtil::getMethodSignature).collect(Collectors.toList());
            PsiClassUtil.getMainClass(psiFile).ifPresent(psiClass -> Stream.of(psiClass.getMethods())
                    .filter(PsiMethodUtil::isTest)
                    .filter(psiMethod -> !collect.contains(getMethodSignature(psiMethod)))
                    .forEach(psiMethods::add));
        });

        WriteCommandAction.runWriteCommandAction(project, () -> psiMethods.forEach(PsiElement::delete));
        return Optional.ofNullable(psiFile.getText());
    }

    /**
     * 获取项目选中生成的UT信息
     *
     * @param directory 选中的文件夹
     * @return 文件夹，下面的类，类下面的方法，方法下面的其他配置的映射列表
     */
    public static List<Map<PsiMethod, Map<String, Object>>> getSelectedMethods(PsiDirectory directory) {
        // Returns one single-entry map per selected method, in class and method order. A cancelled
        // dialog gives an empty list.
        List<Map<PsiMethod, Map<String, Object>>> dirMethodsInfo = new ArrayList<>();
        Project project = directory.getProject();
        List<VirtualFile> testSourceVFs = FileUtil.getTestSourcesVf(directory);
        List<PsiFile> allTestPsiFiles = FileUtil.getAllPsiFile(testSourceVFs, directory.getProject());
        List<PsiClass> allClasses = CheckUtil.getPsiClasses(directory, allTestPsiFiles);
        List<String> testSources = testSourceVFs.stream().map(VirtualFile::getCanonicalPath).collect(Collectors.toList());
        // A class counts as covered when PsiClassUtil finds a test file for it under one of the
        // test source roots. The remaining classes are passed to the dialog separately as
        // uncovered.
        List<PsiClass> covered = allClasses.stream()
                .filter(candidate -> PsiClassUtil.hasTestFile(candidate, testSources))
                .collect(Collectors.toList());
        // CollectionUtils.subtract returns a new collection of the classes in allClasses that do
        // not appear in covered.
        List<PsiClass> uncovered = new ArrayList<>(CollectionUtils.subtract(allClasses, covered));
        ClassSelectDialog classSelectDialog = new ClassSelectDialog(project, allClasses, uncovered, true);
        if (!classSelectDialog.showAndGet()) {
            return dirMethodsInfo;
        }
        List<PsiClass> selectedClasses = classSelectDialog.getSelectedClasses();
        for (PsiClass psiClass : selectedClasses) {
            // Classes selected without a configuration entry get the default model of a dialog that is never shown.
            GenerateTestsModel model = CodeGenerationEntry.getModelFromDialog(classSelectDialog, psiClass);

            TestFrameworkEnum testFrameworkEnum = model.getTestFramework();
            MockFrameworkEnum mockFrameworkEnum = model.getMockFramework();
            // Unlike the JSON-derived maps, this map stores the framework enums themselves and,
            // when one exists, the test file as a File. The "test_FilePath" key is absent when
            // FileUtil.getTestFile finds none.
            Map<String, Object> configs = new HashMap<>();
            configs.put("test_framework", testFrameworkEnum);
            configs.put("mock_framework", mockFrameworkEnum);
            Optional<File> testFile = FileUtil.getTestFile(psiClass);
            testFile.ifPresent(file -> configs.put("test_FilePath", file));

            // Every method of one class shares the same configs map object, so changing it for one
            // method changes it for all the methods of that class.
            for (PsiMethod psiMethod : model.getSelectedMethods()) {
                Map<PsiMethod, Map<String, Object>> dirMethodInfo = new HashMap<>();

                dirMethodInfo.put(psiMethod, configs);

                dirMethodsInfo.add(dirMethodInfo);
            }
        } 
        return dirMethodsInfo;
    } 
}
