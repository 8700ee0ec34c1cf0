/*
 * Gathers unit-test context for a C/C++ source function from the CLion PSI into a UTPair.
 * retrieveTestInfo records the source function, its class and its file through the other
 * retrievers. When tests exist, it then adds the test file path and text, the test class name and
 * method code, and one assembled test case text. Order matters: retrieveTestClassInfo reads the
 * class name stored by retrieveTestMethodInfo, and setTestCaseComplete reads back the mock class
 * and includes stored by setMockClass and setIncludes. Class and mock text is trimmed to
 * referenced members, and the mock framework is inferred from where gmock macros and the Stub type
 * resolve.
 */
package com.huawei.utcore.cxx.datacollect;

import com.huawei.utcore.common.bean.OcMockFrameEnum;
import com.huawei.utcore.cxx.bean.UTPair;
import com.huawei.utcore.cxx.feature.FunctionAnalyzer;
import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.psi.impl.OCCallExpressionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCCppUsingStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCDeclaratorImpl;
import com.jetbrains.cidr.lang.psi.impl.OCDefinedDirectiveImpl;
import com.jetbrains.cidr.lang.psi.impl.OCExpressionStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCIncludeDirectiveImpl;
import com.jetbrains.cidr.lang.psi.impl.OCMacroCallArgumentImpl;
import com.jetbrains.cidr.lang.psi.impl.OCMacroCallImpl;
import com.jetbrains.cidr.lang.psi.impl.OCMacroReferenceElementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCQualifiedExpressionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCReferenceElementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCReferenceExpressionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCStructImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.util.OCElementsRange;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 提取测试相关的信息
 *
 */
public class TestInfoRetriever {
    /**
     * Takes the text between the first opening parenthesis and the next comma of a test header.
     * For "TEST_F(FooTest, Bar)" the greedy prefix backs off to "TEST_F", so group 1 is "FooTest".
     * A header with no comma after the parenthesis does not match.
     */
    static Pattern pattern = Pattern.compile("[^,]+\\(([^,]+),");
    /**
     * setIncludes always keeps include directives whose text contains this path or the gmock path,
     * whatever the tests reference.
     */
    private static final String GTEST_STR = "gtest/gtest.h";
    private static final String GMOCK_STR = "gmock/gmock.h";
    /**
     * A Stub type counts as the stub framework only when it resolves into a file with exactly this
     * name.
     */
    private static final String STUB_STR = "stub.h";

    /**
     * 提取测试相关的信息
     *
     * @param testFunctionList 单测函数列表
     * @param contextInfo      上下文信息
     * @param source           源函数
     */
    public static void retrieveTestInfo(List<OCFunctionDefinition> testFunctionList, UTPair contextInfo, OCFunctionDefinition source) {
        // Source-side data is filled in before any test data, and it is the only data filled in
        // when the test list is empty.
        FunctionInfoRetriever.retrieveFunctionInfo(source, contextInfo, true);
        contextInfo.setSourceFunctionBranches(FunctionAnalyzer.countBranches(source.getText(), source.getProject()));
        ClassInfoRetriever.retrieveClassInfo(source, contextInfo, true);
        FileInfoRetriever.retrieveFileInfo(source.getContainingFile(), contextInfo);
        if (!testFunctionList.isEmpty()) {
            // The test file is taken from the first test function, and the later steps also search
            // only that file.
            retrieveTestFileInfo(testFunctionList.get(0).getContainingFile(), contextInfo);
            retrieveTestMethodInfo(testFunctionList, contextInfo);
            retrieveTestClassInfo(testFunctionList, contextInfo, source);
        }
    }

    /**
     * 提取命名空间信息
     *
     * @param funcBelongedClass 所述类
     * @return {@link Pair}<{@link String}, {@link String}>
     */
    private static Pair<String, String> retrieveNamespaceText(OCStruct funcBelongedClass) {
        // Openers are built from the last namespace in the list to the first, while the closers
        // below follow list order, so the namespace opened last is closed first.
        List<OCCppNamespace> nameSpaces = ClassInfoRetriever.findNameSpace(funcBelongedClass);
        StringBuilder sb = new StringBuilder();
        String tailOfNamespace;
        for (ListIterator<OCCppNamespace> iterator = nameSpaces.listIterator(nameSpaces.size()); iterator.hasPrevious(); ) {
            OCCppNamespace nameSpace = iterator.previous();
            // An element whose first child is "::" is folded into the previous opener: its
            // trailing "{" is dropped and "::name{" is appended. So "namespace a{" followed by
            // such an element named b becomes "namespace a::b{". Such elements get no closer of
            // their own.
            if ("::".equals(nameSpace.getFirstChild().getText())) {
                sb.delete(sb.length() - 1, sb.length());
                sb.append("::").append(StringUtils.isEmpty(nameSpace.getName()) ? "" : nameSpace.getName()).append("{");
                continue;
            }
            // Each ordinary namespace starts on a new line, and an unnamed one yields "namespace
            // {".
            sb.append("\nnamespace ").append(StringUtils.isEmpty(nameSpace.getName()) ? "" : nameSpace.getName()).append("{");
        }
        String startOfNamespace = sb.toString();
        // With no namespaces both parts are empty, so the assembled test case gets empty lines
        // instead of unbalanced braces.
        if (StringUtils.isEmpty(startOfNamespace)) {
            tailOfNamespace = "";
        } else {
            // For ordinary names [a, c] the closer text is "} // namespace a\n} // namespace c".
            tailOfNamespace = nameSpaces.stream().filter(ocCppNamespace -> !"::".equals(ocCppNamespace.getFirstChild().getText()))
                    .map(nameSpace -> StringUtils.isEmpty(nameSpace.getName()) ? "" : nameSpace.getName()).collect(Collectors.joining("\n} // namespace ", "} // namespace ", ""));
        }
        return Pair.of(startOfNamespace, tailOfNamespace);
    }

    /**
     * 提取测试类的信息
     *
     * @param testFunctionList 提取测试相关的函数列表
     * @param contextInfo      单测上下文信息
     * @param source           源函数
     */
    public static void retrieveTestClassInfo(List<OCFunctionDefinition> testFunctionList, UTPair contextInfo, OCFunctionDefinition source) {
        // Only the first test function drives the class lookup. The macro call in its parent whose
        // text equals its header, such as TEST_F(FooTest, Bar), names the fixture class through
        // its first argument.
        OCFunctionDefinition functionDefinition = testFunctionList.get(0);
        PsiTreeUtil.findChildrenOfType(functionDefinition.getParent(), OCMacroCallImpl.class).stream()
                .filter(v -> {
                    OCElementsRange headerRange = functionDefinition.getHeaderRange();
                    return headerRange != null && v.getText().equals(headerRange.getText());
                }).findFirst().flatMap(TestInfoRetriever::findClassByTestMacro).ifPresent(funcBelongedClass -> PsiTreeUtil.findChildrenOfType(funcBelongedClass.getContainingFile(), OCStructImpl.class).stream()
                        .filter(ocStruct -> StringUtils.equals(ocStruct.getName(), contextInfo.getTestClassName())).findFirst().ifPresent(ocStruct -> {
                            String classDefinition = ocStruct.getText();
                            // 提取命名空间信息
                            Pair<String, String> namespacePair = retrieveNamespaceText(funcBelongedClass);
                            // 提取函数名称
                            Set<String> funcNames = getFuncNames(testFunctionList);
                            // 提取函数引用信息
                            Set<OCReferenceElementImpl> funRefers = getFunRefers(testFunctionList);
                            // A missing struct symbol also stops here, before the mock class,
                            // includes and test case are stored.
                            OCStructSymbol symbol = (OCStructSymbol) funcBelongedClass.getSymbol();
                            if (symbol == null) {
                                return;
                            }
                            Project project = funcBelongedClass.getProject();
                            // Fixture members not named by any reference in the tests are cut from
                            // the class text.
                            classDefinition = removeUnusedElement(funcNames, classDefinition, symbol, project);
                            classDefinition = supplementTheNullImplementation(classDefinition, functionDefinition);
                            // Mock classes are trimmed against the names of functions the source
                            // function calls, not against the tests.
                            Set<String> refersFunNames = buildReferNames(source);
                            setMockClass(testFunctionList, funcBelongedClass, refersFunNames, contextInfo);
                            setIncludes(functionDefinition, funRefers, contextInfo);
                            String useNamespaces = getUseNameSpaces(functionDefinition, funRefers);
                            setTestCaseComplete(testFunctionList, contextInfo, useNamespaces, namespacePair, classDefinition);
                            // 设置测试使用的mock框架
                            setMockFrame(testFunctionList, contextInfo);
                        }));
    }

    /**
     * 补全mock框架信息
     *
     * @param testFunctionList 提取测试相关的函数列表
     * @param contextInfo      单测上下文信息
     */
    private static void setMockFrame(List<OCFunctionDefinition> testFunctionList, UTPair contextInfo) {
        // The two flags stay true once set, and the loop stops early when both are found.
        if (CollectionUtils.isNotEmpty(testFunctionList)) {
            boolean isGmock = false, isStub = false;
            for (OCFunctionDefinition testFunction : testFunctionList) {
                if (!isGmock) {
                    isGmock = isGmock(testFunction);
                }
                if (!isStub) {
                    isStub = isStub(testFunction);
                }
                if (isGmock && isStub) {
                    break;
                }
            }
            // Index 1 is used when neither framework is found, 2 for gmock only, 3 for stub only
            // and 4 for both.
            int index = 1;
            if (isGmock && isStub) {
                index = 4;
            } else if (isGmock) {
                index = 2;
            } else if (isStub) {
                index = 3;
            }
            contextInfo.setMockFrameOfTest(OcMockFrameEnum.getValueByIndex(index));
        } else {
            // An empty list gets the same index as tests that use neither framework.
            contextInfo.setMockFrameOfTest(OcMockFrameEnum.getValueByIndex(1));
        }
    }

    /**
     * 判断是否用了 gmock
     *
     * @param testFunction 测试功能
     * @return boolean
     */
    private static boolean isGmock(OCFunctionDefinition testFunction) {
        // Each macro reference is resolved to its definition, and unresolved macros are skipped. A
        // definition in a file whose name starts with "gmock", such as gmock.h, marks the test.
        Collection<OCMacroReferenceElementImpl> macroReferenceElements = PsiTreeUtil.findChildrenOfType(testFunction, OCMacroReferenceElementImpl.class);
        for (OCMacroReferenceElementImpl macroReferenceElement : macroReferenceElements) {
            PsiElement resolve = macroReferenceElement.getReference().resolve();
            if (resolve != null) {
                String fileName = resolve.getContainingFile().getName();
                if (StringUtils.isNotBlank(fileName) && fileName.startsWith("gmock")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否用了 stub
     *
     * @param testFunction 测试功能
     * @return boolean
     */
    private static boolean isStub(OCFunctionDefinition testFunction) {
        // Only type elements whose whole text is "Stub" are checked. Only a resolution into a file
        // named exactly stub.h counts, and an unresolved Stub type does not.
        Collection<OCTypeElement> ocTypeElements = PsiTreeUtil.findChildrenOfType(testFunction, OCTypeElement.class);
        for (OCTypeElement ocTypeElement : ocTypeElements) {
            String ocType = ocTypeElement.getText();
            if ("Stub".equals(ocType)) {
                PsiReference reference = ocTypeElement.getFirstChild().getReference();
                PsiElement resolve = null;
                if (reference != null) {
                    resolve = reference.resolve();
                }
                String fileName = "";
                if (resolve != null) {
                    fileName = resolve.getContainingFile().getName();
                }
                if (StringUtils.isNotBlank(fileName) && STUB_STR.equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取测试函数中的引用元素
     *
     * @param testFunctionList 参数列表
     * @return {@link Set}<{@link OCReferenceElementImpl}>
     */
    @NotNull
    private static Set<OCReferenceElementImpl> getFunRefers(List<OCFunctionDefinition> testFunctionList) {
        // Reference elements of all tests are merged into one set. setIncludes and
        // getUseNameSpaces resolve them to decide which include and using lines to keep.
        return testFunctionList.stream().flatMap(ocFunctionDefinition ->
                PsiTreeUtil.findChildrenOfType(ocFunctionDefinition, OCReferenceElementImpl.class).stream()
        ).collect(Collectors.toSet());
    }

    /**
     * 获取函数名称的内容
     *
     * @param testFunctionList 参数列表
     * @return {@link Set}<{@link String}>
     */
    @NotNull
    private static Set<String> getFuncNames(List<OCFunctionDefinition> testFunctionList) {
        // Yields the names of those references, used to keep the fixture members that any test
        // mentions; the match is by name only.
        return testFunctionList.stream().flatMap(ocFunctionDefinition ->
                PsiTreeUtil.findChildrenOfType(ocFunctionDefinition, OCReferenceElementImpl.class).stream()
        ).map(OCReferenceElementImpl::getName).collect(Collectors.toSet());
    }

    /**
     * 设置测试完整的用例
     * 1. 头文件
     * 2. 使用命名空间
     * 3. 命名空间
     * 4. 类定义
     * 5. mock类定义
     * 6. 测试用例代码
     *
     * @param testFunctionList  测试函数列表
     * @param contextInfo       上下文信息
     * @param useNamespaces     使用命名空间
     * @param namespacePair     命名空间对
     * @param classDefinition   类定义
     */
    private static void setTestCaseComplete(List<OCFunctionDefinition> testFunctionList, UTPair contextInfo, String useNamespaces, Pair<String, String> namespacePair, String classDefinition) {
        // Access-widening defines are taken from the whole test file and matched by substring, so
        // "#define private public" qualifies.
        List<String> definedDirectives = PsiTreeUtil.findChildrenOfType(testFunctionList.get(0).getContainingFile(), OCDefinedDirectiveImpl.class).stream()
                .filter(ocDefinedDirective -> ocDefinedDirective.getText().contains("define private public") || ocDefinedDirective.getText().contains("define protected public"))
                .map(ASTDelegatePsiElement::getText).collect(Collectors.toList());
        String includes = getTestIncludes(contextInfo);
        String mockClass = contextInfo.getTestMockClass();
        // The set drops duplicate field texts when several stub.set calls target the same stub,
        // but it does not keep their order.
        Set<String> mockRelatedFieldsSet = new HashSet<>();
        // 提取桩函数/成员变量
        testFunctionList.forEach(testFunction -> PsiTreeUtil.findChildrenOfType(testFunction, OCExpressionStatementImpl.class).stream()
                .filter(ocExpressionStatement -> ocExpressionStatement.getText().startsWith("stub.set"))
                .forEach(ocExpressionStatement -> {
                    String mockRelatedFieldText = getMockRelatedField(ocExpressionStatement);
                    if (StringUtils.isNotBlank(mockRelatedFieldText)) {
                        mockRelatedFieldsSet.add(mockRelatedFieldText);
                    }
                }));
        // Parts are joined in this fixed order: includes, using lines, namespace openers, class
        // text, mock classes with a closing ";", stub fields, test bodies and namespace closers.
        // An empty part still leaves an empty line.
        String testCaseCompletes = String.join("\n", includes, useNamespaces,
                namespacePair.getLeft(), classDefinition, StringUtils.isEmpty(mockClass) ? "" : mockClass + ";",
                String.join("\n", mockRelatedFieldsSet),
                String.join("\n", contextInfo.getTestMethodCode()), namespacePair.getRight());
        // The access-widening defines go before everything else, but only when a test reaches a
        // private or protected member.
        if (CollectionUtils.isNotEmpty(definedDirectives) && hasPriviteRefer(testFunctionList)) {
            testCaseCompletes = String.join("\n", definedDirectives) + "\n" + testCaseCompletes;
        }
        contextInfo.setTestCaseComplete(testCaseCompletes);
    }

    /**
     * 获取桩变量
     *
     * @param ocExpressionStatement oc表达语句
     * @return {@link String}
     */
    private static String getMockRelatedField(OCExpressionStatementImpl ocExpressionStatement) {
        // The reduce keeps the last reference element in the statement; it is then resolved, and
        // the text of its target's context is returned. With no reference, no resolution or no
        // context the result is null, which the caller skips. For stub.set(A::f, fake_f) the last
        // reference is fake_f.
        return PsiTreeUtil.findChildrenOfType(ocExpressionStatement, OCReferenceElement.class).stream()
                .reduce((first, second) -> second)
                .flatMap(element -> Optional.ofNullable(element.getReference())
                        .map(PsiReference::resolve)
                        .map(PsiElement::getContext)
                        .map(PsiElement::getText))
                .orElse(null);
    }

    /**
     * 获取测试代码包含的头文件
     *
     * @param contextInfo 上下文信息
     * @return {@link String}
     */
    private static String getTestIncludes(UTPair contextInfo) {
        // Reads the list stored by setIncludes, one include per line.
        return String.join("\n", contextInfo.getTestFileIncludes());
    }

    /**
     * 补充空实现
     *
     * @param classDefinition      类定义
     * @param functionDefinition 函数定义
     * @return {@link String}
     */
    private static String supplementTheNullImplementation(String classDefinition, OCFunctionDefinition functionDefinition) {
        // Collects function definitions in the test file that sit outside any struct and whose
        // name contains SetUp or TearDown (a null name also passes isTestFun). Their names are
        // kept, and their text is appended after the class.
        List<String> funnames = Lists.newArrayList();
        String implementations = PsiTreeUtil.findChildrenOfType(functionDefinition.getContainingFile(), OCFunctionDefinition.class)
                .stream().filter(func -> PsiTreeUtil.getParentOfType(func, OCStructImpl.class) == null && isTestFun(func.getName()))
                .map(func -> {
                    funnames.add(func.getName());
                    return func.getText();
                }).collect(Collectors.joining("\n"));
        // A setup or teardown declaration line, one without "{" that ends in ";", gets an empty
        // body unless its text contains one of the collected names. For "void SetUp() override;"
        // with no outside definition, the line becomes "void SetUp() override {}". With an outside
        // definition named SetUp the line stays a declaration, and so does "static void
        // SetUpTestCase();", which also contains "SetUp". Every semicolon in a rewritten line is
        // replaced.
        String classCode = Arrays.stream(classDefinition.split("\n")).map(line -> {
            if (isTestFun(line) && !line.trim().contains("{")
                    && line.trim().endsWith(";")) {
                return funnames.stream().noneMatch(v -> line.trim().contains(v)) ? line.replace(";", " {}") : line;
            }
            return line;
        }).collect(Collectors.joining("\n")) + ";";
        if (StringUtils.isNotEmpty(implementations)) {
            return String.join("\n", classCode, implementations);
        }
        return classCode;
    }

    /**
     * 测试功能
     *
     * @param line 行
     * @return boolean
     */
    private static boolean isTestFun(String line) {
        // Matching is by substring, so the SetUp and TearDown checks already cover the TestCase
        // variants, and a null line counts as a match.
        return line == null || line.contains("SetUpTestCase") || line.contains("TearDownTestCase")
                || line.contains("SetUp") || line.contains("TearDown");
    }

    /**
     * 有私有参考
     *
     * @param testFunctionList 测试函数列表
     * @return boolean
     */
    private static boolean hasPriviteRefer(List<OCFunctionDefinition> testFunctionList) {
        // Looks at member accesses written as qualified expressions in every test. It returns true
        // as soon as one resolves to a declarator with a private or protected symbol.
        return testFunctionList.stream().flatMap(ocFunctionDefinition ->
                PsiTreeUtil.findChildrenOfType(ocFunctionDefinition, OCQualifiedExpressionImpl.class).stream()
        ).anyMatch(ocQualifiedExpression -> {
            if (ocQualifiedExpression.getReference() != null && ocQualifiedExpression.getReference().resolve() != null
                    && ocQualifiedExpression.getReference().resolve() instanceof OCDeclaratorImpl) {
                return filterPrivateAndProtect((OCDeclaratorImpl) ocQualifiedExpression.getReference().resolve());
            }
            return false;
        });
    }

    /**
     * 过滤器私有和受保护
     *
     * @param ocDeclarator oc声明符
     * @return boolean
     */
    private static boolean filterPrivateAndProtect(OCDeclaratorImpl ocDeclarator) {
        // A private or protected function or field returns true.
        if (ocDeclarator != null && ocDeclarator.getSymbol() != null) {
            // A public function symbol falls through to the second check, and symbols of any other
            // kind give false.
            if (ocDeclarator.getSymbol() instanceof OCFunctionSymbol) {
                OCFunctionSymbol functionSymbol = (OCFunctionSymbol) ocDeclarator.getSymbol();
                if (functionSymbol.getVisibility() == OCVisibility.PRIVATE || functionSymbol.getVisibility() == OCVisibility.PROTECTED) {
                    return true;
                }
            }
            if (ocDeclarator.getSymbol() instanceof OCDeclaratorSymbolImpl) {
                OCDeclaratorSymbolImpl functionSymbol = (OCDeclaratorSymbolImpl) ocDeclarator.getSymbol();
                return functionSymbol.getVisibility() == OCVisibility.PRIVATE || functionSymbol.getVisibility() == OCVisibility.PROTECTED;
            }
        }
        return false;
    }

    /**
     * Mock classes are structs in the test file, other than the fixture, whose name contains
     * "mock" in any case, e.g. MockFoo or FooMock. Each is trimmed to members named in
     * refersFunNames plus the members removeUnusedElement always keeps. All are joined by
     * newlines, giving an empty string when there are none.
     */
    private static void setMockClass(List<OCFunctionDefinition> testFunctionList, OCStruct funcBelongedClass, Set<String> refersFunNames, UTPair contextInfo) {
        String mockClass = PsiTreeUtil.findChildrenOfType(testFunctionList.get(0).getContainingFile(), OCStructImpl.class).stream()
                .filter(ocStruct ->
                        StringUtils.isNotEmpty(ocStruct.getText()) &&
                                !StringUtils.equals(funcBelongedClass.getName(), ocStruct.getName()) &&
                                StringUtils.defaultString(ocStruct.getName()).toLowerCase(Locale.ENGLISH).contains("mock")
                ).map(ocStruct -> {
                    Project project =  funcBelongedClass.getProject();
                    return removeUnusedElement(refersFunNames, ocStruct.getText(), ocStruct.getSymbol(), project);
                }).collect(Collectors.joining("\n"));
        contextInfo.setTestMockClass(mockClass);
    }

    /**
     * Keeps the test file's include directives, in file order, whose first reference resolves.
     * Each one's header file is compared with the files of the elements the tests reference.
     */
    private static void setIncludes(OCFunctionDefinition functionDefinition, Set<OCReferenceElementImpl> funRefers, UTPair contextInfo) {
        Collection<OCIncludeDirectiveImpl> children = PsiTreeUtil.findChildrenOfType(functionDefinition.getContainingFile(), OCIncludeDirectiveImpl.class);
        List<String> includes = children.stream().filter(includeDirective -> includeDirective.getReferences().length > 0).filter(includeDirective -> {

                    PsiElement resolve = includeDirective.getReferences()[0].resolve();
                    if (resolve == null) {
                        return false;
                    }
                    PsiFile containingFile = resolve.getContainingFile();
                    // included headers that reference unrelated classes will be filtered out
                    if (containingFile != null) {
                        String text = includeDirective.getText();
                        // gtest and gmock headers are always kept, other headers only when a referenced element lives there
                        if (!text.contains(GTEST_STR) && !text.contains(GMOCK_STR)) {
                            // References that do not resolve, or that resolve to an element
                            // without a file, are dropped before the comparison, and each
                            // remaining one is resolved again for the match.
                            return funRefers.stream().filter(vv -> {
                                PsiElement resolved = vv.resolve();
                                return resolved != null && resolved.getContainingFile() != null;
                            }).anyMatch(vv -> {
                                PsiElement resolved = vv.resolve();
                                return resolved != null && containingFile.isEquivalentTo(resolved.getContainingFile());
                            });
                        }
                        return true;
                    }
                    return false;
                }
        ).map(ASTDelegatePsiElement::getText).collect(Collectors.toList());
        contextInfo.setTestFileIncludes(includes);
    }

    @NotNull
    private static String getUseNameSpaces(OCFunctionDefinition functionDefinitions, Set<OCReferenceElementImpl> funRefers) {
        // Keeps the test file's using statements that serve some test reference. The reference's
        // nearest enclosing namespace must be the statement's target or one of the target's
        // enclosing namespaces. With a reference to a::f, "using namespace a;" is kept; with only
        // a reference to a::b::f it is not, since that nearest namespace is b.
        return PsiTreeUtil.findChildrenOfType(functionDefinitions.getContainingFile(), OCCppUsingStatementImpl.class).stream().filter(
                v -> funRefers.stream().filter(vv -> vv.resolve() != null).anyMatch(vv -> {
                    OCCppNamespace namespace = PsiTreeUtil.getParentOfType(vv.resolve(), OCCppNamespace.class);
                    if (namespace != null) {
                        OCReferenceElementImpl child = PsiTreeUtil.findChildOfType(v, OCReferenceElementImpl.class);
                        if (child == null) {
                            return false;
                        }
                        return getParentsByType(child.resolve(), OCCppNamespace.class).stream().map(OCSymbolDeclarator::getSymbol).filter(Objects::nonNull).anyMatch(symbol -> symbol.isSameSymbol(namespace.getSymbol(), functionDefinitions.getProject()));
                    }
                    return false;
                })
        ).map(ASTDelegatePsiElement::getText).collect(Collectors.joining("\n"));
    }

    /**
     * Walks from the element itself up to the root, so the list starts with the element when it
     * matches and ends with the outermost match. A null element gives an empty list.
     */
    private static <T> List<T> getParentsByType(PsiElement element, Class<? extends T> ocCppNamespaceClass) {
        List<T> namespaces = Lists.newArrayList();
        for (PsiElement ele = element; ele != null; ele = ele.getParent()) {
            if (ocCppNamespaceClass.isInstance(ele)) {
                namespaces.add((T) ele);
            }
        }
        return namespaces;
    }

    private static Set<String> buildReferNames(OCFunctionDefinition source) {
        Set<String> refersFunNames = Sets.newHashSet();
        // Names come from every call in the source function. For each call, they also come from
        // calls found under the parent of every declaration that a source reference resolves to.
        // The inner walk does not depend on the current call, so it repeats once per call, and a
        // function without calls yields an empty set.
        for (OCCallExpressionImpl callExpression : PsiTreeUtil.findChildrenOfType(source, OCCallExpressionImpl.class)) {
            setReferName(callExpression, refersFunNames);
            for (OCReferenceElementImpl referenceElement : PsiTreeUtil.findChildrenOfType(source, OCReferenceElementImpl.class)) {
                PsiElement resolve = referenceElement.resolve();
                if (resolve == null || resolve.getParent() == null) {
                    continue;
                }
                PsiTreeUtil.findChildrenOfType(resolve.getParent(), OCCallExpressionImpl.class).forEach(call -> setReferName(call, refersFunNames));
            }
        }
        return refersFunNames;
    }

    private static void setReferName(OCCallExpressionImpl callExpression, Set<String> refersFunNames) {
        // For a member call such as obj.f() only the last part, f, is added.
        if (callExpression.getFirstChild() instanceof OCQualifiedExpressionImpl) {
            refersFunNames.add(callExpression.getFirstChild().getLastChild().getText());
        }
        // For a plain call every reference element under the call is added, arguments included, so
        // foo(bar) adds foo and also bar when bar is a reference.
        if (callExpression.getFirstChild() instanceof OCReferenceExpressionImpl) {
            refersFunNames.addAll(PsiTreeUtil.findChildrenOfType(callExpression, OCReferenceElementImpl.class).stream().map(OCReferenceElementImpl::getName).collect(Collectors.toList()));
        }
    }

    /**
     * Rebuilds the struct text without the members whose generated declaration text is removable.
     * Removal is plain text replacement, so every occurrence of that text goes.
     */
    private static String removeUnusedElement(Set<String> funcNames, String classDefinition, OCStructSymbol symbol, @NotNull Project project) {
        if (symbol == null) {
            return classDefinition;
        }
        List<OCSymbol> ocSymbolList = symbol.getMembersList();
        if (ocSymbolList == null) {
            return classDefinition;
        }
        List<String> removeCodes = Lists.newArrayList();
        for (OCSymbol memberSymbol : ocSymbolList) {
            // Members for which retrieveSingletonDef returns a non-empty string are kept without
            // further checks.
            String singletonConstructor = BaseRetriever.retrieveSingletonDef(memberSymbol, symbol.getName(), project);
            if ("".equals(singletonConstructor)) {
                // constructors and destructors are kept
                if (memberSymbol.getKind().isConstructorOrDestructor()) {
                    continue;
                }
                // remove unused functions, fields and methods
                // method of set up and tear down are exclude
                if (memberSymbol.getName().equals("SetUp") || memberSymbol.getName().equals("TearDown") ||
                        memberSymbol.getName().equals("SetUpTestCase") || memberSymbol.getName().equals("TearDownTestCase")) {
                    continue;
                }
                if (funcNames.contains(memberSymbol.getName())) {
                    continue;
                }
                String declareStr = BaseRetriever.fromSymbolToCode(memberSymbol, project);
                // A declaration containing both "virtual" and "=0" is kept as a pure virtual
                // member, e.g. "virtual void f()=0".
                boolean isVirtualDef = declareStr.contains("=0") && declareStr.contains("virtual");
                if (isVirtualDef) {
                    continue;
                }
                removeCodes.add(declareStr);
            }
        }
        StringBuilder filteredClassDefineText = new StringBuilder(classDefinition);

        // When every member is removable, the struct's own generated code is cut instead of
        // removing members one by one. An empty member list also lands here, since both counts are
        // zero.
        if (removeCodes.size() == ocSymbolList.size()) {
            // remove all methods and fields
            filteredClassDefineText.replace(0, filteredClassDefineText.length(), filteredClassDefineText.toString()
                    .replace(BaseRetriever.fromSymbolToCode(symbol, project), ""));
        } else {
            for (String removeCode : removeCodes) {
                filteredClassDefineText.replace(0, filteredClassDefineText.length(), filteredClassDefineText.toString()
                        .replace(removeCode, ""));
            }
        }
        // Lines left empty by the removals are dropped before returning.
        return ClassInfoRetriever.removeEmptyLines(filteredClassDefineText.toString());
    }

    /**
     * 提取测试函数的信息
     *
     * @param testFunctionList 提取测试相关的函数列表
     * @param contextInfo      上下文信息
     */
    public static void retrieveTestMethodInfo(List<OCFunctionDefinition> testFunctionList, UTPair contextInfo) {
        // getTestClassName never returns null, so this always takes the first test's name, which
        // is "" when its header does not match the pattern.
        String className = testFunctionList.stream().map(TestInfoRetriever::getTestClassName).filter(Objects::nonNull).findFirst().orElse("");
        contextInfo.setTestClassName(className);
        // Only tests of that class are kept, each as its header text followed by its own text. A
        // test without a header range throws, and identical texts collapse in the set.
        contextInfo.setTestMethodCode(testFunctionList.stream().filter(v -> getTestClassName(v).equals(className)).map(v -> Objects.requireNonNull(v.getHeaderRange()).getText() + v.getText()).collect(Collectors.toSet()));
        // The class code keeps macro text through getTextWithMacros.
        PsiTreeUtil.findChildrenOfType(testFunctionList.get(0).getContainingFile(), OCStruct.class).stream()
                .filter(v -> Objects.equals(v.getName(), className)).findFirst().ifPresent(v -> contextInfo.setTestClassCode(v.getTextWithMacros()));
        // Deletions are made on a copy of the file, so the original file's tree stays unchanged.
        // The trimmed text then replaces the full file text stored by retrieveTestFileInfo.
        PsiElement psiElement = testFunctionList.get(0).getContainingFile().copy();
        // The children to delete are selected first and then deleted one element at a time.
        Arrays.stream(psiElement.getChildren()).filter(ele -> filterEle(ele, testFunctionList, className)).collect(Collectors.toList()).forEach(v -> psiElement.deleteChildRange(v, v));
        contextInfo.setTestFileCode(psiElement.getText());
    }

    /**
     * 提取测试文件的信息
     *
     * @param psiFile         psi文件
     * @param contextInfo     上下文信息
     */
    public static void retrieveTestFileInfo(PsiFile psiFile, UTPair contextInfo) {
        // The test file path is recorded only when the file is backed by a virtual file.
        VirtualFile virtualFile = psiFile.getVirtualFile();
        contextInfo.setTestFileCode(psiFile.getText());
        if (virtualFile != null) {
            contextInfo.setTestFilePath(virtualFile.getPath());
        }
    }

    /**
     * 查找测试宏对应的类
     *
     * @param ocMacroCall oc宏调用
     * @return {@link Optional}<{@link OCStruct}>
     */
    public static Optional<OCStruct> findClassByTestMacro(OCMacroCallImpl ocMacroCall) {
        // Resolves the first reference inside the macro's first argument, so TEST_F(FooTest, Bar)
        // yields the FooTest struct. No reference, or a reference that resolves to anything other
        // than a struct, yields empty.
        OCMacroCallArgumentImpl ocMacroCallArgument = PsiTreeUtil.getChildOfType(ocMacroCall, OCMacroCallArgumentImpl.class);
        OCReferenceElementImpl ocReferenceElement = PsiTreeUtil.findChildOfType(ocMacroCallArgument, OCReferenceElementImpl.class);
        if (ocReferenceElement != null) {
            PsiElement ele = ocReferenceElement.getReference().resolve();
            if (ele instanceof OCStruct) {
                return Optional.of((OCStruct) ele);
            }
        }
        return Optional.empty();
    }

    private static boolean filterEle(PsiElement ele, List<OCFunctionDefinition> testFunctionList, String className) {
        // Returns true for the top-level elements to delete: function definitions and macro calls
        // that match no test header, and named structs other than the test class. Everything else,
        // such as includes and using statements, is kept.
        if (ele instanceof OCFunctionDefinition) {
            OCElementsRange headerRange = ((OCFunctionDefinition) ele).getHeaderRange();
            if (headerRange != null) {
                // A definition without a header range falls through to the checks below.
                return testFunctionList.stream().map(OCFunctionDeclaration::getHeaderRange).filter(Objects::nonNull).map(OCElementsRange::getText).noneMatch(v -> v.equals(headerRange.getText()));
            }
        }
        if (ele instanceof OCMacroCall) {
            return testFunctionList.stream().map(OCFunctionDeclaration::getHeaderRange).filter(Objects::nonNull).map(OCElementsRange::getText).noneMatch(v -> v.equals(ele.getText()));
        }
        // An unnamed struct is always kept, and an empty class name keeps every struct.
        if (ele instanceof OCStruct && StringUtils.isNotEmpty(className) && StringUtils.isNotEmpty(((OCStruct) ele).getName())) {
            return !className.equals(((OCStruct) ele).getName());
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no header or the pattern finds no match.
     */
    private static String getTestClassName(OCFunctionDefinition ocFunctionDefinition) {
        OCElementsRange headerRange = ocFunctionDefinition.getHeaderRange();
        if (headerRange == null) {
            return "";
        }
        Matcher matcher = pattern.matcher(headerRange.getText());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
}
