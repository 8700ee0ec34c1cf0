/*
 * Collects context about the C++ class that owns a given function definition and stores it in a
 * HarmonyCppContextInfo, using the CLion PSI tree and symbol tables. retrieveClassInfo is the
 * entry point. It resolves the owning class, then records the class name, its constructors grouped
 * by visibility, an interface made of pure virtual members, namespace wrappers, and the fields the
 * function references. For Harmony projects the class text is also trimmed. processStructSymbol
 * walks member symbols, and removeUnuseStatements and removeUnions cut unused parts out of one
 * shared StringBuilder by whole-string replacement. The namespace helpers walk PSI parents
 * outward, so their lists run innermost-first.
 */
package com.huawei.utcore.cxx.datacollect;

import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCCppNamespaceQualifierImpl;
import com.jetbrains.cidr.lang.psi.impl.OCDeclaratorImpl;
import com.jetbrains.cidr.lang.psi.impl.OCEnumImpl;
import com.jetbrains.cidr.lang.psi.impl.OCMacroCallImpl;
import com.jetbrains.cidr.lang.psi.impl.OCMacroReferenceElementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCQualifiedExpressionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCStructImpl;
import com.jetbrains.cidr.lang.psi.impl.OCUnionImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;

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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 收集源函数信息和来源类信息的类
 */
public class ClassInfoRetriever {
    /**
     * Member-count threshold. When a struct symbol has more than 20 members (for example 21),
     * processStructSymbol checks usage by plain substring search of the function text instead of
     * resolving references.
     */
    private static final int MAX_MEMBER_NUM = 20;

    /**
     * 对源函数信息进行收集
     *
     * @param mainFunction 源函数
     * @param userConfig 配置
     * @param isHarmony 是否为鸿蒙项目
     */
    public static void retrieveClassInfo(OCFunctionDefinition mainFunction,
            HarmonyCppContextInfo userConfig,
            boolean isHarmony) {
        // 定位到函数所属的类的OCElement对象
        BaseRetriever.findClassElementForMethod(mainFunction).ifPresent(classElement -> {
            // 获取到OCElement对应的类（匹配到的引用）
            PsiReference reference = classElement.getReference();
            // Without a reference the callback ends early and nothing is written to userConfig.
            if (reference == null) {
                return;
            }
            // The resolved element only decides whether to continue. The declaration actually used
            // comes from getCorrespondedCls below.
            PsiElement psiElement = reference.resolve();
            if (psiElement == null) {
                return;
            }
            BaseRetriever.getCorrespondedCls(classElement).ifPresent(clzDeclaration -> {
                Project project = clzDeclaration.getProject();

                // 获取来源类的类名和构造函数信息，并放入配置对象
                String className = clzDeclaration.getName();
                userConfig.setSourceClassName(className);
                // This map must be stored before retainRelevantClassMembers runs, because
                // isSingleton reads and extends its "public" list.
                Map<String, List<String>> typeConstructorsMap = getConstructorsByVisibility(clzDeclaration);
                userConfig.setSourceClassTypeConstructorsMap(typeConstructorsMap);

                // 获取到main函数类对应的类的定义文本string
                String classDefinition = BaseRetriever.getTextWithoutCommon(clzDeclaration);
                // 获得头尾的namespace结构的string的pair
                Pair<String, String> namespaceTextPair = retrieveNamespaceText(clzDeclaration);
                // 获取交互信息列表进行检查和添加
                List<String> interfaceDefine = userConfig.getInterfaceDefinitions();
                // Only pure virtual members are kept here. A blank result means there are none,
                // and the contains check stops the same interface text being added twice across
                // calls.
                String interfaceDefinition = getVirtualClass(clzDeclaration, className, true);
                if (StringUtils.isNotBlank(interfaceDefinition) && !interfaceDefine.contains(interfaceDefinition)) {
                    interfaceDefine.add(interfaceDefinition);
                }

                // 在类定义前注释处写上该类所在文件的名称
                String sourceClassFileName = clzDeclaration.getContainingFile().getName();
                String classNameWithFileNameComment = "// " + sourceClassFileName;

                // 如果是harmony项目，则进一步处理来源类定义信息
                if (isHarmony) {
                    // The pieces are joined with "\n": file-name comment, namespace openings,
                    // trimmed class text, namespace closings. For non-Harmony projects the source
                    // method class is not set here.
                    classDefinition =
                            retainRelevantClassMembers(classDefinition, classElement, mainFunction, userConfig);
                    userConfig.setSourceMethodClass(String.join("\n",
                            classNameWithFileNameComment,
                            namespaceTextPair.getLeft(),
                            classDefinition,
                            namespaceTextPair.getRight()));
                }
                // 收集在源函数中使用到的类成员变量
                List<OCSymbol> variableFromMainFuncWithType =
                        retrieveClassVariableInfo(clzDeclaration, mainFunction);
                // Fields and members get the same list of code strings, built from symbols whose
                // names appear in the function.
                List<String> symbolCodesList = variableFromMainFuncWithType.stream()
                        .map(variableElement -> BaseRetriever.fromSymbolToCode(variableElement, project))
                        .collect(Collectors.toList());
                userConfig.setSourceClassFields(symbolCodesList);
                userConfig.setSourceClassMembers(symbolCodesList);
                // 寻找namespace并放置在userConfig当中
                setSourceNamespaceName(userConfig, clzDeclaration);
            });
        });
    }

    /**
     * 获取由类中虚函数组成的类定义
     *
     * @param clzDeclaration 类定义对象
     * @param clsName 类名
     * @param pureVirtualOnly 是否只保留纯虚函数（以0;结尾）
     * @return 符合条件的类
     */
    public static String getVirtualClass(OCStruct clzDeclaration, String clsName, boolean pureVirtualOnly) {
        // Selection is purely textual: a declaration qualifies if its text contains "virtual ",
        // and, when pureVirtualOnly is set, also "0;". So "virtual void f() = 0;" passes both
        // filters, while "virtual void g();" passes only the first.
        List<String> functionTexts = clzDeclaration.getMembers().stream()
                .filter(member -> member instanceof OCFunctionDeclaration)
                .map(PsiElement::getText)
                .filter(text -> text.contains("virtual "))
                .filter(text -> !pureVirtualOnly || text.contains("0;"))
                .collect(Collectors.toList());
        // Template filled as class name, then the member texts joined with a newline and four
        // spaces. For class A with f and g this gives "class A {\npublic:\n    virtual void f() =
        // 0;\n    virtual void g() = 0;\n};".
        String virtualClass = "class %s {\n" + "public:\n" + "    %s\n}" + ";";
        // Stays empty when no member matched, which callers test with isNotBlank.
        String classStr = "";
        if (CollectionUtils.isNotEmpty(functionTexts)) {
            virtualClass = String.format(virtualClass, clsName, String.join("\n    ", functionTexts));
            classStr = virtualClass;
        }
        return classStr;
    }

    /**
     * findNameSpace returns innermost first, so the list is reversed to join outermost first. A
     * class inside namespace a { namespace b { ... } } yields "a::b". Nothing is set when the
     * class has no enclosing namespace.
     */
    private static void setSourceNamespaceName(HarmonyCppContextInfo contextInfo, OCStruct clzDeclaration) {
        List<OCCppNamespace> namespaces = findNameSpace(clzDeclaration);
        List<String> namespaceNames = new ArrayList<>();
        if (!namespaces.isEmpty()) {
            Collections.reverse(namespaces);
            namespaces.forEach(namespace -> namespaceNames.add(namespace.getName()));
            String sourceClsNamespace = StringUtils.join(namespaceNames, "::");
            contextInfo.setSourceClsNamespaceName(sourceClsNamespace);
        }
    }

    /**
     * 找到函数所属的命名空间文本
     *
     * @param clzDeclaration 类的定义元素
     * @return 命名空间的开头文本和结尾文本
     */
    public static Pair<String, String> retrieveNamespaceText(OCStruct clzDeclaration) {
        List<OCCppNamespace> namespaces = findNameSpace(clzDeclaration);
        StringBuilder namespacePrefix = new StringBuilder();
        List<String> namespaceTailList = new ArrayList<>();

        // Iterates from the last index, which is the outermost namespace, inward, so openings are
        // written in source order.
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            OCCppNamespace namespace = namespaces.get(i);
            String ocNamespaceName = namespace.getName();
            PsiElement firstEle = namespace.getFirstChild();
            String firstEleText = firstEle.getText();
            // A namespace whose first child is "::" is merged into the previous opening. The
            // trailing " {\n" (3 chars) is deleted, so "namespace a {\n" becomes "namespace a::b
            // {\n", and no extra closing line is added. This relies on an earlier segment already
            // being in the prefix.
            if ("::".equals(firstEleText)) {
                namespacePrefix.delete(namespacePrefix.length() - 3, namespacePrefix.length())
                        .append("::")
                        .append(ocNamespaceName)
                        .append(" {\n");
            } else {
                namespacePrefix.append("namespace ")
                        .append(ocNamespaceName)
                        .append(" {\n");
                // Closings are inserted at the front so the innermost closes first. For a then c
                // the tail is "} // namespace c\n} // namespace a".
                namespaceTailList.add(0, "} // namespace " + ocNamespaceName);
            }
        }
        String startOfNamespace = namespacePrefix.toString();
        String tailOfNamesapce = String.join("\n", namespaceTailList);
        return Pair.of(startOfNamespace, tailOfNamesapce);
    }

    /**
     * 找到函数所属的命名空间列表
     *
     * @param clzDeclaration 类的定义元素
     * @return 类的命名空间列表
     */
    public static List<OCCppNamespace> findNameSpace(OCStruct clzDeclaration) {
        // Starts at the direct parent and climbs to the root, collecting every enclosing
        // namespace. The resulting order is innermost to outermost.
        PsiElement parent = clzDeclaration.getParent();
        List<OCCppNamespace> namespaces = Lists.newArrayList();
        while (parent != null) {
            if (parent instanceof OCCppNamespace) {
                namespaces.add((OCCppNamespace) parent);
            }
            parent = parent.getParent();
        }
        return namespaces;
    }

    /**
     * 对classDefinition进行整理，将属性信息单独列出来
     *
     * @param clzDeclaration   类的定义对象
     * @param mainFunction    主要函数
     * @return 与main函数相关的类变量信息列表
     */
    public static List<OCSymbol> retrieveClassVariableInfo(
            OCStruct clzDeclaration,
            OCFunctionDefinition mainFunction
    ) {
        // Collects the names of all non-macro references in the function body. Matching is by name
        // only, so a local variable sharing a field's name also selects that field.
        List<String> referenceElements = PsiTreeUtil.findChildrenOfType(mainFunction, OCReferenceElement.class)
                .stream()
                .filter(element -> !(element instanceof OCMacroReferenceElementImpl))
                .map(OCReferenceElement::getName)
                .collect(Collectors.toList());
        // No symbol means no member table, so an empty list is returned.
        if (clzDeclaration.getSymbol() == null) {
            return new ArrayList<>();
        }
        // 获取来源类的所有成员
        List<OCSymbol> membersList = ((OCStructSymbol) clzDeclaration.getSymbol()).getMembersList();
        if (membersList == null) {
            return new ArrayList<>();
        }
        // Keeps only declarator symbols, that is, variables and fields, whose name occurs among
        // the collected reference names.
        return membersList.stream()
                .filter(symbol -> symbol instanceof OCDeclaratorSymbol)
                // 获取出现在main函数当中的变量
                .filter(symbol -> referenceElements.contains(symbol.getName()))
                .collect(Collectors.toList());
    }

    /**
     * 获取构造函数
     *
     * @param clzDeclaration 类的定义对象
     * @return 构造函数Map，根据类型和其对应的构造函数文本列表进行映射
     */
    public static Map<String, List<String>> getConstructorsByVisibility(OCStruct clzDeclaration) {
        // 创建一个Map来存储按照可见性分类的构造函数
        Map<String, List<String>> typeConstructorsMap = new HashMap<>();
        // Pre-creates an empty list under every lower-cased OCVisibility name, so those keys are
        // present even when the class declares no constructor of that visibility.
        for (OCVisibility visibility : OCVisibility.values()) {
            typeConstructorsMap.put(visibility.name().toLowerCase(Locale.ROOT), new ArrayList<>());
        }
        List<OCFunctionDeclaration> constructors = clzDeclaration.getConstructors();
        for (OCFunctionDeclaration constructor : constructors) {
            // requireNonNull throws NullPointerException if a constructor declaration has no
            // symbol.
            OCVisibility visibility = Objects.requireNonNull((OCSymbolWithQualifiedName) constructor.getSymbol())
                    .getVisibility();
            // Constructors with no visibility are stored under "", and the entry for that key is
            // created when first needed.
            String typeStr = visibility == null ? "" : visibility.name().toLowerCase(Locale.ROOT);
            // Text source in order of preference: the declarator text, then the whole declaration
            // text, then the symbol signature when the text is blank.
            String constructorText = constructor.getDeclarator() != null
                    ? constructor.getDeclarator().getText()
                    : constructor.getText();
            if (StringUtils.isBlank(constructorText)) {
                constructorText = ((OCSymbolWithQualifiedName) constructor.getSymbol())
                        .getSignature(constructor.getProject());
            }
            typeConstructorsMap.computeIfAbsent(typeStr, key -> new ArrayList<>()).add(constructorText);
        }
        // Without a struct symbol only the explicitly declared constructors are returned.
        if (clzDeclaration.getSymbol() == null) {
            return typeConstructorsMap;
        }
        // 继续得到特殊函数
        List<OCSymbol> membersList = ((OCStructSymbol) clzDeclaration.getSymbol()).getMembersList();
        List<OCSymbol> seniorConstructors = new ArrayList<>();
        if (membersList != null) {
            // Adds constructor or destructor symbols from the member table whose name matches no
            // declared constructor. This captures special members that getConstructors did not
            // list.
            seniorConstructors = membersList.stream()
                    .filter(symbol -> symbol.getKind().isConstructorOrDestructor())
                    .filter(symbol -> constructors.stream().noneMatch(
                            functionDeclaration -> Objects.equals(functionDeclaration.getName(), symbol.getName())))
                    .collect(Collectors.toList());
        }
        for (OCSymbol seniorConstructor : seniorConstructors) {
            if (seniorConstructor instanceof OCFunctionSymbol) {
                OCFunctionSymbol functionSymbol = (OCFunctionSymbol) seniorConstructor;
                OCVisibility visibility = functionSymbol.getVisibility();
                String typeStr = visibility == null ? "" : visibility.name().toLowerCase(Locale.ROOT);
                String symbolToCode = BaseRetriever.fromSymbolToCode(seniorConstructor, clzDeclaration.getProject());
                // Symbols that render to blank code are skipped, so no empty strings enter the
                // lists.
                if (StringUtils.isNotBlank(symbolToCode)) {
                    typeConstructorsMap.computeIfAbsent(typeStr, key -> new ArrayList<>()).add(symbolToCode);
                }
            }
        }
        return typeConstructorsMap;
    }

    /**
     * 对给定的类定义进行过滤，只保留构造函数相关的内容
     *
     * @param clzDeclaration 类定义
     * @return 过滤后的类定义文本
     */
    public static String filterClassDefinitionForConstructors(OCStruct clzDeclaration) {
        // Starts from the full class text and deletes the code of every member that is neither a
        // constructor/destructor nor a function returning the class itself.
        StringBuilder filteredClassDefine = new StringBuilder(clzDeclaration.getText());
        // requireNonNull throws when the class has no symbol. A class whose member list is null
        // yields an empty string.
        List<OCSymbol> membersList = Objects.requireNonNull((OCStructSymbol) clzDeclaration.getSymbol())
                .getMembersList();
        if (membersList == null) {
            return "";
        }
        for (OCSymbol symbol : membersList) {
            // 非构造函数相关的内容直接删除
            boolean constructorOrDestructor = symbol.getKind().isConstructorOrDestructor();
            boolean kindFunction = symbol.getKind().isFunction();
            boolean instanceOf = symbol instanceof OCFunctionSymbol;
            // Keeps factory-style functions. For class A, a member "static A create();" has return
            // terminal type name "A" and survives.
            boolean returnsOwnClass = kindFunction && instanceOf
                    && ((OCFunctionSymbol) symbol).getReturnType().getTerminalType().getName()
                    .equals(clzDeclaration.getName());
            if (!constructorOrDestructor && !returnsOwnClass) {
                // Each call gets a fresh snapshot of the current text, used for the
                // single-occurrence check in removeUnuseStatements.
                removeUnuseStatements(symbol, filteredClassDefine, clzDeclaration.getProject(),
                        filteredClassDefine.toString());
            }
        }
        return removeEmptyLines(filteredClassDefine.toString());
    }

    /**
     * 给定classElement中删除无用的代码块
     *
     * @param classDefinition       类的定义文本
     * @param classElement     类元素
     * @param mainFunction     主要函数
     * @param userConfig 用户配置
     * @return 删除了无用代码后的类定义文本
     */
    public static String retainRelevantClassMembers(String classDefinition, PsiElement classElement,
            OCFunctionDefinition mainFunction, HarmonyCppContextInfo userConfig) {
        // Trimming happens only when the class element is a namespace qualifier, such as the "A::"
        // in "void A::f()". Otherwise the text is returned unchanged.
        if (!(classElement instanceof OCCppNamespaceQualifierImpl)) {
            return classDefinition;
        }
        OCCppNamespaceQualifierImpl namespaceQualifier = (OCCppNamespaceQualifierImpl) classElement;
        // The qualifier may resolve to several symbols. Each struct symbol among them edits the
        // same builder in turn.
        List<OCSymbol> classSymbols = namespaceQualifier.resolveToSymbols();
        StringBuilder classDefineText = new StringBuilder(classDefinition);
        for (OCSymbol symbol : classSymbols) {
            if (!(symbol instanceof OCStructSymbol)) {
                continue;
            }
            OCStructSymbol structSymbol = (OCStructSymbol) symbol;
            processStructSymbol(structSymbol, mainFunction, classDefineText, userConfig);
        }
        // 假如存在析构函数，那么应该放置在类定义当中
        List<String> virtualfunctionStrList = PsiTreeUtil
                .findChildrenOfType(mainFunction.getContainingFile(), OCFunctionDeclaration.class)
                .stream()
                .map(PsiElement::getText)
                .filter(functionStr -> classSymbols.stream().anyMatch(symbol -> symbol instanceof OCStructSymbol
                        && functionStr.matches("(?s)[^(]*~\\s*" + Pattern.quote(symbol.getName()) + "\\s*\\(.*")))
                .filter(functionStr -> !classDefineText.toString().contains(functionStr))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(virtualfunctionStrList)) {
            String virtualFunctionDef = String.join(System.lineSeparator(), virtualfunctionStrList);
            // Inserts before the last "}", normally the class's closing brace, or appends at the
            // end when no brace exists.
            int closeIndex = classDefineText.lastIndexOf("}");
            classDefineText.insert(closeIndex < 0 ? classDefineText.length() : closeIndex,
                    virtualFunctionDef + System.lineSeparator());
        }
        return removeEmptyLines(classDefineText.toString());
    }

    /**
     * 移除空行以及仅包含分号、逗号的行
     *
     * @param classDefine 类定义
     * @return 过滤后的类定义文本
     */
    public static String removeEmptyLines(String classDefine) {
        // Splits only on "\n". A trailing "\r" is removed by trim during filtering, and output is
        // rejoined with "\n". For example "a\n;\n  \n,\nb" becomes "a\nb".
        String[] lines = classDefine.split("\n");
        return Arrays.stream(lines).filter(
                line -> !line.trim().isEmpty() && !line.trim().equals(";") && !line.trim().equals(","))
                .collect(Collectors.joining("\n"));
    }

    /**
     * 处理结构体符号。
     *
     * @param structSymbol           结构体符号。
     * @param mainFunction           主要函数。
     * @param classDefineText        类定义文本。
     * @param userConfig 用户配置。
     */
    public static void processStructSymbol(OCStructSymbol structSymbol, OCFunctionDefinition mainFunction,
            StringBuilder classDefineText, HarmonyCppContextInfo userConfig) {
        List<OCSymbol> symbolList = structSymbol.getMembersList();
        if (CollectionUtils.isEmpty(symbolList)) {
            return;
        }
        // 假如成员函数超过一定数量，则改用字符串匹配看是否参与了调用
        boolean isStringProcess = symbolList.size() > MAX_MEMBER_NUM;
        int intRemoveNum = 0; // 记录着该类有多少无用的信息
        List<OCSymbol> removeMemberSymbols = Lists.newArrayList(); // 记录着要删除信息的列表
        for (OCSymbol symbol : symbolList) {
            // Enum members are handled recursively through their own symbol and take no part in
            // this struct's removal count.
            if (removeEnum(mainFunction, classDefineText, userConfig, symbol)) {
                continue;
            }
            // Runs for every non-enum member, possibly deleting unused union members before the
            // keep/remove decision below.
            removeUnions(mainFunction, classDefineText, symbol);
            // 单例模式
            boolean isSingleton = isSingleton(structSymbol, mainFunction, userConfig, symbol);
            // 构造函数或析构函数
            boolean isConstructorOrDestructor = symbol.getKind().isConstructorOrDestructor();
            // 自己的定义跳过
            boolean isCurrentMember = symbol.getName().equals(mainFunction.getName());
            // 在源函数主体objectList当中存在对于成员变量/函数的使用
            boolean isUsedInCurrentFunc =  isUsedInCurrentFunc(mainFunction, symbol, isStringProcess);
            // A used member whose definition is a struct is processed recursively and then
            // skipped. Such members are neither kept nor counted for removal.
            if (isUsedInCurrentFunc
                    && symbol.locateDefinition(mainFunction.getProject()) instanceof OCStructImpl) {
                OCStructImpl structDeclaration = ((OCStructImpl) symbol.locateDefinition(mainFunction.getProject()));
                if (structDeclaration != null && structDeclaration.getSymbol() != null) {
                    processStructSymbol(structDeclaration.getSymbol(), mainFunction, classDefineText,
                            userConfig);
                    continue;
                }
            }
            // 四个条件只要满足一个就应该被留下来
            boolean result = isSingleton || isConstructorOrDestructor || isCurrentMember || isUsedInCurrentFunc;
            // 是否进行添加到remove列表的判断
            if (!result) {
                // The count includes only members judged unused. With 5 members, one enum and four
                // unused, the count is 4, not 5, so members are removed one by one rather than the
                // whole class.
                intRemoveNum++;
                removeMemberSymbols.add(symbol);
            }
        }
        // 如果所有信息都是无用信息，则删除掉整个类，否则再进行每个成员的处理
        String defineTextString = classDefineText.toString();
        if (intRemoveNum == symbolList.size()) {
            // When every member was judged unused, the code of the whole struct symbol is removed
            // instead.
            removeUnuseStatements(structSymbol, classDefineText, mainFunction.getProject(), defineTextString);
        } else {
            removeMemberSymbols.forEach(
                    symbolRemove -> removeUnuseStatements(symbolRemove, classDefineText, mainFunction.getProject(),
                            defineTextString));
        }
    }

    private static boolean isUsedInCurrentFunc(OCFunctionDefinition mainFunction,
            OCSymbol symbol,
            boolean isStringProcess) {
        // String mode counts any substring hit, so a member named "id" is treated as used if the
        // body contains "width".
        if (isStringProcess) {
            return mainFunction.getText().contains(symbol.getName());
        } else {
            // A member with no locatable definition is treated as unused.
            PsiElement declareElement = symbol.locateDefinition(mainFunction.getProject());
            if (declareElement == null) {
                return false;
            }
            // 检查是否使用在main函数当中
            return PsiTreeUtil.findChildrenOfAnyType(mainFunction,
                    OCReferenceElement.class, OCQualifiedExpressionImpl.class).stream()
                    .filter(qualifiedExpression -> qualifiedExpression.getReference() != null)
                    .anyMatch(qualifiedExpression -> qualifiedExpression.getReference().isReferenceTo(declareElement));
        }
    }

    private static boolean isSingleton(OCStructSymbol structSymbol, OCFunctionDefinition mainFunction,
            HarmonyCppContextInfo userConfig, OCSymbol symbol) {
        // Counts as a singleton only when no public constructor is recorded and the singleton text
        // is non-empty. Once the first hit adds to the "public" list, later members of this and
        // any other struct fail the check, so at most one singleton text is added per map.
        String singletonDefinition = BaseRetriever
                .retrieveSingletonDef(symbol, structSymbol.getName(), mainFunction.getProject());
        boolean isCaseSingleton = CollectionUtils.isEmpty(userConfig.getSourceClassTypeConstructorsMap().get("public"))
                && !"".equals(singletonDefinition);
        if (isCaseSingleton) {
            userConfig.getSourceClassTypeConstructorsMap().computeIfAbsent("public", key -> new ArrayList<>())
                    .add(singletonDefinition);
        }
        return isCaseSingleton;
    }

    private static boolean removeEnum(OCFunctionDefinition mainFunction, StringBuilder classDefineText,
            HarmonyCppContextInfo userConfig, OCSymbol symbol) {
        // The definition is located twice, once for the type check and once for the cast.
        if (symbol.locateDefinition(mainFunction.getProject()) instanceof OCEnumImpl) {
            OCEnumImpl ocEnum = ((OCEnumImpl) symbol.locateDefinition(mainFunction.getProject()));
            if (ocEnum != null && ocEnum.getSymbol() != null) {
                // The enum's symbol is fed back into processStructSymbol, so its enumerators go
                // through the same keep/remove rules against the same builder.
                processStructSymbol(ocEnum.getSymbol(), mainFunction, classDefineText, userConfig);
                return true;
            }
        }
        return false;
    }

    private static void removeUnions(OCFunctionDefinition mainFunction,
            StringBuilder classDefineText,
            OCSymbol symbol
    ) {
        // Looks at the member's definition and its earlier siblings for an element whose first
        // child is a union. A null definition finds nothing.
        findPreEleByType(symbol.locateDefinition(mainFunction.getProject()), OCUnionImpl.class)
                .ifPresent(union -> {
                    Collection<OCDeclaratorImpl> children =
                            PsiTreeUtil.findChildrenOfType(union, OCDeclaratorImpl.class);
                    // A union declarator counts as unused when no qualified expression in the
                    // function references it.
                    List<OCDeclaratorImpl> removes = children.stream()
                            // main函数中不使用该联合体成员
                            .filter(declarator -> PsiTreeUtil.findChildrenOfType(mainFunction,
                                            OCQualifiedExpressionImpl.class)
                                    .stream()
                                    .filter(qualifiedExpression -> qualifiedExpression.getReference() != null)
                                    .noneMatch(qualifiedExpression -> qualifiedExpression.getReference()
                                            .isReferenceTo(declarator)))
                            .collect(Collectors.toList());
                    // main函数中所有的联合体成员都不使用的，则删除联合体
                    if (removes.size() == children.size()) {
                        // Deletes every occurrence of the text of the definition's parent, the
                        // declaration that holds the union.
                        PsiElement declareElement = symbol.locateDefinition(mainFunction.getProject());
                        if (declareElement != null) {
                            classDefineText.replace(0,
                                    classDefineText.length(),
                                    classDefineText.toString()
                                            .replace(declareElement.getParent().getText(), ""));
                        }
                    } else {
                        // Deletes each unused declarator's parent text one at a time, each time
                        // replacing every occurrence in the current builder.
                        removes.forEach(ele -> {
                            String replace = classDefineText.toString()
                                    .replace(ele.getParent().getText(), "");
                            classDefineText.replace(0, classDefineText.length(), replace);
                        });
                    }
                });
    }

    /**
     * Checks the element itself, then each previous sibling, and returns the first first-child
     * that is an instance of clazz. The cast is unchecked but guarded by isInstance. A null start
     * yields empty.
     */
    private static <T> Optional<T> findPreEleByType(PsiElement psiElement, Class<? extends T> clazz) {
        PsiElement ele = psiElement;
        while (ele != null) {
            if (clazz.isInstance(ele.getFirstChild())) {
                return Optional.of((T) ele.getFirstChild());
            }
            ele = ele.getPrevSibling();
        }
        return Optional.empty();
    }

    /**
     * 删除没有用到的代码，虚函数除外
     *
     * @param symbol             符号
     * @param classDefine        类定义
     * @param project            项目
     * @param classDefineString  从classDefine转化过来的
     */
    private static void removeUnuseStatements(OCSymbol symbol, StringBuilder classDefine, Project project,
            String classDefineString) {
        // The rendered code is stripped so that the substring search and the ";" comparison ignore
        // surrounding whitespace.
        String symbolCodesStr = BaseRetriever.fromSymbolToCode(symbol, project).strip();
        // Functions whose code contains "=0", "= 0" or "virtual" are never removed here, so
        // virtual declarations stay in the class text.
        boolean isVirtualDef = symbol.getKind().isFunction() && (symbolCodesStr.contains("=0")
                || symbolCodesStr.contains("= 0")
                || symbolCodesStr.contains("virtual"));
        // 非虚函数以及非单个分号
        if (!isVirtualDef && !";".equals(symbolCodesStr) && StringUtils.isNotEmpty(symbolCodesStr)) {
            // Text absent from the snapshot is left alone.
            int index = classDefineString.indexOf(symbolCodesStr);
            if (index == -1) {
                return;
            }
            // When the text occurs more than once in the snapshot, nothing is removed, so
            // identical text belonging to another member is not deleted.
            int nextIndex = classDefineString.indexOf(symbolCodesStr, index + 1);
            if (nextIndex != -1) {
                return;
            }
            // String.replace removes every occurrence in the current builder, which may already
            // differ from the snapshot.
            classDefine.replace(0, classDefine.length(), classDefine.toString().replace(symbolCodesStr, ""));
            // 同时删除函数声明前紧邻的宏调用
            getMacroPreFunc(PsiTreeUtil.getParentOfType(
                            symbol.locateDefinition(project), OCFunctionDeclaration.class))
                    .ifPresent(macroCall -> classDefine.replace(0,
                            classDefine.length(),
                            classDefine.toString().replace(macroCall.getText(), "")));
        }
    }

    /**
     * 获取前一个相邻的宏调用
     *
     * @param functionDeclaration 函数声明
     * @return 宏调用元素
     */
    public static Optional<OCMacroCallImpl> getMacroPreFunc(OCFunctionDeclaration functionDeclaration) {
        // Walks backwards over whitespace siblings only. The first non-whitespace sibling is
        // returned if it is a macro call, otherwise the result is empty. A null declaration skips
        // the loop and yields empty.
        PsiElement currentEle = functionDeclaration;
        while (currentEle != null) {
            currentEle = currentEle.getPrevSibling();
            if (currentEle instanceof OCMacroCallImpl) {
                return Optional.of((OCMacroCallImpl) currentEle);
            }
            if (!(currentEle instanceof PsiWhiteSpace)) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
