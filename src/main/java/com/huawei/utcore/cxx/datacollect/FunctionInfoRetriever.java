/*
 * Collects the context about one C/C++ function definition that a unit-test generator needs,
 * reading IntelliJ's C/C++ PSI tree and writing the results into a HarmonyCppContextInfo.
 * retrieveFunctionInfo is the entry point and runs the steps in a fixed order: function text with
 * macros expanded, name and signature, parameter type definitions, return type definition, mocking
 * data for called functions, namespace-level variables and macro calls. The static project field
 * is set at the start of that call, and the signature and definition lookups below read it. Called
 * functions are sorted for gmock (virtual) or cpp-stub (non-virtual, non-static) stubbing, or
 * marked static.
 */
package com.huawei.utcore.cxx.datacollect;

import com.huawei.utcore.common.bean.OcMockFrameEnum;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.codeStyle.CodeStyleManagerImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCCaseStatement;
import com.jetbrains.cidr.lang.psi.OCCatchSection;
import com.jetbrains.cidr.lang.psi.OCCondition;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCEnum;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCForStatement;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIfStatement;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCParameterList;
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCTemplateArgumentList;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.psi.OCWhileStatement;
import com.jetbrains.cidr.lang.psi.impl.OCCppNamespaceQualifierImpl;
import com.jetbrains.cidr.lang.psi.impl.OCDeclaratorImpl;
import com.jetbrains.cidr.lang.psi.impl.OCEnumImpl;
import com.jetbrains.cidr.lang.psi.impl.OCExpressionWithReferenceBase;
import com.jetbrains.cidr.lang.psi.impl.OCFunctionDeclarationImpl;
import com.jetbrains.cidr.lang.psi.impl.OCFunctionDefinitionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCLazyBlockStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCParameterDeclarationImpl;
import com.jetbrains.cidr.lang.psi.impl.OCQualifiedExpressionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCStructImpl;
import com.jetbrains.cidr.lang.psi.impl.OCTypeElementImpl;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.types.OCReferenceTypeSimple;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.util.OCElementsRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionInfoRetriever {
    /**
     * Shared across all calls. It is set from the analysed function at the start of
     * retrieveFunctionInfo, and getFunctionSignature, getParameterInfo, dealWithClassParamType and
     * getStructMembersList read it, so those methods depend on that call having run first.
     */
    private static Project project;
    private static final String VIRTUAL_STR = "virtual ";
    private static final String STATIC_STR = "static ";

    /**
     * Fills contextInfo for one function. The order matters: project must be set before any helper
     * that reads it. Code and test code both get the macro-expanded text, with any template
     * declarations appended. The test method name copies the source name, and the name
     * identifier's text is preferred over getName when it exists. isHarmony only affects how
     * template-argument class parameters are collected.
     */
    public static void retrieveFunctionInfo(OCFunctionDefinition function, HarmonyCppContextInfo contextInfo, boolean isHarmony) {
        project = function.getProject();
        String functionText = macroExpansion(function);
        functionText = dealWithTemplateArgument(function, functionText);
        contextInfo.setCode(functionText);
        contextInfo.setTestCode(functionText);
        PsiElement nameIdentifier = function.getNameIdentifier();
        contextInfo.setSourceMethodName(nameIdentifier == null ? function.getName() : nameIdentifier.getText());
        contextInfo.setTestMethodName(contextInfo.getSourceMethodName());
        // The header range covers the signature without the body. Its lines are trimmed and joined
        // with no separator, so a header split over two lines becomes a single line.
        OCElementsRange headerRange = function.getHeaderRange();
        String headerRangeText = null;
        if (headerRange != null) {
            headerRangeText = headerRange.getText();
        }
        if (headerRangeText != null) {
            headerRangeText =
                headerRangeText.lines().map(String::trim).collect(Collectors.joining());
        }
        // Only the left part of the pair, the lower-case visibility, is used here. When the
        // function has no matching declaration in a class it is empty and the signature gets no
        // prefix. Otherwise the result looks like "public : int Foo::bar(int a)". If there is no
        // header range, the signature is "" in both cases.
        Pair<String, String> declareWithVisibility = retrieveFuncDeclareInClass(function);
        String sourceMethodVisibility = declareWithVisibility.getLeft();
        if (StringUtils.isEmpty(sourceMethodVisibility)) {
            contextInfo.setSourceMethodSignatureWithComment(headerRange == null ? "" : headerRangeText);
        } else {
            contextInfo.setSourceMethodSignatureWithComment(
                headerRange == null ? "" : sourceMethodVisibility + " : " + headerRangeText);
        }
        contextInfo.setSourceMethodSignature(contextInfo.getSourceMethodSignatureWithComment());
        // Keys are the definition texts of parameter types and values are the file names they come
        // from. processParamDefinitions turns each pair into a file-name comment followed by the
        // definition.
        Map<String, String> pathFuncMap = retrieveParametersInfo(function, contextInfo, isHarmony);
        contextInfo.setParametersDefinitions(processParamDefinitions(pathFuncMap));
        String returnDef = retrieveFunctionReturnType(function, contextInfo);
        contextInfo.setMethodReturnType(returnDef);
        retrieveGmockInfo(function, contextInfo);
        List<String> globalVariables = retrieveVariableInfo(function);
        contextInfo.setFields(globalVariables);
        // Only the macro texts are kept. The map's key, the macro name, was used only to drop
        // repeated calls of the same macro.
        Map<String, String> macroNameDefinitions = retrieveMacroCalls(function);
        contextInfo.setMacroDefinitions(new ArrayList<>(macroNameDefinitions.values()));
    }

    /**
     * 处理模板参数
     *
     * @param function     待ut函数
     * @param functionText 待ut函数文本
     * @return 处理后的函数文本
     */
    @Nullable
    private static String dealWithTemplateArgument(OCFunctionDefinition function, String functionText) {
        // Acts only when the function contains a template argument list and its text is not blank.
        // In that case, every declaration in the same file that has the function's name but is not
        // a definition is appended on its own line. If "template" occurs in a declaration after
        // its first character, the declaration is cut so that it starts at "template".
        Collection<OCTemplateArgumentList> ocTemplateArgumentLists = PsiTreeUtil.findChildrenOfType(function, OCTemplateArgumentList.class);
        String newFunctionText = functionText;
        if (StringUtils.isNotBlank(functionText) && !ocTemplateArgumentLists.isEmpty()) {
            // Definitions are filtered out so that the function's own body is not appended a
            // second time. Declarators without a name match are dropped before their text is
            // taken.
            List<String> templates = PsiTreeUtil.findChildrenOfType(function.getContainingFile(), OCFunctionDeclaration.class)
                .stream().filter(ocFunctionDeclaration -> !(ocFunctionDeclaration instanceof OCFunctionDefinition))
                .map(OCFunctionDeclaration::getDeclarator).filter(Objects::nonNull)
                .filter(declarator -> declarator.getName().equals(function.getName())).map(PsiElement::getText)
                .map(template -> template.indexOf("template") > 0 ? template.substring(template.indexOf("template")) : template).collect(Collectors.toList());
            newFunctionText = functionText + System.lineSeparator() + String.join(System.lineSeparator(), templates);
        }
        return newFunctionText;
    }

    /**
     * Works on text, not on the tree. For each if, for, while, case or catch inside the function
     * whose condition comes right after a macro call, the call's replacement text is parsed as a
     * statement and reformatted. That result then replaces the macro call's text in the function
     * text. String.replace changes every occurrence of the call text, not only the one found.
     */
    public static String macroExpansion(OCFunctionDefinition function) {
        List<PsiElement> branches = new ArrayList<>(
            PsiTreeUtil.findChildrenOfAnyType(function, OCIfStatement.class, OCForStatement.class, OCCaseStatement.class,
                OCWhileStatement.class, OCCatchSection.class));
        String functionText = function.getText();
        for (PsiElement ocStatement : branches) {
            OCCondition ocCondition = PsiTreeUtil.getChildOfType(ocStatement, OCCondition.class);
            if (ocCondition == null) {
                continue;
            }
            // The macro call is looked for as the element before the condition's parent, or before
            // a sibling of that parent. Branches with no condition or no macro there are left
            // unchanged.
            if (!(OCElementUtil.getPrevSiblingOrParentSibling(ocCondition.getParent()) instanceof OCMacroCall)) {
                continue;
            }
            OCMacroCall ocMacroCall =
                (OCMacroCall) OCElementUtil.getPrevSiblingOrParentSibling(ocCondition.getParent());
            PsiElement psiElement = OCElementFactory.statementFromText(ocMacroCall.getReplacementText(), ocMacroCall);
            String macroCallText = CodeStyleManagerImpl.getInstance(function.getProject()).reformat(psiElement).getText();
            functionText = functionText.replace(ocMacroCall.getText(), macroCallText);
        }
        return functionText;
    }

    public static String addLineNum(String functionText) {
        String[] lines = functionText.lines().toArray(String[]::new);
        StringBuilder sb = new StringBuilder();
        int lineNum = 10;
        String lineSeparator = "\n";
        for (String line : lines) {
            sb.append("line ").append(lineNum++).append(":").append(line).append(lineSeparator);
        }
        return sb.toString();
    }

    /**
     * Visits every call and qualified expression in the function and resolves each one to a
     * function declarator in the project sources. Each resolved function goes into one of three
     * groups. If its declaration text contains "virtual ", it goes to gmock. Otherwise, if it is
     * static outside a header, it goes to static. Anything else goes to cpp-stub.
     * calleeMethodClass groups callees by a "frame##file##Class" key. The lists are deduplicated
     * afterwards, because a call and the qualified expression around it can resolve to the same
     * function.
     */
    private static void retrieveGmockInfo(OCFunctionDefinition function, HarmonyCppContextInfo contextInfo) {
        Map<String, List<String>> calleeMethodClass = new HashMap<>();
        List<OCExpression> functionCalls = new ArrayList<>(
            PsiTreeUtil.findChildrenOfAnyType(function, OCCallExpression.class, OCQualifiedExpression.class));
        List<String> calleeGmock = new ArrayList<>();
        List<String> calleeStatic = new ArrayList<>();
        List<String> calleeCppStub = new ArrayList<>();
        Map<String, String> gmockInfo = new HashMap<>();
        Map<String, String> cppStubInfo = new HashMap<>();
        for (OCExpression call : functionCalls) {
            Optional<OCDeclaratorImpl> calledFunctionOption = getCalledFunction(call);
            // Skips calls that do not resolve, resolve outside the project sources, or resolve to
            // a symbol that is not a function, such as a variable.
            if (!calledFunctionOption.isEmpty() && !isNotFunction(calledFunctionOption.get())) {
                OCDeclaratorImpl calledFunction = calledFunctionOption.get();
                String functionText = getFunctionText(calledFunction);
                // The text searched is the whole declaration around the declarator, so a "virtual"
                // keyword before the return type is found.
                int index = functionText.indexOf(VIRTUAL_STR);
                String functionSignature = getFunctionSignature(calledFunction);
                if (index >= 0) {
                    boolean isPureVirtual = isPureVirtual(functionText, index, calleeGmock, functionSignature);
                    setVirtualClass(contextInfo, calledFunction, isPureVirtual);
                    String calleeMethodClassKey = getMethodClassKey(OcMockFrameEnum.GMOCK.getValue(), calledFunction);
                    if (!StringUtils.isEmpty(calleeMethodClassKey)) {
                        // A gmock class is added only once. Its value is the list of all virtual
                        // methods of that class, not only the ones that are called, because a
                        // gmock mock has to cover the class's interface.
                        if (!calleeMethodClass.containsKey(calleeMethodClassKey)) {
                            calleeMethodClass.put(calleeMethodClassKey, getVirtualList(calledFunction));
                            setGmockInfo(calledFunction, gmockInfo, calleeMethodClassKey);
                        }
                    }
                } else {
                    if (isStaticFunction(calledFunction)) {
                        calleeStatic.add(functionSignature);
                    } else {
                        calleeCppStub.add(functionSignature);
                        String calleeMethodClassKey = getMethodClassKey(OcMockFrameEnum.CPP_STUB.getValue(),
                            calledFunction);
                        if (!StringUtils.isEmpty(calleeMethodClassKey)) {
                            // Calls that are not virtual are added to the list of their class one
                            // at a time, and a list is created on the first call. Classes whose
                            // key is empty are still recorded in calleeCppStub but get no class
                            // entry and no prompt line.
                            List<String> cppStubList = calleeMethodClass.get(calleeMethodClassKey);
                            if (CollectionUtils.isNotEmpty(cppStubList)) {
                                cppStubList.add(functionSignature);
                            } else {
                                calleeMethodClass.put(calleeMethodClassKey,
                                    new ArrayList<>(Collections.singletonList(functionSignature)));
                            }
                            setCppStubInfo(functionSignature, calledFunction, calleeMethodClassKey, cppStubInfo);
                        }
                    }
                }
            }
        }
        handlingCalleeMethodClass(calleeMethodClass);
        contextInfo.setCalleeMethodClassDef(calleeMethodClass);
        handlingCalleeMethod(contextInfo, calleeGmock, calleeCppStub, calleeStatic);
        setMockTemplateStr(gmockInfo, cppStubInfo, contextInfo);
    }

    /**
     * A declaration that ends with "0;", as in "virtual void f() = 0;", counts as pure virtual.
     * Its source text from "virtual " onward is kept with line breaks removed. Other virtual
     * functions are recorded as "virtual " plus the symbol's signature instead.
     */
    private static boolean isPureVirtual(String functionText, int index, List<String> calleeGmock, String functionSignature) {
        boolean isPureVirtual = functionText.endsWith("0;");
        if (isPureVirtual) {
            setCalleeGmock(functionText, index, calleeGmock);
        } else {
            calleeGmock.add(VIRTUAL_STR + functionSignature);
        }
        return isPureVirtual;
    }

    public static boolean isNotFunction(OCDeclaratorImpl calledFunction) {
        return Optional.ofNullable(calledFunction).map(OCDeclaratorImpl::getSymbol).map(OCSymbol::getKind)
            .filter(OCSymbolKind::isFunction).isEmpty();
    }

    /**
     * Adds the interface text that ClassInfoRetriever builds for the callee's enclosing class, at
     * most once per text. For a pure virtual callee, the class is looked up from the declarator.
     * Otherwise it is looked up from the declarator's context.
     */
    private static void setVirtualClass(HarmonyCppContextInfo contextInfo, PsiElement calledFunction, boolean isPureVirtual) {
        OCStruct ocStruct =
            PsiTreeUtil.getParentOfType(isPureVirtual ? calledFunction : calledFunction.getContext(), OCStruct.class);
        if (ocStruct == null) {
            return;
        }
        String className = getClassName(ocStruct);
        final String virtualClass = ClassInfoRetriever.getVirtualClass(ocStruct, className, false);
        List<String> interfaceDefinitions = contextInfo.getInterfaceDefinitions();
        if (StringUtils.isNotBlank(virtualClass) && !interfaceDefinitions.contains(virtualClass)) {
            interfaceDefinitions.add(virtualClass);
        }
    }

    /**
     * index is where "virtual " starts, so any text before it, such as an access specifier, is
     * dropped.
     */
    private static void setCalleeGmock(String functionText, int index, List<String> calleeGmock) {
        String functionSignature = functionText.substring(index);
        functionSignature = removeWhitespace(functionSignature);
        calleeGmock.add(functionSignature);
    }

    /**
     * Maps the signature to "functionName##ClassName". The class name is the third "##" part of a
     * key built by getMethodClassKey, which always has three parts when it is not empty.
     */
    private static void setCppStubInfo(String signature, PsiElement calledFunction, String calleeMethodClassKey,
        Map<String, String> cppStubInfo) {
        if (calledFunction instanceof OCDeclaratorImpl) {
            cppStubInfo.put(signature, String.join("##", ((OCDeclaratorImpl) calledFunction).getName(),
                calleeMethodClassKey.split("##")[2]));
        }
    }

    /**
     * Maps the function name to its class name. Functions with the same name in different classes
     * overwrite each other here, and the last one wins.
     */
    private static void setGmockInfo(PsiElement calledFunction, Map<String, String> gmockInfo,
        String calleeMethodClassKey) {
        if (calledFunction instanceof OCDeclaratorImpl) {
            String functionName = ((OCDeclaratorImpl) calledFunction).getName();
            gmockInfo.put(functionName, calleeMethodClassKey.split("##")[2]);
        }
    }

    /**
     * Builds one prompt line per gmock or cpp-stub entry from fixed Chinese templates. The gmock
     * template asks for gmock stubbing and takes the class name, then the function name twice. The
     * cpp-stub template says that the called function is not virtual, asks for cpp-stub stubbing,
     * and takes the function name, class name and signature. Lines come out in HashMap iteration
     * order, which is not the call order.
     */
    private static void setMockTemplateStr(Map<String, String> gmockInfo, Map<String, String> cppStubInfo,
        HarmonyCppContextInfo contextInfo) {
        String gmockTemplate =
            "请注意，需要遵循`助理示例`的测试格式，使用gmock对'%s'类的'%s'函数进行打桩，需要mock'%s'方法。";
        String cppStubTemplate =
            "请注意，被测函数调用的'%s'函数不是虚函数，需要遵循`助理示例`的测试格式，需要使用cpp-stub对'%s'类的'%s'函数进行打桩。";
        StringBuilder gmockTemplateStr = new StringBuilder();
        StringBuilder cppStubTemplateStr = new StringBuilder();
        for (Map.Entry<String, String> entry : gmockInfo.entrySet()) {
            gmockTemplateStr.append(String.format(gmockTemplate, entry.getValue(), entry.getKey(), entry.getKey()))
                .append(System.lineSeparator());
        }
        for (Map.Entry<String, String> entry : cppStubInfo.entrySet()) {
            String value = entry.getValue();
            // The third argument is the signature from its first space onward, keeping that
            // leading space, e.g. "int Foo::bar(int)" yields " Foo::bar(int)". A signature with no
            // space is used whole.
            cppStubTemplateStr.append(String.format(cppStubTemplate, value.split("##")[0], value.split("##")[1],
                entry.getKey().substring(Math.max(0, entry.getKey().indexOf(" "))))).append(System.lineSeparator());
        }
        contextInfo.setGmockTemplateStr(gmockTemplateStr.toString());
        contextInfo.setCppStubTemplateStr(cppStubTemplateStr.toString());
    }

    /**
     * Replaces each class's method list with a copy that has no duplicates and keeps the order of
     * first occurrence.
     */
    private static void handlingCalleeMethodClass(Map<String, List<String>> calleeMethodClass) {
        for (Map.Entry<String, List<String>> stringListEntry : calleeMethodClass.entrySet()) {
            List<String> entryValue = stringListEntry.getValue();
            stringListEntry.setValue(removeDuplicates(entryValue));
        }
    }

    /**
     * The three keys "gmock", "cpp-stub" and "static_function" are always present, even when their
     * lists are empty.
     */
    private static void handlingCalleeMethod(HarmonyCppContextInfo contextInfo, List<String> calleeGmock,
        List<String> calleeCppStub, List<String> calleeStatic) {
        Map<String, List<String>> calleeMethod = new HashMap<>();
        calleeMethod.put("gmock", removeDuplicates(calleeGmock));
        calleeMethod.put("cpp-stub", removeDuplicates(calleeCppStub));
        calleeMethod.put("static_function", removeDuplicates(calleeStatic));
        contextInfo.setCalleeMockType(calleeMethod);
    }

    @NotNull
    private static List<String> removeDuplicates(List<String> list) {
        List<String> newList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {
            newList = list.stream().distinct().collect(Collectors.toList());
        }
        return newList;
    }

    /**
     * Counts a callee as static only if its signature contains "static " and its file name is
     * blank or does not end in ".h". A static function declared in a header therefore goes to the
     * cpp-stub group.
     */
    private static boolean isStaticFunction(PsiElement calledFunction) {
        String functionSignature = getFunctionSignature(calledFunction);
        if (functionSignature.contains(STATIC_STR)) {
            PsiFile file = calledFunction.getContainingFile();
            String fileName = file.getName();
            return !StringUtils.isNotBlank(fileName) || !fileName.endsWith(".h");
        }
        return false;
    }

    @NotNull
    private static String getMethodClassKey(String mockFrame, PsiElement calledFunction) {
        OCStruct ocStruct = PsiTreeUtil.getParentOfType(calledFunction, OCStruct.class);
        String fileName = getPsiFileName(calledFunction);
        String className = getClassName(ocStruct);
        if (fileName.endsWith(".cpp")) {
            PsiElement firstChild = calledFunction.getFirstChild();
            if (firstChild instanceof OCCppNamespaceQualifierImpl) {
                className = ((OCCppNamespaceQualifierImpl) firstChild).getName();
            }
        }
        if (StringUtils.isEmpty(className)) {
            return "";
        }
        return String.join("##", mockFrame, fileName, className);
    }

    private static String getPsiFileName(PsiElement calledFunction) {
        PsiFile psiFile = calledFunction.getContainingFile();
        return psiFile.getName();
    }

    @NotNull
    public static Optional<OCDeclaratorImpl> getCalledFunction(OCExpression call) {
        if (call.getReference() == null) {
            return Optional.empty();
        }
        PsiElement calledFunction = call.getReference().resolve();
        if (calledFunction == null) {
            OCReferenceElement referenceElement = PsiTreeUtil.findChildOfType(call, OCReferenceElement.class);
            if (referenceElement == null) {
                return Optional.empty();
            }
            PsiReference reference = referenceElement.getReference();
            if (reference == null) {
                return Optional.empty();
            }
            calledFunction = referenceElement.getReference().resolve();
        }
        if (!(calledFunction instanceof OCDeclaratorImpl)) {
            return Optional.empty();
        }
        if (!isInProjectSources(calledFunction)) {
            return Optional.empty();
        }
        return Optional.of((OCDeclaratorImpl) calledFunction);
    }

    /**
     * Returns false when the element is not a declarator, has no symbol, or the symbol's file
     * cannot be found. Only a found file's own answer can make it true.
     */
    private static boolean isInProjectSources(PsiElement calledFunction) {
        if (calledFunction instanceof OCDeclaratorImpl) {
            OCSymbol symbol = ((OCDeclaratorImpl) calledFunction).getSymbol();
            if (symbol != null) {
                OCFile containingOCFile = symbol.getContainingOCFile(calledFunction.getProject());
                if (containingOCFile != null) {
                    return containingOCFile.isInProjectSources();
                }
            }
        }
        return false;
    }

    /**
     * Returns "" for anything that is not a declarator with a symbol. It reads the static project,
     * so it needs retrieveFunctionInfo to have set it.
     */
    private static String getFunctionSignature(PsiElement calledFunction) {
        String signature = "";
        if (calledFunction instanceof OCDeclaratorImpl) {
            OCSymbol symbol = ((OCDeclaratorImpl) calledFunction).getSymbol();
            if (symbol != null) {
                signature = symbol.getSignature(project);
            }
        }
        return signature;
    }

    /**
     * A declarator's context is normally the whole declaration, including return type and
     * specifiers. The declarator itself is used only when there is no context.
     */
    private static String getFunctionText(PsiElement calledFunction) {
        PsiElement context = calledFunction.getContext();
        return Objects.requireNonNullElse(context, calledFunction).getText();
    }

    @NotNull
    private static String removeWhitespace(String functionSignature) {
        StringBuilder textBuilder = new StringBuilder();
        functionSignature.lines().forEach(line -> textBuilder.append(line.trim()));
        return textBuilder.toString();
    }

    @NotNull
    private static List<String> getVirtualList(PsiElement calledFunction) {
        OCStruct ocStruct = PsiTreeUtil.getParentOfType(calledFunction, OCStruct.class);
        return PsiTreeUtil.findChildrenOfType(ocStruct, OCFunctionDeclaration.class).stream()
            .filter(ocFunctionDeclaration -> !ocFunctionDeclaration.getText().contains("~"))
            .filter(ocFunctionDeclaration -> {
                OCStruct parent = PsiTreeUtil.getParentOfType(ocFunctionDeclaration, OCStruct.class);
                return ocStruct != null && parent != null && Objects.equals(parent.getName(), ocStruct.getName());
            }).map(ocFunctionDeclaration -> {
                OCElementsRange headerRange = ocFunctionDeclaration.getHeaderRange();
                String headerRangeText = "";
                if (headerRange != null) {
                    headerRangeText = headerRange.getText();
                    headerRangeText =
                        headerRangeText.lines().map(String::trim).collect(Collectors.joining());
                }
                return headerRangeText;
            }).filter(functionText -> functionText.contains(VIRTUAL_STR))
            .map(string -> string.substring(string.indexOf(VIRTUAL_STR))).map(FunctionInfoRetriever::removeWhitespace)
            .distinct().collect(Collectors.toList());
    }

    /**
     * Walks outward through the enclosing structs and joins their names from outermost to
     * innermost. For example, Inner declared inside Outer gives "Outer::Inner". A null struct
     * gives "".
     */
    private static String getClassName(OCStruct ocStruct) {
        List<String> ocStructList = new ArrayList<>();
        for (OCStruct ocParentStruct = ocStruct; ocParentStruct != null;
            ocParentStruct = PsiTreeUtil.getParentOfType(ocParentStruct, OCStruct.class)) {
            String structName = ocParentStruct.getName();
            ocStructList.add(structName);
        }
        Collections.reverse(ocStructList);
        return String.join("::", ocStructList);
    }

    /**
     * Turns each definition-to-file pair into "// file\ndefinition". Entries with an empty
     * definition are dropped. The output order follows HashMap iteration.
     */
    private static List<String> processParamDefinitions(Map<String, String> pathFuncMap) {
        List<String> concatenateParamDefinition = new ArrayList<>();
        pathFuncMap.forEach((k, v) -> {
            if (!k.isEmpty()) {
                concatenateParamDefinition.add(String.format("// %s\n%s", v, k));
            }
        });
        return concatenateParamDefinition;
    }

    /**
     * Keeps macro calls whose first child is itself a macro call and which have a reference
     * element. They are keyed by macro name, and when the same name appears again the first text
     * is kept.
     */
    public static Map<String, String> retrieveMacroCalls(OCFunctionDefinition function) {
        return PsiTreeUtil.findChildrenOfType(function, OCMacroCall.class)
            .stream()
            .filter(directive -> directive.getFirstChild() instanceof OCMacroCall)
            .filter(ocMacroCall -> ocMacroCall.getMacroReferenceElement() != null)
            .collect(Collectors.toMap(ocMacroCall -> ocMacroCall.getMacroReferenceElement().getName(), PsiElement::getText,
                (first, second) -> first));
    }

    /**
     * Collects the text of declarations in the function's file whose direct context is a C++
     * namespace, such as namespace-scope variables. Function definitions, function declarations
     * and parameter declarations are excluded. Declarations at file scope outside any namespace
     * are not matched.
     */
    public static List<String> retrieveVariableInfo(OCFunctionDefinition function) {
        PsiFile containingFile = function.getContainingFile();
        return PsiTreeUtil.findChildrenOfType(containingFile, OCDeclaration.class)
            .stream()
            .filter(ocDeclaration -> !(ocDeclaration instanceof OCFunctionDefinitionImpl))
            .filter(ocDeclaration -> !(ocDeclaration instanceof OCParameterDeclarationImpl))
            .filter(ocDeclaration -> !(ocDeclaration instanceof OCFunctionDeclarationImpl))
            .filter(ocDeclaration -> ocDeclaration.getContext() instanceof OCCppNamespace).map(PsiElement::getText)
            .collect(Collectors.toList());
    }

    /**
     * Merges the definitions found for each parameter. When two parameters produce the same
     * definition text, the later file name replaces the earlier one. Returns an empty map when the
     * function has no parameter list.
     */
    public static Map<String, String> retrieveParametersInfo(OCFunctionDefinition function,
        HarmonyCppContextInfo contextInfo, boolean isHarmony) {
        Map<String, String> parameters = new HashMap<>();
        OCParameterList ocParameterList = function.getParameterList();
        if (ocParameterList == null) {
            return parameters;
        }
        List<OCDeclarator> parameterDefinitions = function.getParameterList().getParameters();
        for (OCDeclarator declarator : parameterDefinitions) {
            Map<String, String> parameterInfo = getParameterInfo(declarator, function, contextInfo, isHarmony);
            parameters.putAll(parameterInfo);
        }
        return parameters;
    }

    /**
     * The terminal type is used, so a parameter such as const Foo& resolves through to Foo.
     * Template arguments in the declaration are handled first. After that, filterParameterDef has
     * three kinds of result: non-blank text is stored, "" means nothing is stored, and null sends
     * the type to class handling.
     */
    private static Map<String, String> getParameterInfo(OCDeclarator declarator, OCFunctionDefinition function,
        HarmonyCppContextInfo contextInfo, boolean isHarmony) {
        Map<String, String> parameters = new HashMap<>();
        OCType paramType = declarator.getType().getTerminalType();
        PsiElement declaratorContext = declarator.getContext();
        if (declaratorContext != null) {
            OCTemplateArgumentList templateArgumentList =
                PsiTreeUtil.findChildOfType(declaratorContext, OCTemplateArgumentList.class);
            if (templateArgumentList != null) {
                dealWithTemplateParameter(function, templateArgumentList, parameters, contextInfo, isHarmony);
            }
        }
        Optional<OCSymbol> parameterDefinition = getParameterDefinition(declarator, paramType);
        if (parameterDefinition.isPresent()) {
            VirtualFile containingFile = parameterDefinition.get().getContainingFile();
            if (containingFile == null) {
                return parameters;
            }
            String path = containingFile.getName();
            PsiElement element = parameterDefinition.get().locateDefinition(project);
            if (element != null) {
                String parameterDef = filterParameterDef(function, element);
                if (StringUtils.isNotBlank(parameterDef)) {
                    parameters.put(ClassInfoRetriever.removeEmptyLines(parameterDef), path);
                } else if (parameterDef == null) {
                    dealWithClassParamType(declarator, paramType, parameters, contextInfo);
                }
            }
        }
        return parameters;
    }

    /**
     * Used when the parameter's definition is a class or an unrecognised kind. Stores the class
     * text that ClassInfoRetriever reduces to its constructors. It also records the class's
     * virtual interface, if there is one.
     */
    private static void dealWithClassParamType(OCDeclarator declarator, OCType paramType,
        Map<String, String> parameters, HarmonyCppContextInfo contextInfo) {
        getStructDefinition(declarator, paramType).ifPresent(paramStructSymbol -> {
            VirtualFile containingFile = paramStructSymbol.getContainingFile();
            if (containingFile == null) {
                return;
            }
            String path = containingFile.getName();
            PsiElement element = paramStructSymbol.locateDefinition(project);
            if (element instanceof OCStruct) {
                OCStruct ocStruct = (OCStruct) element;
                String retainConstructorsDef = ClassInfoRetriever.filterClassDefinitionForConstructors(ocStruct);
                refreshVirtualInfo(contextInfo, ocStruct);
                parameters.put(retainConstructorsDef, path);
            }
        });
    }

    /**
     * Removes from membersList every member that the function uses through a qualified expression
     * such as obj.field or ptr->field. The list passed in is changed in place and returned, so
     * whatever is left is the members the function does not use. A used member's declaration text
     * gets its previous sibling's text prepended when it starts with a space, so that it matches
     * the texts built by getStructMembers.
     */
    private static List<String> filterOCStruct(OCFunctionDefinition function, List<String> membersList) {
        if (CollectionUtils.isEmpty(membersList)) {
            return new ArrayList<>();
        }
        PsiTreeUtil.findChildrenOfType(function, OCQualifiedExpressionImpl.class).stream()
            .map(OCExpressionWithReferenceBase::getReference).filter(Objects::nonNull).map(PsiReference::resolve)
            .filter(Objects::nonNull).map(PsiElement::getContext).filter(Objects::nonNull).map(context -> {
                String ocDeclarationText = context.getText();
                if (ocDeclarationText.startsWith(" ")) {
                    String preText = context.getPrevSibling().getText();
                    ocDeclarationText = preText + ocDeclarationText;
                }
                return ocDeclarationText;
            }).forEach(membersList::remove);
        return membersList;
    }

    /**
     * Decides how much of a parameter type's definition to keep, based on the enclosing
     * declaration's text. It returns null for text starting with "class" or containing none of
     * "enum", "struct" and "typedef". It returns "" to keep nothing. Otherwise it returns the
     * definition text. The checks run in order, so "typedef enum {...} E;" is handled as an enum.
     */
    private static String filterParameterDef(OCFunctionDefinition function, PsiElement element) {
        PsiElement context = element.getContext();
        if (context == null || context.getText() == null) {
            return "";
        }
        String parameterDef = context.getText();
        boolean isEnum = false;
        if (parameterDef.startsWith("class")) {
            return null;
        }
        List<String> membersList;
        if (parameterDef.contains("enum")) {
            membersList = getEnumMembers(element);
            isEnum = true;
        } else if (parameterDef.contains("struct")) {
            membersList = getStructMembers(element);
            if (membersList == null) {
                return "";
            }
        } else if (parameterDef.contains("typedef")) {
            if (!(element instanceof OCDeclaratorImpl)) {
                return "";
            }
            String typeName = ((OCDeclaratorImpl) element).getName();
            List<String> typeNameList = getTypeNameList(function);
            if (typeNameList.contains(typeName) && isInProjectSources(element)) {
                return parameterDef;
            }
            return "";
        } else {
            return null;
        }
        // The filter leaves the unused members. If none are left, every member is used and the
        // definition is kept whole. If all are left, none is used and "" is returned. Otherwise
        // the unused members are cut from the text. For example, with members A, B and C where
        // only A is used, B and C are removed.
        if (CollectionUtils.isNotEmpty(membersList)) {
            int size = membersList.size();
            List<String> filterMemberList;
            if (isEnum) {
                filterMemberList = getUnusedEnumsSet(function, membersList);
            } else {
                filterMemberList = filterOCStruct(function, membersList);
            }
            if (CollectionUtils.isEmpty(filterMemberList)) {
                return parameterDef;
            }
            if (filterMemberList.size() == size) {
                return "";
            }
            parameterDef = removeUnusedMember(filterMemberList, parameterDef, isEnum);
            return parameterDef;
        }
        return "";
    }

    /**
     * Deletes each unused member's text from the definition. For enums, "X," is removed first and
     * then any bare "X", which takes care of the last enumerator that has no trailing comma. For
     * example, "enum E { A, B, C }" with B unused becomes "enum E { A,  C }".
     */
    private static String removeUnusedMember(List<String> filterMemberList, String parameterDef, boolean isEnum) {
        String parameterDefDealWith = parameterDef;
        for (String filterMemberStr : filterMemberList) {
            if (isEnum) {
                parameterDefDealWith = parameterDefDealWith.replace(filterMemberStr + ",", "")
                    .replace(filterMemberStr, "");
            } else {
                parameterDefDealWith = parameterDefDealWith.replace(filterMemberStr, "");
            }
        }
        return parameterDefDealWith;
    }

    @NotNull
    private static List<String> getTypeNameList(OCFunctionDefinition function) {
        return PsiTreeUtil.findChildrenOfType(
            PsiTreeUtil.getChildOfType(function, OCLazyBlockStatementImpl.class), OCReferenceExpression.class).stream()
            .map(OCReferenceExpression::resolveToSymbol).filter(Objects::nonNull)
            .map(symbol -> symbol.getType().getName()).collect(Collectors.toList());
    }

    @Nullable
    private static List<String> getStructMembers(PsiElement element) {
        List<String> membersList = new ArrayList<>();
        if (element.getText().contains("typedef")) {
            OCStruct ocStruct =
                PsiTreeUtil.findChildOfType(
                    PsiTreeUtil.getPrevSiblingOfType(element, OCTypeElementImpl.class), OCStruct.class);
            if (ocStruct == null || CollectionUtils.isEmpty(ocStruct.getMembers())) {
                return null;
            }
            membersList = ocStruct.getMembers().stream().map(member -> {
                String memberText = member.getText();
                if (memberText.startsWith(" ")) {
                    String preText = member.getPrevSibling().getText();
                    memberText = preText + memberText;
                }
                return memberText;
            }).collect(Collectors.toList());
        } else if (element instanceof OCStructImpl) {
            membersList = getStructMembersList((OCStructImpl) element);
        }
        return membersList;
    }

    /**
     * For a typedef enum, the members are the enumerator texts of the enum in the preceding type
     * element. Otherwise they are the enum symbol's member names. An empty list, which
     * filterParameterDef maps to "", is returned when nothing can be found.
     */
    private static List<String> getEnumMembers(PsiElement element) {
        List<String> membersList = new ArrayList<>();
        if (element.getText().contains("typedef")) {
            OCEnum ocEnum =
                PsiTreeUtil.findChildOfType(
                    PsiTreeUtil.getPrevSiblingOfType(element, OCTypeElementImpl.class), OCEnum.class);
            if (ocEnum == null) {
                return membersList;
            }
            membersList = ocEnum.getFields().stream().map(PsiElement::getText).collect(Collectors.toList());
        } else {
            OCStructSymbol symbol = null;
            if (element instanceof OCEnumImpl) {
                symbol = ((OCEnumImpl) element).getSymbol();
            }
            if (symbol == null || CollectionUtils.isEmpty(symbol.getMembersList())) {
                return membersList;
            }
            membersList = symbol.getMembersList().stream().map(OCSymbol::getName).collect(Collectors.toList());
        }
        return membersList;
    }

    @Nullable
    private static List<String> getStructMembersList(OCStructImpl element) {
        OCStructSymbol symbol = element.getSymbol();
        if (symbol == null) {
            return null;
        }
        List<OCSymbol> symbolMembersList = symbol.getMembersList();
        if (CollectionUtils.isEmpty(symbolMembersList)) {
            return null;
        }
        return symbolMembersList.stream().map(ocSymbol -> {
            PsiElement definition = ocSymbol.locateDefinition(project);
            if (definition == null) {
                return null;
            }
            PsiElement context = definition.getContext();
            if (context == null) {
                return null;
            }
            String text = context.getText();
            if (text.startsWith(" ")) {
                text = ocSymbol.getSignature(project) + ";";
            }
            return text;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @NotNull
    private static List<String> getUnusedEnumsSet(OCFunctionDefinition function, List<String> membersList) {
        PsiTreeUtil.findChildrenOfType(function, OCReferenceElement.class).stream().map(PsiElement::getReference)
            .filter(Objects::nonNull).map(PsiReference::resolve).filter(Objects::nonNull).map(PsiElement::getText)
            .forEach(membersList::remove);
        return membersList;
    }

    /**
     * Handles a parameter whose type has template arguments, using only the first reference in the
     * argument list. A struct argument is filtered in the same way as in filterParameterDef,
     * except that nothing is stored when none of its members is used. Other arguments are stored
     * only when isHarmony is set and the argument resolves to a struct, and then
     * ClassInfoRetriever trims them to the relevant members.
     */
    private static void dealWithTemplateParameter(OCFunctionDefinition function,
        OCTemplateArgumentList templateArgumentList, Map<String, String> parameters,
        HarmonyCppContextInfo contextInfo, boolean isHarmony) {
        OCReferenceElement referenceElement =
            PsiTreeUtil.findChildOfType(templateArgumentList, OCReferenceElement.class);
        if (referenceElement == null) {
            return;
        }
        PsiReference reference = referenceElement.getReference();
        if (reference == null) {
            return;
        }
        PsiElement resolve = reference.resolve();
        if (resolve == null) {
            return;
        }
        String parameterDef = resolve.getText();
        if (StringUtils.isNotBlank(parameterDef) && parameterDef.contains("struct")) {
            if (resolve instanceof OCStructImpl) {
                List<String> membersList = getStructMembersList((OCStructImpl) resolve);
                if (CollectionUtils.isEmpty(membersList)) {
                    return;
                }
                int size = membersList.size();
                List<String> filterMemberList = filterOCStruct(function, membersList);
                if (CollectionUtils.isEmpty(filterMemberList)) {
                    parameters.put(parameterDef, resolve.getContainingFile().getName());
                } else if (filterMemberList.size() != size) {
                    parameterDef = removeUnusedMember(filterMemberList, parameterDef, false);
                    parameters.put(parameterDef, resolve.getContainingFile().getName());
                }
            }
        } else if (isHarmony) {
            String path = resolve.getContainingFile().getName();
            if (resolve instanceof OCStruct) {
                String retainConstructorsDef = ClassInfoRetriever.retainRelevantClassMembers(resolve.getText(), resolve,
                    function, contextInfo);
                parameters.put(retainConstructorsDef, path);
            }
        }
    }

    /**
     * Looks for the declaration of the function inside its class: the first direct child function
     * declaration with the same name. For a found declaration whose symbol is set, it returns
     * (lower-case visibility, "visibility : declaration text"), for example ("private", "private :
     * void f();"). In every other case it returns ("", "").
     */
    public static Pair<String, String> retrieveFuncDeclareInClass(OCFunctionDefinition function) {
        AtomicReference<Pair<String, String>> result = new AtomicReference<>();
        BaseRetriever.findClassElementForMethod(function).flatMap(
                element -> BaseRetriever.getCorrespondedCls(element)
                    .flatMap(ocStruct -> Arrays.stream(Objects.requireNonNull(
                            PsiTreeUtil.getChildrenOfType(ocStruct, OCFunctionDeclaration.class)))
                        .filter(
                            declaration -> Objects.equals(declaration.getName(), function.getName()))
                        .findFirst()))
            .ifPresent(declaration -> {
                if (declaration.getSymbol() != null) {
                    String visibility = Objects.requireNonNull(
                            ((OCSymbolWithQualifiedName) declaration.getSymbol()).getVisibility())
                        .name()
                        .toLowerCase(Locale.ROOT);
                    result.set(Pair.of(visibility, String.format("%s : %s", visibility, declaration.getText())));
                }
            });
        return result.get() == null ? Pair.of("", "") : result.get();
    }

    /**
     * Returns the definition of the return type only when it is a struct or class from the project
     * sources. It returns "" when there is no return type element or when the return type text
     * contains a basic type word. A struct found in the tree is reduced to its constructors and
     * its interface is recorded. Otherwise the code is rebuilt from the symbol.
     */
    public static String retrieveFunctionReturnType(OCFunctionDefinition function, HarmonyCppContextInfo contextInfo) {
        OCTypeElement returnTypeElement = function.getReturnTypeElement();
        if (returnTypeElement == null) {
            return "";
        }
        String returnTypeText = returnTypeElement.getText();
        if (isBasicDataType(returnTypeText)) {
            return "";
        }
        OCType type = returnTypeElement.getType();
        Optional<OCStructSymbol> optional = getStructDefinition(returnTypeElement, type);
        if (optional.isPresent()) {
            OCStructSymbol structSymbol = optional.get();
            PsiElement element = structSymbol.locateDefinition(function.getProject());
            if (element instanceof OCStruct) {
                OCStruct ocStruct = (OCStruct) element;
                refreshVirtualInfo(contextInfo, ocStruct);
                return ClassInfoRetriever.filterClassDefinitionForConstructors(ocStruct);
            } else {
                return BaseRetriever.fromSymbolToCode(structSymbol, function.getProject());
            }
        }
        return "";
    }

    /**
     * Unlike setVirtualClass, this uses the struct's own short name rather than the nested name.
     * It also skips the update when the interface list is null.
     */
    private static void refreshVirtualInfo(HarmonyCppContextInfo contextInfo, OCStruct ocStruct) {
        String virtualClass = ClassInfoRetriever.getVirtualClass(ocStruct, ocStruct.getName(), true);
        List<String> interfaceDefinitions = contextInfo.getInterfaceDefinitions();
        if (StringUtils.isNotBlank(virtualClass) && interfaceDefinitions != null
            && !interfaceDefinitions.contains(virtualClass)) {
            interfaceDefinitions.add(virtualClass);
        }
    }

    /**
     * Only simple reference types such as Foo or ns::Foo are resolved, and the first resolved
     * symbol is returned. Built-in types and other kinds of types give an empty result.
     */
    public static Optional<OCSymbol> getParameterDefinition(PsiElement element, OCType type) {
        OCResolveContext resolveContext = OCResolveContext.forPsi(element);
        if (!(type instanceof OCReferenceTypeSimple)) {
            return Optional.empty();
        }
        OCReferenceTypeSimple referenceTypeSimple = (OCReferenceTypeSimple) type;
        List<OCSymbol> resolvedSymbols = referenceTypeSimple.getReference().resolveToSymbols(resolveContext);
        if (!resolvedSymbols.isEmpty()) {
            return Optional.ofNullable(resolvedSymbols.get(0));
        }
        return Optional.empty();
    }

    /**
     * Returns the first struct symbol among the resolved symbols whose file is in the project
     * sources. If that struct's first template argument is itself a struct from the project
     * sources, that argument is returned instead. For example, a parameter of type Holder<Foo>
     * yields Foo.
     */
    private static Optional<OCStructSymbol> getStructDefinition(PsiElement element, OCType type) {
        OCResolveContext resolveContext = OCResolveContext.forPsi(element);
        if (!(type instanceof OCReferenceTypeSimple)) {
            return Optional.empty();
        }
        OCReferenceTypeSimple typeReference = (OCReferenceTypeSimple) type;
        List<OCSymbol> resolvedSymbols = typeReference.getReference().resolveToSymbols(resolveContext);
        for (OCSymbol symbol : resolvedSymbols) {
            if (!(symbol instanceof OCStructSymbol)) {
                continue;
            }
            OCStructSymbol structSymbol = (OCStructSymbol) symbol;
            OCFile ocFile = structSymbol.getContainingOCFile(element.getProject());
            if (ocFile != null && ocFile.isInProjectSources()) {
                List<OCTypeArgument> ocTypeArguments = structSymbol.getTemplateArguments(resolveContext);
                if (!ocTypeArguments.isEmpty() && ocTypeArguments.get(0) instanceof OCStructType) {
                    List<OCStructSymbol> symbols = ((OCStructType) ocTypeArguments.get(0)).getStructs();
                    OCFile containingOCFile =
                        symbols.isEmpty() ? null : symbols.get(0).getContainingOCFile(element.getProject());
                    if (!symbols.isEmpty() && containingOCFile != null && containingOCFile.isInProjectSources()) {
                        return Optional.of(symbols.get(0));
                    }
                }
                if (!ocFile.isInProjectSources()) {
                    continue;
                }
                return Optional.of(structSymbol);
            }
        }
        return Optional.empty();
    }

    /**
     * This is a substring test, not a token match. Any type text containing one of these words
     * counts as basic, for example "unsigned long" or "const char*".
     */
    private static boolean isBasicDataType(String type) {
        return type.contains("int") || type.contains("float") || type.contains("double") || type.contains("char")
            || type.contains("bool") || type.contains("short") || type.contains("long") || type.contains("void");
    }
}
