/*
 * Removes mock-related content from the generated test file that would not fit the code under
 * test, in four passes that postProcess runs in a fixed order. Each pass queries the PSI tree
 * again, so it sees the file as left by the previous pass. The macro pass checks EXPECT_CALL and
 * ON_CALL inside TestBody against the classes still in the file, and deletes declarations whose
 * type has no definition. The last pass compares MOCK_METHOD overrides with the functions defined
 * in a referenced class. deleteElement removes an element together with its following siblings up
 * to a statement or leaf.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.cxx.datacollect.FunctionInfoRetriever;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCExpressionStatement;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCLambdaExpression;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 删除生成的文件中无用的mock内容
 * 1. TestBody 中定义的类
 * 2. 含成员访问符的 lambda 赋值表达式
 * 3. 没有对应 mock 类的 EXPECT_CALL、ON_CALL
 * 4. 对非虚函数错误使用的 override
 */
public class MockProcessor extends PostProcessor {
    private static final String TEST_BODY = "TestBody";
    private static final String EXPECT_CALL = "EXPECT_CALL";
    private static final String ON_CALL = "ON_CALL";

    public MockProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        // This pass must come first: the class set gathered in the macro pass then no longer
        // includes classes defined inside TestBody, so EXPECT_CALL or ON_CALL calls on such
        // objects are deleted as having no mock class.
        deleteInnerMockClasses();
        deleteLambdaAssignments();
        deleteMacroDefinitionsWithoutMockClass();
        deleteNonVirtualOverrides();
    }

    // 这方法删除 llmTestFile 中的内部 Mock 类。它通过findChildrenOfType 获取文件下的所有类，
    // 然后遍历这些类，检查它们是否在 TestBody 函数内部。如果类在该函数内部，就删除这些类。
    private void deleteInnerMockClasses() {
        // 查找文件中的所有类（OCStruct 代表结构体或类）
        Collection<OCStruct> classes = PsiTreeUtil.findChildrenOfType(llmTestFile, OCStruct.class);

        // 遍历所有找到的类
        for (OCStruct struct : classes) {
            // 判断类是否在函数内部
            if (isStructInsideFunction(struct)) {
                // 删除在函数内部的类
                struct.delete();
            }
        }
    }

    // 这方法删除Lambda赋值表达式。它找到文件中的所有 Lambda 表达式，
    // 逐一检查它们的上层父元素是否是赋值表达式，且该赋值表达式包含成员访问符（-> 或 .）。如果满足条件，则删除该赋值表达式。
    private void deleteLambdaAssignments() {
        // The collection is taken before any deletion, and deleting an assignment can remove
        // lambdas nested inside it, hence the validity check.
        Collection<OCLambdaExpression> lambdaExpressions = PsiTreeUtil.findChildrenOfType(llmTestFile,
                OCLambdaExpression.class);

        for (OCLambdaExpression lambdaExpression : lambdaExpressions) {
            if (!lambdaExpression.isValid()) {
                continue;
            }
            // 查找最近的父 OCAssignmentExpression
            Optional<OCAssignmentExpression> ancestor = findExpressionStatementAncestor(lambdaExpression);
            // The nearest assignment ancestor may be any number of levels up, and the
            // member-access scan covers the whole assignment, lambda body included: both "obj.cb =
            // [](){};" and "x = [](){ return a.b; };" are deleted.
            if (ancestor.isPresent() && findPunctuatorInExpressionStatement(ancestor.get())) {
                ancestor.get().delete();
            }
        }
    }

    // 这方法处理 TestBody 中的宏调用，删除非 mock 类相关的 EXPECT_CALL 和 ON_CALL。
    // 之后，删除包含 EXPECT_CALL 或 ON_CALL 且找不到类型定义的声明。
    private void deleteMacroDefinitionsWithoutMockClass() {
        // 收集所有函数定义和类
        Collection<OCFunctionDefinition> functions = PsiTreeUtil.findChildrenOfType(llmTestFile,
                OCFunctionDefinition.class);
        Collection<OCStruct> classes = PsiTreeUtil.findChildrenOfType(llmTestFile, OCStruct.class);

        // 处理 EXPECT_CALL 和 ON_CALL
        for (OCFunctionDefinition function : functions) {
            // Only functions named exactly TestBody have their macros checked.
            if (!TEST_BODY.equals(function.getName())) {
                continue;
            }
            Collection<OCMacroCall> macroCalls = PsiTreeUtil.findChildrenOfType(function, OCMacroCall.class);
            for (OCMacroCall macroCall : macroCalls) {
                if (isMockMacroCall(macroCall)) {
                    handleMacroCall(macroCall, classes);
                }
            }
        }

        // 删除包含 EXPECT_CALL 或 ON_CALL 且类型无定义的声明
        List<OCDeclaration> declarations = PsiTreeUtil.findChildrenOfType(llmTestFile, OCDeclaration.class)
                .stream()
                .filter(ocDeclaration -> ocDeclaration.getText().contains(EXPECT_CALL)
                        || ocDeclaration.getText().contains(ON_CALL))
                .collect(Collectors.toList());
        for (OCDeclaration declaration : declarations) {
            // Only the first declarator child of each declaration is checked; declarations without
            // one are kept.
            OCDeclarator firstArgumentDeclarator = PsiTreeUtil.getChildOfType(declaration,
                    OCDeclarator.class);
            if (firstArgumentDeclarator != null) {
                handleDeclarator(firstArgumentDeclarator, declaration);
            }
        }
    }

    private void handleDeclarator(OCDeclarator firstArgumentDeclarator, OCDeclaration declaration) {
        // The terminal type is passed to FunctionInfoRetriever.getParameterDefinition, and an
        // empty result deletes the declaration together with its following siblings through
        // deleteElement.
        OCType paramType = firstArgumentDeclarator.getType().getTerminalType();
        Optional<OCSymbol> struct = FunctionInfoRetriever.getParameterDefinition(firstArgumentDeclarator, paramType);
        if (struct.isEmpty()) {
            deleteElement(declaration);
        }
    }

    // 判断是否为 EXPECT_CALL 或 ON_CALL 宏调用
    private boolean isMockMacroCall(OCMacroCall macroCall) {
        // The macro name is the text of the first child, compared exactly, so other mock macros
        // never reach handleMacroCall.
        String symbol = macroCall.getFirstChild().getText();
        return EXPECT_CALL.equals(symbol) || ON_CALL.equals(symbol);
    }

    private void handleMacroCall(OCMacroCall macroCall, Collection<OCStruct> classes) {
        // Precondition: the first argument must contain at least one reference element, otherwise
        // get(0) throws IndexOutOfBoundsException.
        OCMacroCallArgument firstArgument = macroCall.getArguments().get(0);
        Collection<OCReferenceElement> referenceElements = PsiTreeUtil.findChildrenOfType(firstArgument,
                OCReferenceElement.class);
        // For EXPECT_CALL(mock, Foo()), "mock" is resolved to its declaration; when it does not
        // resolve, the macro is kept.
        PsiElement element = new ArrayList<>(referenceElements).get(0).resolve();
        if (element != null) {
            Optional<OCStruct> struct = getElementResolve(element);
            // The call is deleted when the object's type is not a struct, or is a struct not among
            // the classes still in this file.
            if (struct.isEmpty() || !classes.contains(struct.get())) {
                deleteElement(macroCall);
            }
        }
    }

    private Optional<OCStruct> getElementResolve(PsiElement element) {
        // Expects the resolved element's parent to begin with its type, as in "MockFoo mock;",
        // where the type element's reference resolves to the MockFoo struct; any other shape
        // yields empty.
        PsiElement firstChild = element.getParent().getFirstChild();
        if (firstChild instanceof OCTypeElement) {
            OCTypeElement type = (OCTypeElement) firstChild;
            PsiElement typeFirstChild = type.getFirstChild();
            if (typeFirstChild instanceof OCReferenceElement) {
                PsiElement resolve = ((OCReferenceElement) typeFirstChild).resolve();
                if (resolve instanceof OCStruct) {
                    return Optional.of((OCStruct) resolve);
                }
            }
        }
        return Optional.empty();
    }

    private void deleteElement(PsiElement element) {
        // The next sibling is read before the delete, because the removed element can no longer
        // lead to its old neighbours.
        PsiElement nextSibling = element.getNextSibling();
        element.delete();

        while (nextSibling != null) {
            PsiElement tmpElement = nextSibling.getNextSibling();
            nextSibling.delete();
            // 结束条件
            if (nextSibling instanceof OCExpressionStatement || nextSibling instanceof LeafPsiElement) {
                break;
            }
            nextSibling = tmpElement;
        }
    }

    // 这方法删除宏调用中错误的 Override 关键字。首先，找到类所引用的类中的成员函数，并将其是否为虚函数存储在一个 HashMap 中。
    // 然后，检查每个宏调用中是否包含 Override 关键字，如果包含且对应的函数不是虚函数，则删除 Override 关键字。
    private void deleteNonVirtualOverrides() {
        Collection<OCStruct> classes = PsiTreeUtil.findChildrenOfType(llmTestFile, OCStruct.class);
        for (OCStruct struct : classes) {
            // Built per class, so override decisions use only the functions found for that class.
            HashMap<String, Boolean> virtualFunctionsMap = findVirtualFunctions(struct);

            // 处理并删除宏调用中的错误override
            Collection<OCMacroCall> macroCalls = PsiTreeUtil.findChildrenOfType(struct, OCMacroCall.class);
            for (OCMacroCall macroCall : macroCalls) {
                processMacroCallOverrides(macroCall, virtualFunctionsMap);
            }
        }
    }

    private HashMap<String, Boolean> findVirtualFunctions(OCStruct struct) {
        HashMap<String, Boolean> isVirtualFunction = new HashMap<>();
        Collection<OCReferenceElement> structReferences = PsiTreeUtil.findChildrenOfType(struct,
                OCReferenceElement.class);
        // Only the first reference in the class that resolves to a struct is used, because of the
        // break below; for "class MockFoo : public Foo" this can be Foo.
        for (OCReferenceElement reference : structReferences) {
            PsiElement resolvedElement = reference.resolve();
            if (!(resolvedElement instanceof OCStruct)) {
                continue;
            }

            OCStruct ocStruct = (OCStruct) resolvedElement;

            // 查找所有成员函数定义
            Collection<OCFunctionDefinition> memberFunctions = PsiTreeUtil.findChildrenOfType(ocStruct,
                    OCFunctionDefinition.class);
            for (OCFunctionDefinition function : memberFunctions) {
                // 符号文本包含 virtual 即视为虚函数
                String symbol = String.valueOf(function.getSymbol());
                // Keyed by name, so overloads share one entry and the last one seen wins;
                // functions only declared, not defined, in that struct do not appear at all.
                isVirtualFunction.put(function.getName(), symbol.contains("virtual"));
            }
            break;
        }
        return isVirtualFunction;
    }

    private void processMacroCallOverrides(OCMacroCall macroCall, HashMap<String, Boolean> virtualFunctionsMap) {
        if (macroCall.getText().isEmpty()) {
            return;
        }
        Collection<OCReferenceElement> referenceElements = PsiTreeUtil.findChildrenOfType(macroCall,
                OCReferenceElement.class);
        for (OCReferenceElement referenceElement : referenceElements) {
            OCMacroCallArgument macroCallArgument = PsiTreeUtil.getParentOfType(referenceElement,
                    OCMacroCallArgument.class);
            if (macroCallArgument == null) {
                continue;
            }
            String functionName = referenceElement.getText();
            String overrideKeyword = "(override)";
            // Boolean.FALSE.equals skips names missing from the map, so override is removed only
            // for functions known to be non-virtual. The test is for the literal "(override)", so
            // "(const, override)" is not touched.
            if (Boolean.FALSE.equals(virtualFunctionsMap.get(functionName))
                    && macroCall.getText().contains(overrideKeyword)) {
                // After the first removal the macro text no longer contains "(override)", so later
                // references in the same loop do nothing.
                deleteOverrideFromMacroCall(macroCall, overrideKeyword);
            }
        }
    }

    private void deleteOverrideFromMacroCall(OCMacroCall macroCall, String overrideKeyword) {
        Collection<OCMacroCallArgument> arguments = PsiTreeUtil.findChildrenOfType(macroCall, OCMacroCallArgument.class);
        for (OCMacroCallArgument argument : arguments) {
            // Only an argument whose whole text is "(override)" is removed, together with the
            // comma before it: "MOCK_METHOD(int, Get, (), (override))" loses ", (override)" but
            // keeps the whitespace that was between them.
            if (overrideKeyword.equals(argument.getText())) {
                PsiElement prevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(argument);
                if (prevSibling != null && ",".equals(prevSibling.getText())) {
                    prevSibling.delete();
                }
                argument.delete();
            }
        }
    }

    // 这方法检查一个结构体 OCStruct 是否在 TestBody 函数内部。通过向上遍历父元素，如果发现有元素是名为 TestBody 的函数 OCFunctionDefinition，
    // 则返回 true，表示该结构体在函数内部。
    private boolean isStructInsideFunction(OCStruct struct) {
        // Every ancestor is checked, so a class nested at any depth under a TestBody function
        // counts.
        PsiElement parent = struct.getParent();
        while (parent != null) {
            if (parent instanceof OCFunctionDefinition) {
                OCFunctionDefinition function = (OCFunctionDefinition) parent;
                if (Objects.equals(function.getName(), TEST_BODY)) {
                    return true;
                }
            }
            parent = parent.getParent();
        }
        return false;
    }

    // 这方法查找一个 Lambda 表达式的父级赋值表达式。它向上遍历 Lambda 表达式的父级元素，直到找到赋值表达式（OCAssignmentExpression）。
    // 如果找到，就返回该赋值表达式，否则返回空。
    private Optional<OCAssignmentExpression> findExpressionStatementAncestor(OCLambdaExpression lambdaExpression) {
        PsiElement parent = lambdaExpression.getParent();
        while (parent != null) {
            if (parent instanceof OCAssignmentExpression) {
                return Optional.of((OCAssignmentExpression) parent);
            }
            parent = parent.getParent();
        }
        return Optional.empty();
    }

    // 这方法检查赋值表达式中是否包含成员访问符 -> 或 .（即成员访问运算符）。如果找到，返回 true，否则返回 false。
    private boolean findPunctuatorInExpressionStatement(OCAssignmentExpression assignmentStatement) {
        // The always-true filter gathers every descendant, including the assignment itself. The
        // text must equal "->" or "." exactly, so a literal such as 1.5 does not match.
        PsiElement[] descendants = PsiTreeUtil.collectElements(assignmentStatement, element -> true);
        for (PsiElement descendant : descendants) {
            if ("->".equals(descendant.getText()) || ".".equals(descendant.getText())) {
                return true;
            }
        }
        return false;
    }
}
