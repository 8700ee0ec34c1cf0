/*
 * Post-processes Java unit-test source text produced by a language model for one source method,
 * and merges several such test files into one. The model text is cleaned, a skeleton test file is
 * generated for the same method, and both are parsed into PSI. An ordered list of PostProcessor
 * classes is then instantiated with shared arguments, and each one edits the model's test class in
 * its own write action. Static state links the calls: POST_PROCESSORS is rebuilt from the static
 * flags on every single-method call, and mergeTestFileWithPostProcess switches the merge flag per
 * file. Merging folds every parsed file into the first one, then renames clashing methods and
 * reformats the result.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.ReplaceInfo;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.DebugUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.postprocess.ArgumentProcessor;
import com.huawei.utcore.java.postprocess.ClassProcessor;
import com.huawei.utcore.java.postprocess.FieldProcessor;
import com.huawei.utcore.java.postprocess.ImportProcessor;
import com.huawei.utcore.java.postprocess.MergeProcessor;
import com.huawei.utcore.java.postprocess.MethodThrowProcessor;
import com.huawei.utcore.java.postprocess.PackageProcessor;
import com.huawei.utcore.java.postprocess.PostProcessor;
import com.huawei.utcore.java.postprocess.ReferenceProcessor;
import com.huawei.utcore.java.postprocess.ReformatProcessor;
import com.huawei.utcore.java.postprocess.SetupProcessor;
import com.huawei.utcore.java.postprocess.TearDownProcessor;
import com.huawei.utcore.java.postprocess.TestMethodArgumentMatcherProcessor;
import com.huawei.utcore.java.postprocess.TestMethodAssertionProcessor;
import com.huawei.utcore.java.postprocess.TestMethodClearInvalidProcessor;
import com.huawei.utcore.java.postprocess.TestMethodJUnitProcessor;
import com.huawei.utcore.java.postprocess.TestMethodMockStaticProcessor;
import com.huawei.utcore.java.postprocess.TestMethodNameProcessor;
import com.huawei.utcore.java.postprocess.TestMethodThenReturnProcessor;
import com.huawei.utcore.java.postprocess.TestMethodUnusedVariableProcessor;
import com.huawei.utcore.java.postprocess.TestMethodVerifyProcessor;
import com.huawei.utcore.java.postprocess.TestMethodWhenProcessor;
import com.huawei.utcore.java.postprocess.TypeElementProcessor;
import com.huawei.utcore.java.postprocess.convert.mockframework.ClassConverter;
import com.huawei.utcore.java.postprocess.convert.mockframework.FieldConverter;
import com.huawei.utcore.java.postprocess.convert.mockframework.ImportConverter;
import com.huawei.utcore.java.postprocess.convert.mockframework.MockFrameworkConverter;
import com.huawei.utcore.java.postprocess.convert.mockframework.SetupConverter;
import com.huawei.utcore.java.postprocess.convert.mockframework.TearDownConverter;
import com.huawei.utcore.java.postprocess.convert.mockframework.TestMethodConverter;
import com.intellij.codeInsight.actions.AbstractLayoutCodeProcessor;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.lang.jvm.annotation.JvmAnnotationAttribute;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaDocumentedElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.impl.PsiJavaParserFacadeImpl;
import com.intellij.psi.javadoc.PsiDocComment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 后处理工具类
 */
public class PostProcessUtil {

    /**
     * Ordered processor classes for the next run. setPostProcessors clears and refills it on each
     * call of the four-argument postProcess, so its contents reflect the last call and the flag
     * values at that moment.
     */
    private static final List<Class<? extends PostProcessor>> POST_PROCESSORS = new ArrayList<>();

    /**
     * Global flag that callers hold through setCommentFix and isCommentFix.
     */
    private static boolean isCommentFix = false;

    /**
     * When true, setPostProcessors appends MergeProcessor. mergeTestFileWithPostProcess switches
     * it for each file and sets it back to true after each one.
     */
    private static boolean isMergeSAMethod = true;
    /**
     * When true, setPostProcessors appends TestMethodClearInvalidProcessor after the reference
     * fixes.
     */
    private static boolean isClearInvalidTestMethod = true;
    private static boolean isFixNameStyle = true;
    /**
     * When true, SetupProcessor and TearDownProcessor run right after MethodThrowProcessor. Off by
     * default.
     */
    private static boolean isFixCommonMethod = false;
    private static boolean isEnableUnstable = false;

    /**
     * 测试文件后处理
     *
     * @param llmText           大模型产生的文本内容
     * @param sourceMethod      源方法
     * @param testFrameworkEnum 测试框架枚举
     * @param mockFrameworkEnum 模拟框架枚举
     * @return 经过后处理后的代码
     */
    public static String postProcess(
        String llmText,
        PsiMethod sourceMethod,
        TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum
    ) {
        // Rebuilds the shared POST_PROCESSORS list first, so any flag changes must be made before
        // this call to take effect.
        setPostProcessors(sourceMethod, testFrameworkEnum, mockFrameworkEnum);
        return postProcess(llmText, sourceMethod, testFrameworkEnum, mockFrameworkEnum, POST_PROCESSORS);
    }

    /**
     * 测试文件后处理
     *
     * @param llmText           大模型产生的文本内容
     * @param sourceMethod      源方法
     * @param testFrameworkEnum 测试框架枚举
     * @param mockFrameworkEnum 模拟框架枚举
     * @param postProcessors    后处理类列表
     * @return 经过后处理后的代码
     */
    public static String postProcess(
        String llmText,
        PsiMethod sourceMethod,
        TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum,
        List<Class<? extends PostProcessor>> postProcessors
    ) {
        // Resolved inside a read action, because IntelliJ requires a read lock for PSI access.
        PsiFile sourceFile = ReadAction.compute(sourceMethod::getContainingFile);
        // If the source file is not a Java file or has no main class, the raw model text is
        // returned unchanged.
        return ReadAction.compute(() -> ReadAction.compute(
            () -> FileUtil
                .getOptionalJavaFile(sourceFile)
                .flatMap(PsiClassUtil::getMainClass)
                .map(sourceClass -> {
                    // The skeleton is generated for this single method only.
                    List<PsiMethod> psiMethods = Collections.singletonList(sourceMethod);
                    // Test class name derived from the source method. It names both the parsed
                    // model file and the skeleton file.
                    String testFileNameByMethod = FileUtil.getTestFileName(sourceMethod);
                    return PostProcessUtil.postProcess(
                        llmText,
                        psiMethods,
                        sourceClass,
                        sourceMethod,
                        testFrameworkEnum,
                        mockFrameworkEnum,
                        testFileNameByMethod,
                        postProcessors
                    );
                })
                .orElse(llmText)));
    }

    /**
     * 测试文件后处理
     *
     * @param llmText           大模型产生的文本内容
     * @param psiMethods        后处理的方法列表
     * @param sourceClass       源类
     * @param sourceMethod      源方法
     * @param testFrameworkEnum 测试框架枚举
     * @param mockFrameworkEnum 模拟框架枚举
     * @param testClassName     测试类名
     * @param postProcessors    后处理类列表
     * @return 经过后处理后的代码
     */
    private static String postProcess(
        String llmText,
        List<PsiMethod> psiMethods,
        PsiClass sourceClass,
        PsiMethod sourceMethod,
        TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum,
        String testClassName,
        List<Class<? extends PostProcessor>> postProcessors
    ) {
        LogUtil.info("Method Level Generation");

        // 大模型文本后处理
        String fixedText = ContentUtil.postProcessByText(llmText);

        // SA文本生成与解析
        String saText = ContentUtil.generateCode(psiMethods, sourceClass, testFrameworkEnum, mockFrameworkEnum, testClassName);

        // LLM测试文件解析
        Optional<PsiJavaFile> llmJavaFile = parseText(sourceClass, testClassName, fixedText, saText);
        // Unparsable model text returns the text as cleaned by postProcessByText, not the raw
        // input. Each early return below behaves the same way.
        if (llmJavaFile.isEmpty()) {
            return fixedText;
        }

        // SA测试结构解析
        PsiFile saFile = PsiFileUtil.createPsiJavaFile(ReadAction.compute(sourceClass::getProject), testClassName, saText);
        Optional<PsiJavaFile> optionalJavaClass = FileUtil.getOptionalJavaFile(saFile);
        // The skeleton file must have a main class, because that class is passed to every
        // processor next to the model's class.
        Optional<PsiClass> saTestClass = optionalJavaClass.flatMap(PsiClassUtil::getMainClass);
        if (saTestClass.isEmpty()) {
            return fixedText;
        }

        // 后处理
        PsiJavaFile llmTestFile = llmJavaFile.get();
        // Reads the main class from the file parseText returned, which may be the version wrapped
        // in the skeleton class.
        Optional<PsiClass> llmTestClass = PsiClassUtil.getMainClass(llmTestFile);
        if (llmTestClass.isEmpty()) {
            return fixedText;
        }
        // The source class must sit in a Java file, otherwise no processor runs.
        PsiFile containingFile = ReadAction.compute(sourceClass::getContainingFile);
        if (!(containingFile instanceof PsiJavaFile)) {
            return fixedText;
        }

        // 后处理器初始化
        List<Object> initArgs = List.of(sourceClass, sourceMethod, llmTestClass.get(), saTestClass.get(), testFrameworkEnum, mockFrameworkEnum);

        // 后处理
        DebugUtil.setDebug(false);
        // Each class is built reflectively from the six arguments in this fixed order, matching
        // PostProcessor.CONSTRUCTOR_CLASSES. A class that yields no instance is skipped.
        // Processors run one after another in list order, each in its own write action on
        // llmTestFile, so later processors see the edits of earlier ones.
        postProcessors
            .stream()
            .map(clazz -> CommonUtil.getInstance(clazz, PostProcessor.CONSTRUCTOR_CLASSES, initArgs))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .forEach(PostProcessor::postProcessInWriteAction);

        // The result is the text of the edited model file. The skeleton file only serves as an
        // input.
        return llmTestFile.getText();
    }

    /**
     * 初始化
     */
    private static void setPostProcessors(
        PsiElement psiElement,
        TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum
    ) {
        // Cleared first so that repeated calls do not append to the previous run's list.
        POST_PROCESSORS.clear();
        // Without the test and mock framework dependencies, only structural fixes run: package,
        // imports, throws clauses, method names and formatting.
        if (!DependencyUtil.hasDependency(psiElement, testFrameworkEnum, mockFrameworkEnum)) {
            POST_PROCESSORS.add(PackageProcessor.class);
            POST_PROCESSORS.add(ImportProcessor.class);
            POST_PROCESSORS.add(MethodThrowProcessor.class);
            POST_PROCESSORS.add(TestMethodNameProcessor.class);
            POST_PROCESSORS.add(ReformatProcessor.class);
            return;
        }
        // JMockit gets the same reduced list as the missing-dependency case.
        if(mockFrameworkEnum == MockFrameworkEnum.JMOCKIT){
            POST_PROCESSORS.add(PackageProcessor.class);
            POST_PROCESSORS.add(ImportProcessor.class);
            POST_PROCESSORS.add(MethodThrowProcessor.class);
            POST_PROCESSORS.add(TestMethodNameProcessor.class);
            POST_PROCESSORS.add(ReformatProcessor.class);
            return;
        }
        // Full pipeline order: file-level fixes, then class and fields, then per-test-method
        // fixes, then argument, type and reference fixes, then optional clean-up and merge.
        POST_PROCESSORS.add(PackageProcessor.class);
        POST_PROCESSORS.add(ImportProcessor.class);
        POST_PROCESSORS.add(ClassProcessor.class);
        POST_PROCESSORS.add(FieldProcessor.class);
        POST_PROCESSORS.add(MethodThrowProcessor.class);
        if (isFixCommonMethod()) {
            POST_PROCESSORS.add(SetupProcessor.class);
            POST_PROCESSORS.add(TearDownProcessor.class);
        }
        POST_PROCESSORS.add(TestMethodJUnitProcessor.class);
        POST_PROCESSORS.add(TestMethodMockStaticProcessor.class);
        POST_PROCESSORS.add(TestMethodArgumentMatcherProcessor.class);
        POST_PROCESSORS.add(TestMethodWhenProcessor.class);
        POST_PROCESSORS.add(TestMethodThenReturnProcessor.class);
        POST_PROCESSORS.add(TestMethodVerifyProcessor.class);
        POST_PROCESSORS.add(TestMethodAssertionProcessor.class);
        POST_PROCESSORS.add(TestMethodUnusedVariableProcessor.class);
        POST_PROCESSORS.add(ArgumentProcessor.class);
        POST_PROCESSORS.add(TypeElementProcessor.class);
        POST_PROCESSORS.add(ReferenceProcessor.class);
        if (isClearInvalidTestMethod()) {
            POST_PROCESSORS.add(TestMethodClearInvalidProcessor.class);
        }
        if (isMergeSAMethod()) {
            POST_PROCESSORS.add(MergeProcessor.class);
        }
        // TestMethodNameProcessor and ReformatProcessor come last in every branch, so names and
        // layout are settled after all other edits.
        POST_PROCESSORS.add(TestMethodNameProcessor.class);
        POST_PROCESSORS.add(ReformatProcessor.class);
    }

    /**
     * 合并测试方法
     *
     * @param baseClass 合并目标类
     * @param newClass  合并来源类
     */
    public static void mergeTestMethods(PsiClass baseClass, PsiClass newClass) {
        // Only methods accepted by PsiMethodUtil.isTest are appended. Fields, setup and helper
        // methods of newClass are left out. The caller must hold write access, because add changes
        // baseClass.
        Stream.of(newClass.getMethods())
            .filter(PsiMethodUtil::isTest)
            .forEach(baseClass::add);
    }

    /**
     * 合并测试文件并进行后处理
     *
     * @param rawTestFiles      原始测试文件列表
     * @param testFrameworkEnum 测试框架
     * @param mockFrameworkEnum 模拟框架
     * @param project           项目对象
     * @return 后处理后的测试文件
     */
    public static String mergeTestFileWithPostProcess(
        List<Pair<PsiMethod, String>> rawTestFiles,
        TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum,
        Project project
    ) {
        // Counts distinct source methods. For example, three files for methods a, a and b give 2.
        int methodCount = rawTestFiles.stream().map(Pair::getLeft).collect(Collectors.toSet()).size();
        AtomicBoolean isFirst = new AtomicBoolean(true);
        // With several methods, skeleton merging is on for every file.
        if (methodCount > 1) {
            PostProcessUtil.setMergeSAMethod(true);
        } else if (methodCount == 1) {
            // With a single method, merging stays on when branch-depth coverage is enabled.
            // Otherwise it is switched off only if CoverageUtil reports the method as covered, and
            // keeps its current value if not.
            if ("enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())) {
                PostProcessUtil.setMergeSAMethod(true);
            } else {
                rawTestFiles.stream()
                    .map(Pair::getLeft)
                    .findFirst()
                    .filter(CoverageUtil::isCovered)
                    .ifPresent(psiMethod -> {
                        PostProcessUtil.setMergeSAMethod(false);
                    });
            }
        }

        // 后处理和重复数据合并
        List<String> collect = rawTestFiles.stream().map(pair -> {
            // For a single method with several files, every file after the first runs with merging
            // off. For example, one uncovered method with two files runs file 1 with the current
            // flag and file 2 with false.
            if (!isFirst.get()) {
                // 一个method多个测试文件，这表明这个是第二个文件，这个时候关闭merge
                if (methodCount == 1) {
                    PostProcessUtil.setMergeSAMethod(false);
                }
            }

            String postProcess = PostProcessUtil.postProcess(pair.getValue(), pair.getKey(), testFrameworkEnum, mockFrameworkEnum);
            // Set back to true after every file. For a single method, the next iteration switches
            // it off again before its run.
            PostProcessUtil.setMergeSAMethod(true);
            isFirst.set(false);
            return postProcess;
        }).collect(Collectors.toList());

        // Merged in input order, so the first post-processed file becomes the merge target.
        return PostProcessUtil.mergeTestFile(collect, project);
    }

    /**
     * 合并测试文件并进行后处理
     *
     * @param rawTestFiles      原始测试文件列表
     * @param testFrameworkEnum 测试框架
     * @param mockFrameworkEnum 模拟框架
     * @param project           项目对象
     * @param isMergeSA         是否合并SA
     * @return 后处理后的测试文件
     */
    public static String mergeTestFileWithPostProcess(
        List<Pair<PsiMethod, String>> rawTestFiles,
        TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum,
        Project project,
        boolean isMergeSA
    ) {
        // True delegates to the flag logic above. False disables merging for every file of this
        // call.
        if (isMergeSA) {
            return mergeTestFileWithPostProcess(rawTestFiles, testFrameworkEnum, mockFrameworkEnum, project);
        }

        // 后处理和重复数据合并
        setMergeSAMethod(false);
        List<String> testFiles = rawTestFiles
            .stream()
            .map(pair -> postProcess(pair.getValue(), pair.getKey(), testFrameworkEnum, mockFrameworkEnum))
            .collect(Collectors.toList());
        // Restores the default once all files are processed.
        setMergeSAMethod(true);

        return mergeTestFile(testFiles, project);
    }

    /**
     * 合并测试文件
     *
     * @param fileContents 文件内容列表
     * @param project      项目对象
     * @return 合并后的文件内容
     */
    public static String mergeTestFile(
        List<String> fileContents,
        Project project
    ) {
        // 检查文件列表是否为空
        if (fileContents.isEmpty()) {
            // Empty input yields an empty string.
            return "";
        }

        // 解析每个文件内容，获取对应的PsiJavaFile对象列表
        List<PsiJavaFile> psiJavaFiles = fileContents
            .stream()
            .map(content -> FileUtil.getOptionalJavaFile(FileUtil.getPsiFile(content, project)))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());

        // 检查解析出的PsiJavaFile对象列表是否为空
        if (psiJavaFiles.isEmpty()) {
            // If no content parses to a Java file, the first raw content is returned without
            // merging.
            return fileContents.get(0);
        }

        // 获取第一个文件作为合并目标文件
        PsiJavaFile file1 = psiJavaFiles.get(0);

        // 合并剩余的文件到目标文件
        for (int i = 1; i < psiJavaFiles.size(); i++) {
            PsiJavaFile file2 = psiJavaFiles.get(i);
            // Each merge is its own undoable write command. file1 accumulates all later files in
            // list order.
            WriteCommandAction.runWriteCommandAction(project, () -> mergeTestFile(file1, file2));
        }

        // Runs after all merges, because renamed copies coming from different files can still
        // share a name.
        deduplicateMethodName(file1);
        reformat(file1);
        return file1.getText();
    }

    /**
     * 修复文档since日期
     *
     * @param psiFile 文件
     */
    public static void repairSinceDate(PsiFile psiFile) {
        // Replaces every @since tag in the main class's Javadoc with today's date in yyyy-MM-dd
        // form. A class without Javadoc is left as is, because Optional.map turns the null doc
        // comment into empty. Write access is needed for replace.
        PsiClassUtil
            .getMainClass(psiFile)
            .map(PsiJavaDocumentedElement::getDocComment)
            .ifPresent(docComment -> {
                Arrays.stream(docComment.getTags())
                    .filter(tag -> tag.getText().startsWith("@since"))
                    .forEach(tag -> {
                        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        PsiElementFactory factory = JavaPsiFacade.getElementFactory(psiFile.getProject());
                        tag.replace(factory.createDocTagFromText("@since " + currentDate));
                    });
            });
    }

    /**
     * 方法去重
     *
     * @param psiFile 文件
     */
    public static void deduplicateMethodName(PsiFile psiFile) {
        // Every method of the main class, constructors included, is passed with the name set to
        // CommonContentUtil.getUniqueName. That helper decides the new name, and setName is
        // applied with its result in one write command.
        PsiClassUtil
            .getMainClass(psiFile)
            .ifPresent(psiClass -> {
                WriteCommandAction.runWriteCommandAction(psiFile.getProject(), () -> {
                    Set<String> testMethodNames = new HashSet<>();
                    Stream.of(psiClass.getMethods())
                        .forEach(testMethod -> {
                            String name = CommonContentUtil.getUniqueName(testMethodNames, testMethod.getName());
                            testMethod.setName(name);
                        });
                });
            });
    }

    /**
     * 移除无用文档
     *
     * @param psiJavaFile 文件
     */
    public static void removeUnusedJavadoc(PsiJavaFile psiJavaFile) {
        // Collects the class's method names, then walks its direct children after skipping the
        // first child, which for a documented class is its own Javadoc.
        PsiClassUtil.getMainClass(psiJavaFile).ifPresent(psiClass -> {
            Set<String> methodNames = Arrays.stream(psiClass.getMethods()).map(PsiMethod::getName).collect(Collectors.toSet());
            // A doc comment directly followed by a method is kept when that method's name is in
            // the set. Any doc comment whose immediate next sibling is anything else, whitespace
            // included, is deleted. getChildren returns an array, so deleting during the walk does
            // not disturb the iteration.
            Arrays.stream(psiClass.getChildren())
                .skip(1)
                .forEach(
                    element -> {
                        if (element instanceof PsiDocComment javadoc) {
                            PsiElement nextSibling = javadoc.getNextSibling();
                            if (nextSibling instanceof PsiMethod psiMethod) {
                                String methodName = psiMethod.getName();
                                if (!methodNames.contains(methodName)) {
                                    javadoc.delete();
                                }
                            } else {
                                javadoc.delete();
                            }
                        }
                    }
                );
        });
    }

    /**
     * 获取所有注释
     *
     * @param element 根元素
     * @return 注释列表
     */
    private static List<PsiComment> getAllComments(PsiElement element) {
        // Depth-first visit of the whole subtree that collects comments in document order. Doc
        // comments are included, since PsiDocComment is a PsiComment.
        List<PsiComment> comments = new ArrayList<>();
        element.accept(new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                if (element instanceof PsiComment) {
                    comments.add((PsiComment) element);
                }
                // Calling super continues into the children. Without it, only the root would be
                // checked.
                super.visitElement(element);
            }
        });
        return comments;
    }

    /**
     * 移除无用注释
     *
     * @param psiJavaFile 文件
     */
    public static void removeUselessComments(PsiJavaFile psiJavaFile) {
        // Any exception during removal is logged with the file name and swallowed, which can leave
        // the file partly cleaned.
        try {
            PsiClassUtil.getMainClass(psiJavaFile).ifPresent(psiClass -> {
                List<PsiComment> comments = getAllComments(psiClass);
                comments.stream().filter(PostProcessUtil::isDelete).forEach(PsiElement::delete);
            });
        } catch (Exception e) {
            LogUtil.error("removeUselessComments error", psiJavaFile.getName(), e);
        }
    }

    /**
     * A comment counts as useless when every later sibling is blank text, another comment or a
     * lone closing brace, and none is a member. A trailing comment just before the class's closing
     * brace is deleted, while one followed by a field or statement is kept. A comment with no next
     * sibling is also deleted, since noneMatch on an empty stream is true.
     */
    private static boolean isDelete(PsiComment comment) {
        return Stream.iterate(comment.getNextSibling(), Objects::nonNull, PsiElement::getNextSibling)
            .noneMatch(nextSibling ->
                nextSibling instanceof PsiMember
                    || (
                    !(nextSibling.getText().trim().isEmpty()
                    || nextSibling instanceof PsiComment
                    || "}".equals(nextSibling.getText().trim()))
                )
            );
    }

    /**
     * 合并测试文件
     *
     * @param file1 合并目标文件
     * @param file2 合并来源文件
     */
    public static void mergeTestFile(PsiJavaFile file1, PsiJavaFile file2) {
        // 合并Import
        mergeImports(file1, file2);
        // Class-level annotations are merged after imports and before class members.
        mergeAnnotations(file1, file2);

        // 合并测试方法、成员变量、内部类
        PsiClassUtil.getMainClass(file1).ifPresent(psiClass1 -> PsiClassUtil.getMainClass(file2).ifPresent(psiClass2 -> {
            // 合并成员变量
            PsiField[] fields1 = psiClass1.getFields();
            PsiField[] fields2 = psiClass2.getFields();
            // Fields are matched by name only. A source field whose name already exists in the
            // target is dropped, even if its type differs.
            Set<String> fields = Stream.of(fields1).map(PsiField::getName).collect(Collectors.toSet());
            Stream.of(fields2)
                .filter(field2 -> !fields.contains(field2.getName()))
                .forEach(psiClass1::add);

            // The target's first method is captured before anything is added. An added setup or
            // teardown therefore goes before the original first method, or at the end if the class
            // had no methods. An existing setup or teardown instead receives the statements it
            // lacks.
            Optional<PsiMethod> first = Stream.of(psiClass1.getMethods()).findFirst();

            // 合并前置方法
            PsiMethodUtil.getSetUp(psiClass2).ifPresent(setUp2 -> PsiMethodUtil.getSetUp(psiClass1)
                .ifPresentOrElse(setUp1 -> PostProcessUtil.mergeMethodStatement(setUp1, setUp2), () -> first.ifPresentOrElse(
                    firstMethod -> psiClass1.addBefore(setUp2, firstMethod),
                    () -> psiClass1.add(setUp2)
                )));

            // 合并后置方法
            PsiMethodUtil.getTearDown(psiClass2).ifPresent(tearDown2 -> PsiMethodUtil.getTearDown(psiClass1)
                .ifPresentOrElse(tearDown1 -> PostProcessUtil.mergeMethodStatement(tearDown1, tearDown2), () -> first.ifPresentOrElse(
                    firstMethod -> psiClass1.addBefore(tearDown2, firstMethod),
                    () -> psiClass1.add(tearDown2)
                )));

            // 合并普通方法和测试方法
            Stream.of(psiClass2.getMethods())
                .filter(psiMethod -> PsiMethodUtil.isTest(psiMethod) || PsiMethodUtil.isOther(psiMethod))
                .forEach(psiMethod -> {
                    // 检查是否存在同名且参数一致的方法
                    boolean exists = Stream.of(psiClass1.getMethods())
                        .anyMatch(m ->
                            m.getName().equals(psiMethod.getName())
                                && m.getParameterList().getText().equals(psiMethod.getParameterList().getText())
                        );

                    // If the target already has a method with the same name and the same
                    // parameter-list text, a copy is inserted and renamed with a _new suffix, so
                    // testFoo() becomes testFoo_new(). The comparison uses raw text, so parameters
                    // that differ only in spacing count as different. Insertion goes before the
                    // class's last child, its closing brace.
                    PsiElement newMethodElement;
                    if (exists) {
                        // 复制并重命名方法
                        newMethodElement = psiClass1.addBefore(psiMethod.copy(), psiClass1.getLastChild());
                    } else {
                        // 添加原方法
                        newMethodElement = psiClass1.addBefore(psiMethod, psiClass1.getLastChild());
                    }
                    // The rename applies to the element returned by addBefore, which is the one
                    // now in the target class.
                    if (newMethodElement instanceof PsiMethod newMethod) {
                        if (exists) {
                            // 设置不同的方法名
                            newMethod.setName(psiMethod.getName() + "_new");
                        }
                    }
                });

            // 合并内部类
            Stream.of(psiClass2.getInnerClasses())
                .forEach(inner -> {
                    // 检查是否存在同名内部类
                    boolean exists = Stream.of(psiClass1.getInnerClasses())
                        .anyMatch(c -> Objects.equals(c.getName(), inner.getName()));

                    // Inner classes are matched by name alone, using Objects.equals, so two null
                    // names count as equal. A clash is resolved with the same _new suffix as
                    // methods.
                    PsiElement newInnerClassElement;
                    if (exists) {
                        // 复制并重命名内部类
                        newInnerClassElement = psiClass1.addBefore(inner.copy(), psiClass1.getLastChild());
                    } else {
                        // 添加原内部类
                        newInnerClassElement = psiClass1.addBefore(inner, psiClass1.getLastChild());
                    }
                    if (newInnerClassElement instanceof PsiClass newInnerClass) {
                        if (exists) {
                            // 设置不同的类名
                            newInnerClass.setName(inner.getName() + "_new");
                        }
                    }
                });
        }));

        // 移除无用文档
        removeUnusedJavadoc(file1);
        // 移除无用注释
        removeUselessComments(file1);
    }

    /**
     * 合并注解
     *
     * @param file1 当前文件
     * @param file2 增量文件
     */
    private static void mergeAnnotations(PsiJavaFile file1, PsiJavaFile file2) {
        // Any failure is logged and swallowed. Annotations already merged or copied stay in place.
        try {
            Optional<PsiClass> testClass = PsiClassUtil.getMainClass(file1);
            Optional<PsiClass> incrementalClass = PsiClassUtil.getMainClass(file2);
            if (testClass.isEmpty() || incrementalClass.isEmpty()) {
                return;
            }
            // Each annotation on the source class is handled in turn. If the target has a matching
            // annotation, the attribute values are merged into it. Otherwise its text is copied
            // onto the target. Annotations with a null qualified name are skipped.
            PsiAnnotation[] annotations = incrementalClass.get().getAnnotations();
            for (PsiAnnotation incremental : annotations) {
                String annotationName = incremental.getQualifiedName();
                LogUtil.info("MergeAnnotation::Name::{}", annotationName);
                if (annotationName != null) {
                    PsiAnnotation current = testClassContainAnnotation(testClass.get(), annotationName);
                    if (current != null) {
                        LogUtil.info("MergeAnnotation::Scene::merge");
                        mergeAnnotationValues(testClass.get(), incremental, current);
                    } else {
                        LogUtil.info("MergeAnnotation::Scene::copy");
                        copyAnnotation(testClass.get(), incremental);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("MergeAnnotation::Error:: ", e);
        }
    }

    /**
     * Tries an exact lookup by qualified name first, then a plain string suffix match against each
     * target annotation. For example, an incoming name Nonnull matches a target
     * javax.annotation.Nonnull.
     */
    private static PsiAnnotation testClassContainAnnotation(PsiClass testClass, String annotationName) {
        PsiAnnotation current = testClass.getAnnotation(annotationName);
        if (current != null) {
            return current;
        }

        // 存在类似于 @javax.annotation.Nonnull, 但实际上也希望判定为包含
        PsiAnnotation[] currents = testClass.getAnnotations();
        for (PsiAnnotation currentAnnotation : currents) {
            String tempName = currentAnnotation.getQualifiedName();
            // Annotations without a qualified name cannot take part in the suffix match.
            if (StringUtils.isBlank(tempName)) {
                continue;
            }
            if (tempName.endsWith(annotationName)) {
                return currentAnnotation;
            }
        }
        // Null means the caller should copy the annotation instead of merging it.
        return null;
    }

    /**
     * 检查并合并现有的重复注解
     *
     * @param testClass 测试类
     */
    private static void checkAndMergeDuplicateAnnotations(PsiClass testClass) {
        // Keeps the first annotation for each exact text and deletes later ones with the same
        // text. For example, @A @B @A leaves @A @B. Texts that differ only in whitespace count as
        // distinct.
        PsiAnnotation[] allAnnotations = testClass.getAnnotations();
        Map<String, PsiAnnotation> uniqueAnnotationsMap = Arrays.stream(allAnnotations)
            .filter(psiAnnotation -> psiAnnotation.getText() != null)
            .collect(
                Collectors.toMap(
                    PsiElement::getText,
                    psiAnnotation -> psiAnnotation,
                    (existing, replacement) -> existing,
                    LinkedHashMap::new
                )
            );
        // containsValue compares the actual annotation elements, so only the later copies of a
        // duplicated text are selected.
        Set<PsiAnnotation> annotationsToRemove = Arrays.stream(allAnnotations)
            .filter(psiAnnotation -> psiAnnotation.getText() != null)
            .filter(psiAnnotation -> !uniqueAnnotationsMap.containsValue(psiAnnotation))
            .collect(Collectors.toSet());
        for (PsiAnnotation annotation : annotationsToRemove) {
            annotation.delete();
        }
    }

    /**
     * 将增量注解的属性和值合并至 current中与之对应的（如果存在的话）
     */
    private static void mergeAnnotationValues(PsiClass testClass, PsiAnnotation incremental, PsiAnnotation current) {
        // Names go into a LinkedHashSet, current's first and then incremental's. The rebuilt
        // annotation therefore lists current's attributes in their order, followed by the ones
        // only incremental has.
        Set<String> allAttributeNames = new LinkedHashSet<>();

        for (JvmAnnotationAttribute attr : current.getAttributes()) {
            allAttributeNames.add(attr.getAttributeName().trim());
        }

        for (JvmAnnotationAttribute attr : incremental.getAttributes()) {
            allAttributeNames.add(attr.getAttributeName().trim());
        }

        Map<String, Set<String>> mergedAttributes = new LinkedHashMap<>();
        // Each attribute collects values from current first, then incremental. The set drops
        // values that become identical once whitespace is removed.
        for (String attrName : allAttributeNames) {
            Set<String> values = new LinkedHashSet<>();
            String cleanAttrName = attrName.trim();
            mergeAnnotationAttributeValues(current, cleanAttrName, values);
            mergeAnnotationAttributeValues(incremental, cleanAttrName, values);
            mergedAttributes.put(cleanAttrName, values);
        }

        // Rebuilt as text under incremental's qualified name. The caller has already excluded a
        // null name.
        StringBuilder annotationText = new StringBuilder("@").append(Objects.requireNonNull(incremental.getQualifiedName()).trim())
            .append("(");

        mergedAttributes.forEach((name, values1) -> {
            annotationText.append(name.trim()).append(" = ");
            // A single value is written bare, and any other count is wrapped in braces. Values x
            // and y give name = {x, y}, one value x gives name = x, and an empty set gives name =
            // {}.
            if (values1.size() == 1) {
                annotationText.append(values1.iterator().next().trim());
            } else {
                annotationText.append("{")
                    .append(values1.stream().map(String::trim).collect(Collectors.joining(", ")))
                    .append("}");
            }
            annotationText.append(", ");
        });

        // Strips the trailing separator. With no attributes the text ends in an opening
        // parenthesis, nothing is trimmed, and the result is @Name().
        if (annotationText.length() >= 2 && annotationText.substring(annotationText.length() - 2).equals(", ")) {
            annotationText.setLength(annotationText.length() - 2);
        }
        annotationText.append(")");

        // The new annotation is created in the test class context and replaces current at the same
        // position.
        PsiAnnotation newAnnotation = JavaPsiFacade.getElementFactory(testClass.getProject())
            .createAnnotationFromText(annotationText.toString(), testClass);
        current.replace(newAnnotation);
    }

    /**
     * 将 attrName 的原来的值加入进 values，并去除其中的空白字符
     */
    private static void mergeAnnotationAttributeValues(PsiAnnotation current, String attrName, Set<String> values) {
        // Scans every attribute for the trimmed name and adds its values with all whitespace
        // removed. Two values that differ only in spacing therefore become one entry in the set.
        for (JvmAnnotationAttribute pair : current.getAttributes()) {
            if (attrName.equals(pair.getAttributeName().trim())) {
                Object copied = current.copy();
                if (copied instanceof PsiAnnotation) {
                    PsiAnnotation tempCurrent = (PsiAnnotation) copied;
                    values.addAll(
                        ContentUtil
                            .findArrValuesInAnnotation(tempCurrent, attrName)
                            .stream()
                            .map(val -> val.replaceAll("\\s+", ""))
                            .collect(Collectors.toList())
                    );
                }
            }
        }
    }

    /**
     * 从incremental拷贝注解到current
     */
    private static void copyAnnotation(PsiClass testClass, PsiAnnotation sourceAnnotation) {
        // An annotation with no text is ignored.
        String annotationText = sourceAnnotation.getText();
        if (annotationText == null) {
            return;
        }
        // Parsed from text in the class's context, then inserted before the modifier list's last
        // child. A class without a modifier list receives nothing.
        PsiAnnotation newAnnotation = new PsiJavaParserFacadeImpl(testClass.getProject())
            .createAnnotationFromText(annotationText, testClass.getContext());
        PsiModifierList modifierList = testClass.getModifierList();
        if (modifierList != null) {
            // 插入到修饰符列表的最后一个子元素之前
            modifierList.addBefore(newAnnotation, modifierList.getLastChild());
        }
    }

    /**
     * 合并方法语句
     *
     * @param psiMethod1 合并目标文件
     * @param psiMethod2 合并来源文件
     */
    public static void mergeMethodStatement(PsiMethod psiMethod1, PsiMethod psiMethod2) {
        // Appends statements of the second body whose exact text is missing from the first. If
        // either method has no body, nothing happens. For bodies a(); b(); and b(); c(); only c();
        // is added.
        PsiCodeBlock body1 = psiMethod1.getBody();
        PsiCodeBlock body2 = psiMethod2.getBody();
        if (body1 == null || body2 == null) {
            return;
        }
        PsiStatement[] statements1 = body1.getStatements();
        PsiStatement[] statements2 = body2.getStatements();

        // 合并语句
        Set<String> collect = Stream.of(statements1).map(PsiElement::getText).collect(Collectors.toSet());
        // The seen set is not updated while adding, so a statement repeated inside the second body
        // is added each time.
        Stream.of(statements2)
            .filter(statement -> !collect.contains(statement.getText()))
            .forEach(body1::add);
    }

    /**
     * 合并Import
     *
     * @param file1 合并目标文件
     * @param file2 合并来源文件
     */
    public static void mergeImports(PsiJavaFile file1, PsiJavaFile file2) {
        // Every import passes the filter.
        mergeImports(file1, file2, psiImportStatementBase -> true);
    }

    /**
     * 合并Import
     *
     * @param file1    合并目标文件
     * @param file2    合并来源文件
     * @param function 过滤条件
     */
    public static void mergeImports(PsiJavaFile file1, PsiJavaFile file2, Function<PsiImportStatementBase, Boolean> function) {
        // Imports are compared by full statement text, and only those also accepted by function
        // are added to file1. If either file has no import list, nothing changes.
        PsiImportList importList1 = file1.getImportList();
        PsiImportList importList2 = file2.getImportList();
        if (importList1 == null || importList2 == null) {
            return;
        }
        // 对文件1的import结构转为set方便查询
        Set<String> imports1 = Stream.of(importList1.getAllImportStatements())
            .map(PsiElement::getText)
            .collect(Collectors.toSet());

        // 遍历文件2所有import，找出文件1中没有的引用
        Stream.of(importList2.getAllImportStatements())
            .filter(psiImportStatementBase -> !imports1.contains(psiImportStatementBase.getText()))
            .filter(function::apply)
            // 添加到文件1的import中
            .forEach(importList1::add);
    }

    /**
     * 解析文本
     */
    private static Optional<PsiJavaFile> parseText(PsiClass sourceClass, String testClassName, String llmText, String saText) {
        // Parses the model text as a Java file named after the test class. A result with no main
        // class yields empty.
        PsiFile llmFile = PsiFileUtil.createPsiJavaFile(sourceClass.getProject(), testClassName, llmText);

        // 测试文件中没有主类，原始文本异常，返回
        if (!(llmFile instanceof PsiJavaFile) || PsiClassUtil.getMainClass(llmFile).isEmpty()) {
            return Optional.empty();
        }

        PsiJavaFile javaFile = (PsiJavaFile) llmFile;
        PsiClass[] classes = javaFile.getClasses();
        // With no top-level classes, the text is wrapped inside the skeleton class and parsed
        // again.
        if (classes.length == 0) {
            llmFile = wrapWithTestClass(sourceClass, testClassName, llmText, saText);
        }
        if (llmFile instanceof PsiJavaFile) {
            return Optional.of((PsiJavaFile) llmFile);
        }
        return Optional.empty();
    }

    private static PsiFile wrapWithTestClass(PsiClass psiClass, String testClassName, String llmText, String saText) {
        // 用测试类框架内容包裹生成的测试文本
        String head = saText.substring(0, saText.lastIndexOf("}"));
        String foot = "}";
        llmText = head + llmText + foot;

        // 重新解析
        return PsiFileUtil.createPsiJavaFile(psiClass.getProject(), testClassName, llmText);
    }

    /**
     * 格式化psi文件
     *
     * @param text    文件字符串
     * @param project 项目对象
     * @return 格式化后的文件
     */
    public static PsiFile reformat(String text, Project project) {
        // Parsed with an empty file name and formatted in place. The in-memory file is returned.
        PsiFile psiFile = PsiFileUtil.createPsiJavaFile(project, "", text);
        reformat(psiFile);
        return psiFile;
    }

    /**
     * 格式化psi文件
     *
     * @param psiFile 文件
     */
    public static void reformat(PsiFile psiFile) {
        // A null file is ignored.
        if (psiFile == null) {
            return;
        }
        Project project = psiFile.getProject();
        // The reformat processor is built for every file. Java files first get import optimization
        // and reference shortening in a write command. Other files get an import-optimizing
        // processor chained onto the reformat.
        AbstractLayoutCodeProcessor processor = new ReformatCodeProcessor(project, psiFile, null, false);
        if (psiFile instanceof PsiJavaFile psiJavaFile) {
            // 类型缩写、导入优化
            JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(project);
            WriteCommandAction.runWriteCommandAction(project, () -> {
                try {
                    // Documents are committed first, so the style manager works on PSI that
                    // matches the current text.
                    PsiDocumentManager.getInstance(project).commitAllDocuments();
                    styleManager.optimizeImports(psiJavaFile);
                    // Shortening replaces qualified names with short ones and may add imports, so
                    // redundant imports are removed afterwards.
                    styleManager.shortenClassReferences(psiJavaFile);
                    styleManager.removeRedundantImports(psiJavaFile);
                } catch (Exception e) {
                    LogUtil.error("reformat_error", psiFile.getName(), e);
                }
            });
        } else {
            processor = new OptimizeImportsProcessor(processor);
        }
        // Runs synchronously, without a progress indicator.
        processor.runWithoutProgress();
    }

    /**
     * 获取多余的导入
     *
     * @param psiJavaFile 文件
     */
    public static List<PsiImportStatementBase> findRedundantImports(PsiJavaFile psiJavaFile) {
        // A null result from the style manager becomes an empty list. The caller always receives a
        // new mutable list.
        JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(psiJavaFile.getProject());
        Collection<PsiImportStatementBase> redundantImports = styleManager.findRedundantImports(psiJavaFile);
        List<PsiImportStatementBase> importStatementBases = new ArrayList<>();
        if (redundantImports != null) {
            importStatementBases.addAll(redundantImports);
        }
        return importStatementBases;
    }

    /**
     * 修复断言
     *
     * @param results  修复的替换信息
     * @param testFile 测试文件
     */
    public static void fixAssertion(Map<PsiMethod, List<ReplaceInfo>> results, PsiFile testFile) {
        // An empty result map only shows a notice that there is nothing to fix.
        if (results.isEmpty()) {
            String msg = I18nBundle.message("ut.no.assertion.to.fix");
            CommonUtil.notificationInfo(msg + "(" + testFile.getName() + ")", testFile.getProject());
            return;
        }
        // Import replacements come first, then the replacements of every method are appended. The
        // addAll calls require the returned list to be mutable.
        List<ReplaceInfo> replaceInfos = ContentUtil.replaceImport(testFile, "");
        results.values().forEach(replaceInfos::addAll);
        if (CollectionUtils.isEmpty(replaceInfos)) {
            String msg = I18nBundle.message("ut.no.assertion.to.fix");
            CommonUtil.notificationInfo(msg + "(" + testFile.getName() + ")", testFile.getProject());
            return;
        }

        ContentUtil.batchReplaceAndHighlight(testFile, replaceInfos);

        // The count is the number of methods in results, not of replacements. Two methods with
        // five replacements report 2.
        String successMsg = String.format(I18nBundle.message("ut.assertion.fixed"), results.size());
        CommonUtil.notificationInfo(successMsg + "(" + testFile.getName() + ")", testFile.getProject());
    }

    /**
     * 模拟框架转换
     *
     * @param mockFramework 模拟框架
     * @param psiFile       文件
     */
    public static void convertMockFramework(PsiFile psiFile, MockFrameworkEnum mockFramework) {
        PsiClassUtil.getValidClass(psiFile)
            .ifPresent(psiClass -> {
                // Six converters run in this fixed order, each built reflectively with the class
                // and the target framework and run in its own write action. Imports are converted
                // last.
                List<Class<? extends MockFrameworkConverter>> converters = List.of(
                    ClassConverter.class,
                    FieldConverter.class,
                    SetupConverter.class,
                    TearDownConverter.class,
                    TestMethodConverter.class,
                    ImportConverter.class
                );
                List<Object> initArgs = List.of(psiClass, mockFramework);
                converters
                    .stream()
                    .map(clazz -> CommonUtil.getInstance(clazz, MockFrameworkConverter.CONSTRUCTOR_CLASSES, initArgs))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(MockFrameworkConverter::convertInWriteAction);
            });
        // The file is reformatted even when no valid class was found.
        reformat(psiFile);
    }

    public static void setCommentFix(boolean isCommentFix) {
        PostProcessUtil.isCommentFix = isCommentFix;
    }

    public static boolean isCommentFix() {
        return isCommentFix;
    }

    /**
     * Read by setPostProcessors, so a change affects only later postProcess calls.
     */
    public static void setMergeSAMethod(boolean isMergeSAMethod) {
        PostProcessUtil.isMergeSAMethod = isMergeSAMethod;
    }

    public static boolean isMergeSAMethod() {
        return isMergeSAMethod;
    }

    /**
     * Takes effect the next time setPostProcessors rebuilds the list.
     */
    public static void setClearInvalidTestMethod(boolean isClearInvalidTestMethod) {
        PostProcessUtil.isClearInvalidTestMethod = isClearInvalidTestMethod;
    }

    public static boolean isClearInvalidTestMethod() {
        return isClearInvalidTestMethod;
    }

    public static void setFixNameStyle(boolean isFixNameStyle) {
        PostProcessUtil.isFixNameStyle = isFixNameStyle;
    }

    public static boolean isFixNameStyle() {
        return isFixNameStyle;
    }

    /**
     * Takes effect the next time setPostProcessors rebuilds the list.
     */
    public static void setFixCommonMethod(boolean isFixCommonMethod) {
        PostProcessUtil.isFixCommonMethod = isFixCommonMethod;
    }

    public static boolean isFixCommonMethod() {
        return isFixCommonMethod;
    }

    public static void setEnableUnstable(boolean isEnableUnstable) {
        PostProcessUtil.isEnableUnstable = isEnableUnstable;
    }

    public static boolean isEnableUnstable() {
        return isEnableUnstable;
    }
}
