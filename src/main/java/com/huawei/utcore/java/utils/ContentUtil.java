package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.AssertionFrameworkEnum;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.ReplaceInfo;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.log.GenerationResult;
import com.huawei.utcore.common.log.UserActionType;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.bean.AssertionEnum;
import com.huawei.utcore.java.codegen.CodeGenerator;
import com.huawei.utcore.java.codegen.GenerateStrategyEnum;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.GenerationStrategy;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.TestFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.actions.AbstractLayoutCodeProcessor;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.copyright.CopyrightManager;
import com.intellij.ide.util.EditorHelper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDisjunctionType;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiLambdaExpressionType;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiMethodReferenceType;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrefixExpression;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PsiImmediateClassType;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.DocumentUtil;
import com.maddyhome.idea.copyright.CopyrightProfile;
import com.maddyhome.idea.copyright.actions.UpdateCopyrightProcessor;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * content util class.
 */
public class ContentUtil {
    private static final Pattern WILDCARD_EXTENDS1 = Pattern.compile("extends\\s\\w*>");    // 匹配（?还有]）extends XXX>
    private static final Pattern WILDCARD_SUPER1 = Pattern.compile("super\\s\\w*>");    // 匹配（?和[）super XXX>
    private static final Pattern WILDCARD_EXTENDS2 = Pattern.compile("<?+\\sextends\\s\\w*,");    // 匹配（?和[）extends XXX,
    private static final Pattern WILDCARD_SUPER2 = Pattern.compile("<?+\\ssuper\\s\\w*,");     // 匹配（?和[）super XXX，
    /**
     * Matches a no-argument method header "void name()" and captures the name, which may contain
     * spaces between word characters; postProcessByText uses group 1 to find names whose spaces
     * must be removed.
     */
    private static final Pattern TEST_NAME = Pattern.compile("void +([a-zA-Z_][\\w ]*\\w) *\\( *\\)");
    /**
     * Deltas that generateAssertionArgs appends to JUnit 4 equality checks when the expected value
     * is a float or double literal.
     */
    private static final String DELTA_FLOAT = "0.1f";
    private static final String DELTA_DOUBLE = "0.1d";

    /**
     * Replaces a single-letter uppercase or "?" type argument with Object, but only in the first
     * or last position of an argument list. Example: "Map<K, V>" becomes "Map<Object, V>" after
     * the second replace and "Map<Object, Object>" after the third, while "List<T>" is handled by
     * the first.
     */
    public static String genericToObject(String typeStr) {
        String type = typeStr;
        return type.replaceAll("<[A-Z|?]>", "<Object>").replaceAll("<[A-Z|?] *,", "<Object,")
                .replaceAll(", *[A-Z|?]>", ", Object>");
    }

    /**
     * Same replacement as the one-argument form, but for a caller-named type variable, after
     * wildcards are stripped. genericType is placed inside a regex character class, so each of its
     * characters is an alternative. Example: typeStr "List<T>", genericType "T" and realType
     * "String" give "List<String>".
     */
    public static String genericToObject(String typeStr, String genericType, String realType) {
        String type = typeStr;
        type = wildcardToClass(type);
        return type.replaceAll("<[" + genericType + "]>", "<" + realType + ">")
                .replaceAll("<[" + genericType + "] *,", "<" + realType + ",")
                .replaceAll(", *[" + genericType + "]>", ", " + realType + ">");
    }

    /**
     * The extends patterns are tested first, so a string matching both an extends and a super
     * pattern only loses its "? extends" text. String.replace removes every occurrence, and the
     * following space stays: "List<? extends Number>" becomes "List< Number>".
     */
    public static String wildcardToClass(String type) {
        if (WILDCARD_EXTENDS1.matcher(type).find() || WILDCARD_EXTENDS2.matcher(type).find()) {
            return type.replace("? extends", "");
        } else if (WILDCARD_SUPER1.matcher(type).find() || WILDCARD_SUPER2.matcher(type).find()) {
            return type.replace("? super", "");
        }
        return type;
    }

    /**
     * @param uri 基础路径
     * @param mapping Mapping注解
     * @param method 方法
     * @return request uri
     */
    public static String connectUri(String uri, PsiAnnotation mapping, PsiMethod method) {
        String result = "";
        // Collects the parameters annotated with Spring's PathVariable by name, so a "{name}"
        // segment can later be replaced by a value that fits that parameter's type. The map is
        // built before the null checks below, which return an empty string when there is no
        // mapping or no value attribute.
        Map<String, PsiType> paramMap = Arrays.stream(method.getParameterList().getParameters()).filter(param ->
                        Arrays.stream(param.getAnnotations()).anyMatch(ann -> ann != null &&
                                "org.springframework.web.bind.annotation.PathVariable".equals(ann.getQualifiedName())))
                .collect(Collectors.toMap(PsiParameter::getName, PsiParameter::getType));
        if (mapping == null) {
            return result;
        }
        PsiAnnotationMemberValue value = mapping.findAttributeValue("value");
        if (value == null) {
            return result;
        }
        // Only the first path of the mapping value is used: quotes are stripped, the text is split
        // on commas, and double backslashes become slashes.
        String mappingValues = value.getText().replace("\"", "");
        String[] values = mappingValues.split(",");
        String requestUri = values[0].trim().replace("\\\\", "/");
        requestUri = Arrays.stream(requestUri.split("/")).map(uriPath -> {
            // Single wildcards become a literal segment "p" and "**" becomes empty, so the result
            // is a concrete path and not a pattern.
            if ("*".equals(uriPath) || "?".equals(uriPath)) {
                return "p";
            } else if ("**".equals(uriPath)) {
                return "";
            }
            Matcher matcher = Constant.BRACES_PATTER.matcher(uriPath);
            if (matcher.find()) {
                String match = matcher.group(0);
                // The placeholder name keeps only characters from the allowed URI set. Braces are
                // not in that set, so they are removed here and then added back by the
                // concatenation.
                String matchPathName = "{" + match.replaceAll("[^\\w\\-\\.\\?\\*\\[\\]\\(\\)_~@!$&#'+,;=|]",
                        "") + "}";
                return getPathVariableValue(match, matchPathName, paramMap);
            } else {
                return uriPath.replaceAll("[^\\w\\-\\.\\?\\*\\[\\]\\(\\)_~@!$&#'+,;=|]", "");
            }
        }).collect(Collectors.joining("/"));

        // Characters that are invalid in file paths on common systems are removed before Paths.get
        // joins the base and the request path; the final replace turns any platform backslashes
        // into slashes.
        String sanitized = requestUri.trim().replaceAll("[<>:\"|?*]", "");
        return Paths.get(uri, sanitized).toString().replace("\\", "/");
    }

    /**
     * Decides what stands in the URL for a path variable: the bare name for a String parameter,
     * "0" for integer or boolean types, and the braced placeholder when no PathVariable parameter
     * has that name or its type is anything else.
     */
    private static String getPathVariableValue(String match, String matchPathName,
            Map<String, PsiType> paramMap) {
        // Strips one leading "{" and one trailing "}" so the bare name can be looked up in
        // paramMap.
        match = removeStart(match);
        match = removeEnd(match);
        PsiType type = paramMap.get(match);
        if (type == null) {
            return matchPathName;
        }
        String canonicalText = type.getCanonicalText();
        if ("java.lang.String".equals(canonicalText)) {
            return match;
        }
        if (PsiTypeUtil.isInteger(type) || PsiTypeUtil.isBoolean(type)) {
            return "0";
        }
        return matchPathName;
    }

    /**
     * 获取注解中数组类型的值
     *
     * @param annotation 注解
     * @param attr 注解属性
     * @return List<String> 数组类型的值
     */
    public static List<String> findArrValuesInAnnotation(PsiAnnotation annotation, String attr) {
        List<String> results = new ArrayList<>();
        PsiAnnotationMemberValue value = annotation.findAttributeValue(attr);
        if (value != null) {
            // The attribute text becomes plain values by removing quotes and array braces, then it
            // is split on commas without trimming, so {"a", "b"} yields "a" and " b". When the
            // attribute is not found, the list is empty.
            String prepareValues = value.getText().replace("\"", "")
                    .replace("{", "").replace("}", "");
            results.addAll(List.of(prepareValues.split(",")));
        }
        return results;
    }

    /**
     * Parses the code into a throwaway Java PSI file inside a read action, reformats it with
     * PostProcessUtil, then reads the formatted text back into the same reference, so callers see
     * the result in place.
     */
    public static void reformatAndSetCode(AtomicReference<String> code, Project project) {
        PsiFile psiFile = ReadAction.compute(() -> PsiFileUtil.createPsiJavaFile(project, "", code.get()));
        PostProcessUtil.reformat(psiFile);
        ReadAction.run(() -> code.set(psiFile.getText()));
    }

    /**
     * Builds the argument of a Mockito when(...) call by walking a call chain from the outermost
     * expression inward, prepending ".name" for each reference and "(matchers)" for each call.
     * Trace for service.find(id).getName(): "()", then ".getName()", then "(anyInt()).getName()"
     * (the matcher depends on id's type), then ".find(anyInt()).getName()", then
     * ".service.find(anyInt()).getName()".
     */
    public static String constructParameterInWhenMethod(PsiExpression psiExpression,
            Set<String> imports, String varName) {
        PsiElement element = psiExpression;

        StringBuilder whenParameter = new StringBuilder();
        PsiMethodCallExpression methodCallExpression = null;

        // The loop stops at the first element that is neither a reference nor a call.
        // methodCallExpression is left holding the call nearest the qualifier, and the static-call
        // branch resolves that call.
        while (element instanceof PsiReferenceExpression || element instanceof PsiMethodCallExpression) {
            if (element instanceof PsiMethodCallExpression) {
                methodCallExpression = (PsiMethodCallExpression) element;
                StringBuilder parameterStr = new StringBuilder("(");
                generateMatcherArgs(imports, methodCallExpression, parameterStr);
                parameterStr.append(")");
                whenParameter.insert(0, parameterStr);
                element = methodCallExpression.getMethodExpression();
            } else {
                PsiReferenceExpression referenceExpression = (PsiReferenceExpression) element;
                whenParameter.insert(0, "." + element.getLastChild().getText());
                element = referenceExpression.getFirstChild();
            }
        }
        // Each reference step prepends a dot, so the text starts with one after the loop; removing
        // it leaves the receiver first, as in "service.find(anyInt()).getName()".
        whenParameter.deleteCharAt(0);

        // For a static call, the text up to and including the first occurrence of the caller's
        // name (Outer.Inner for a nested class) is cut and replaced by the qualified name of the
        // class that declares the resolved method. For example, "Util.parse(anyString())" becomes
        // "com.example.Util.parse(anyString())".
        boolean isStaticCall = PsiExpressionUtil.isStaticMethodCall(psiExpression);
        if (methodCallExpression != null && isStaticCall) {
            PsiMethod resolvedMethod = methodCallExpression.resolveMethod();
            if (resolvedMethod != null) {
                PsiExpressionUtil.getCaller(methodCallExpression, PsiClass.class).ifPresent(callerClass -> {
                    String clzName;
                    if (PsiClassUtil.isOuterClass(callerClass)) {
                        clzName = callerClass.getName();
                    } else {
                        clzName = callerClass.getContainingClass().getName() + "." + callerClass.getName();
                    }
                    if (clzName == null) {
                        return;
                    }
                    PsiClass containingClass = resolvedMethod.getContainingClass();
                    if (containingClass == null) {
                        return;
                    }
                    whenParameter.delete(0, whenParameter.indexOf(clzName) + clzName.length());
                    whenParameter.insert(0, containingClass.getQualifiedName());
                });
            }
        }

        String whenParameterString = whenParameter.toString();
        // For an instance call the first dotted segment, the receiver, is replaced by varName;
        // replaceFirst takes that segment as a regular expression.
        if (StringUtils.isNotBlank(varName) && !isStaticCall) {
            whenParameterString = whenParameterString.replaceFirst(whenParameterString.split("\\.")[0], varName);
        }
        return whenParameterString;
    }

    /**
     * Appends one matcher per argument, separated by ", ". Branch order matters: a constant
     * becomes eq(text); a non-private static final field becomes eq(Owner.FIELD) through
     * isAnyConstant, which writes into parameterStr itself; a class literal passed to a Class
     * parameter becomes eq(X.class); anything else gets an any-style matcher from
     * constructAnyMethod. Imports go into the caller's set.
     */
    private static void generateMatcherArgs(Set<String> imports,
            PsiMethodCallExpression methodCallExpression, StringBuilder parameterStr) {
        // An unresolved method yields no pairs, so the call is rendered with empty parentheses.
        List<Pair<Pair<PsiType, Boolean>, PsiExpression>> pairList = extractTypes(methodCallExpression);
        int parameterCount = pairList.size();

        for (int i = 0; i < parameterCount; i++) {
            Pair<Pair<PsiType, Boolean>, PsiExpression> psiTypePsiExpressionPair = pairList.get(i);
            Pair<PsiType, Boolean> pair = psiTypePsiExpressionPair.getLeft();
            PsiExpression psiExpression = psiTypePsiExpressionPair.getRight();
            PsiType psiType = pair.getLeft();

            if (PsiExpressionUtil.isConstant(psiExpression, imports)) {
                addImport(imports, "static org.mockito.ArgumentMatchers.eq");
                parameterStr.append("eq(").append(psiExpression.getText()).append(")");
                if (psiExpression instanceof PsiReferenceExpression) {
                    PsiElement resolve = ((PsiReferenceExpression) psiExpression).resolve();
                    // When the constant resolves to a member whose parent is a class, that class
                    // is imported so the copied text still compiles in the test.
                    if (resolve != null && resolve.getParent() instanceof PsiClass) {
                        String qualifiedName = ((PsiClass) resolve.getParent()).getQualifiedName();
                        addImport(imports, qualifiedName);
                    }
                }
            } else if (isAnyConstant(psiExpression, parameterStr, imports)) {
                addImport(imports, "static org.mockito.ArgumentMatchers.eq");
                // The import names the outermost class of the argument type, so a nested type is
                // reached through its outer class name.
                PsiClass psiClass = PsiTypeUtil.getPsiClass(psiType);
                if (psiClass != null) {
                    psiClass = PsiClassUtil.getOuterClass(psiClass);
                    addImport(imports, PsiTypeUtil.getPsiType(psiClass).getCanonicalText());
                } else {
                    addImport(imports, psiType.getCanonicalText());
                }
            } else if (isClass(pair.getLeft(), psiExpression)) {
                addImport(imports, "static org.mockito.ArgumentMatchers.eq");
                parameterStr.append("eq").append("(").append(psiExpression.getText()).append(")");
                // For Class<X>, the raw type of X is imported so that eq(X.class) compiles.
                if (psiType instanceof PsiImmediateClassType) {
                    PsiType paramType = ((PsiImmediateClassType) psiType).getParameters()[0];
                    addImport(imports, PsiTypeUtil.getRawType(paramType).getCanonicalText());
                }
            } else {
                String anyMethodStr = constructAnyMethod(psiType, pair.getRight(), imports);
                parameterStr.append(anyMethodStr);
            }

            if (i != parameterCount - 1) {
                parameterStr.append(",")
                        .append(" ");
            }
        }
    }

    /**
     * Returns true, after appending the eq matcher, only for fields that are static, final and not
     * private. An unqualified reference is written as eq(Owner.FIELD). A qualified reference keeps
     * its text and imports the class its qualifier resolves to. In both cases the field's
     * containing class is imported, and the caller must not append anything more when this returns
     * true.
     */
    private static boolean isAnyConstant(PsiExpression expression, StringBuilder parameterStr,
            Set<String> imports) {
        PsiReference reference = expression.getReference();
        if (reference != null) {
            PsiElement resolve = reference.resolve();
            if (resolve instanceof PsiField) {
                PsiField field = (PsiField) resolve;
                if (field.hasModifierProperty(PsiModifier.STATIC)
                        && field.hasModifierProperty(PsiModifier.FINAL)
                        && !field.hasModifierProperty(PsiModifier.PRIVATE)) {
                    if (expression.getText().equals(field.getName())) {
                        parameterStr.append("eq")
                            .append("(")
                            .append(field.getContainingClass().getName())
                            .append(".")
                            .append(expression.getText())
                            .append(")");
                    } else {
                        parameterStr.append("eq").append("(").append(expression.getText()).append(")");
                        PsiExpressionUtil.getCaller(expression)
                            .filter(element -> element instanceof PsiClass)
                            .ifPresent(element -> addImport(imports, ((PsiClass) element).getQualifiedName()));
                    }
                    addImport(imports, field.getContainingClass().getQualifiedName());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for a class literal such as Foo.class whose expected type is the raw
     * java.lang.Class.
     */
    private static boolean isClass(PsiType psiType, PsiExpression psiExpression) {
        return psiExpression instanceof PsiClassObjectAccessExpression
                && "java.lang.Class".equals(PsiTypeUtil.getRawType(psiType).getCanonicalText());
    }

    /**
     * Pairs each argument expression with the type a matcher should use, plus a flag that is true
     * when that type is a parameter type carrying generics.
     */
    private static List<Pair<Pair<PsiType, Boolean>, PsiExpression>> extractTypes(
            PsiMethodCallExpression expression) {
        List<Pair<Pair<PsiType, Boolean>, PsiExpression>> pairList = new ArrayList<>();
        PsiExpressionList parameterList = expression.getArgumentList();
        int parameterCount = parameterList.getExpressionCount();

        PsiMethod method = expression.resolveMethod();
        if (method == null) {
            return pairList;
        }

        PsiParameterList psiParameterList = method.getParameterList();
        List<PsiType> paramTypes = Stream.of(psiParameterList.getParameters())
                .map(PsiParameter::getType)
                .collect(Collectors.toList());

        int paramSize = paramTypes.size();
        // A varargs parameter is expanded to its component type, repeated for each extra argument.
        // For m(String a, int... b) called as m("x", 1, 2, 3), the types become String, int, int,
        // int, with 4 - 2 = 2 copies added. For m("x"), no copy is added and the varargs slot is
        // never read.
        if (paramSize > 0 && paramTypes.get(paramSize - 1) instanceof PsiEllipsisType) {
            PsiType lastParamRealType = ((PsiEllipsisType) paramTypes.get(paramSize - 1)).getComponentType();
            paramTypes.set(paramSize - 1, lastParamRealType);
            for (int i = 0; i < parameterCount - paramSize; i++) {
                paramTypes.add(lastParamRealType);
            }
        }

        PsiExpression[] expressions = parameterList.getExpressions();
        List<PsiType> argTypes = Stream.of(parameterList.getExpressionTypes()).collect(Collectors.toList());

        for (int i = 0; i < parameterCount; i++) {
            PsiType argType = argTypes.get(i);
            PsiType paramType = paramTypes.get(i);
            // Lambdas and method references have no standalone type here, so the declared
            // parameter type is used and the flag is false.
            if (argType instanceof PsiLambdaExpressionType || argType instanceof PsiMethodReferenceType) {
                pairList.add(
                        Pair.of(Pair.of(paramTypes.get(i), false), expressions[i]));
            } else {
                // For a multi-catch variable, the first alternative stands in for the union type.
                if (argType instanceof PsiDisjunctionType) {
                    argType = ((PsiDisjunctionType) argType).getDisjunctions().get(0);
                }

                PsiClass argClass = PsiTypeUtil.getPsiClass(argType);
                // A private argument class cannot be named in the test, so a non-private,
                // non-generic parameter type replaces it.
                if (argClass != null && argClass.hasModifierProperty(PsiModifier.PRIVATE)) {
                    PsiClass paramClass = PsiTypeUtil.getPsiClass(paramType);
                    if (paramClass != null
                            && !paramClass.hasModifierProperty(PsiModifier.PRIVATE)
                            && !PsiTypeUtil.isGenericsType(paramType)) {
                        argType = paramType;
                    }
                }

                // A parameter type with generics takes precedence over the argument type and sets
                // the flag. The flag later lets list, set and map matchers get explicit type
                // arguments.
                Pair<PsiType, Boolean> typePair = PsiTypeUtil.hasGenericType(paramType)
                        ? Pair.of(paramType, true)
                        : Pair.of(argType, false);
                pairList.add(Pair.of(typePair, expressions[i]));
            }
        }
        return pairList;
    }

    /**
     * Chooses a Mockito matcher for a type. Varargs use their deepest component type. Primitives
     * go through primitiveCase. Types recognised by the PsiTypeUtil checks, and Map, List and Set,
     * get their specialised any method. Class with type arguments becomes any(Class.class).
     * Everything else falls back to any with a class literal. The checks run in this order, and
     * the first match decides.
     */
    public static String constructAnyMethod(PsiType type, Boolean hasGeneric, Set<String> imports) {
        PsiType psiType = type;
        if (psiType instanceof PsiEllipsisType) {
            psiType = psiType.getDeepComponentType();
        }
        if (psiType instanceof PsiPrimitiveType) {
            return primitiveCase(imports, (PsiPrimitiveType) psiType);
        }

        if (PsiTypeUtil.isInteger(psiType)) {
            return matcherMethod(imports, "anyInt", psiType, hasGeneric);
        } else if (PsiTypeUtil.isShort(psiType)) {
            return matcherMethod(imports, "anyShort", psiType, hasGeneric);
        } else if (PsiTypeUtil.isLong(psiType)) {
            return matcherMethod(imports, "anyLong", psiType, hasGeneric);
        } else if (PsiTypeUtil.isDouble(psiType)) {
            return matcherMethod(imports, "anyDouble", psiType, hasGeneric);
        } else if (PsiTypeUtil.isFloat(psiType)) {
            return matcherMethod(imports, "anyFloat", psiType, hasGeneric);
        } else if (PsiTypeUtil.isCharacter(psiType)) {
            return matcherMethod(imports, "anyChar", psiType, hasGeneric);
        } else if (PsiTypeUtil.isBoolean(psiType)) {
            return matcherMethod(imports, "anyBoolean", psiType, hasGeneric);
        } else if (PsiTypeUtil.isString(psiType)) {
            return matcherMethod(imports, "anyString", psiType, hasGeneric);
        } else if (PsiTypeUtil.getRawType(psiType).getCanonicalText().equals("java.util.Map")) {
            return matcherMethod(imports, "anyMap", psiType, hasGeneric);
        } else if (PsiTypeUtil.getRawType(psiType).getCanonicalText().equals("java.util.List")) {
            return matcherMethod(imports, "anyList", psiType, hasGeneric);
        } else if (PsiTypeUtil.getRawType(psiType).getCanonicalText().equals("java.util.Set")) {
            return matcherMethod(imports, "anySet", psiType, hasGeneric);
        } else if (psiType instanceof PsiImmediateClassType
                && ((PsiImmediateClassType) psiType).rawType().getCanonicalText().equals("java.lang.Class")
                && ((PsiImmediateClassType) psiType).hasParameters()) {
            return "any(Class.class)";
        } else {
            return matcherMethod(imports, "any", psiType, hasGeneric);
        }
    }

    /**
     * Primitive counterpart of constructAnyMethod. Generics never apply, so the flag is false, and
     * the null type yields eq(null) together with its import.
     */
    private static String primitiveCase(Set<String> imports, PsiPrimitiveType psiType) {
        if (PsiTypeUtil.isInteger(psiType)) {
            return matcherMethod(imports, "anyInt", psiType, false);
        } else if (PsiTypeUtil.isShort(psiType)) {
            return matcherMethod(imports, "anyShort", psiType, false);
        } else if (PsiTypeUtil.isLong(psiType)) {
            return matcherMethod(imports, "anyLong", psiType, false);
        } else if (PsiTypeUtil.isDouble(psiType)) {
            return matcherMethod(imports, "anyDouble", psiType, false);
        } else if (PsiTypeUtil.isFloat(psiType)) {
            return matcherMethod(imports, "anyFloat", psiType, false);
        } else if (PsiTypeUtil.isCharacter(psiType)) {
            return matcherMethod(imports, "anyChar", psiType, false);
        } else if (PsiTypeUtil.isBoolean(psiType)) {
            return matcherMethod(imports, "anyBoolean", psiType, false);
        } else if (PsiTypeUtil.isNull(psiType)) {
            addImport(imports, "static org.mockito.ArgumentMatchers.eq");
            return "eq(null)";
        } else {
            return matcherMethod(imports, "any", psiType, false);
        }
    }

    /**
     * Adds the static import for the matcher and builds its argument list. Only "any" gets an
     * argument: a concrete type becomes X.class (Outer.Inner.class for a nested class, with type
     * arguments cut at "<"), a type variable for which isGenericFromMethod holds becomes
     * Object.class, and other type variables give empty parentheses. Example: java.util.Date
     * yields "any(Date.class)" and imports java.util.Date.
     */
    private static String matcherMethod(Set<String> imports, String methodName, PsiType psiType,
            Boolean hasGeneric) {
        addImport(imports, "static org.mockito.ArgumentMatchers." + methodName);
        StringBuilder param = new StringBuilder();
        param.append("(");
        if (methodName.equals("any")) {
            // Arrays keep their array type so the literal reads like String[].class; other types
            // are reduced to their raw type first.
            PsiType rawType = psiType instanceof PsiArrayType ? psiType : PsiTypeUtil.getRawType(psiType);
            if (!PsiTypeUtil.isGenericsType(rawType)) {
                String shortType = rawType.getPresentableText();
                shortType = shortType.split("<")[0];
                PsiClass psiClass = PsiTypeUtil.getPsiClass(psiType);
                if (psiClass != null && psiClass.getContainingClass() != null) {
                    shortType = psiClass.getContainingClass().getName() + "." + psiClass.getName();
                }
                param.append(shortType).append(".class");
                // The import is for the array's component type, and primitive components need no
                // import.
                PsiType componentType = PsiTypeUtil.getComponentType(psiType);
                if (!(componentType instanceof PsiPrimitiveType)) {
                    addImport(imports, componentType.getCanonicalText());
                }
            } else {
                if (PsiTypeUtil.isGenericFromMethod(rawType)) {
                    param.append("Object.class");
                }
            }
        }
        param.append(")");
        // The type-argument prefix from getMatcherAndAddImport goes before the method name, for
        // example "ArgumentMatchers.<String>" + "anyList" + "()".
        String matcher = getMatcherAndAddImport(imports, methodName, psiType, hasGeneric);
        return matcher + methodName + param;
    }

    /**
     * Returns an explicit type-argument prefix only when hasGeneric is set and the type's
     * arguments are concrete rather than type variables. List<String> and Set<String> give
     * "ArgumentMatchers.<String>", and Map<String, Integer> gives "ArgumentMatchers.<String,
     * Integer>". Each argument is reduced to its raw type and imported. Otherwise the prefix is
     * empty.
     */
    private static String getMatcherAndAddImport(Set<String> imports, String methodName,
            PsiType psiType, Boolean hasGeneric) {
        String matcher = "";
        if (hasGeneric && psiType instanceof PsiClassType) {
            PsiClassType classType = (PsiClassType) psiType;
            if (classType.hasParameters()) {
                if (methodName.equals("anyList") || methodName.equals("anySet")) {
                    PsiType paramType = classType.getParameters()[0];
                    if (!PsiTypeUtil.isGenericsType(paramType)) {
                        addImport(imports, "org.mockito.ArgumentMatchers");
                        PsiType rawType = PsiTypeUtil.getRawType(paramType);
                        matcher += "ArgumentMatchers.<" + rawType.getPresentableText() + ">";
                        addImport(imports, rawType.getCanonicalText());
                    }
                } else if (methodName.equals("anyMap")) {
                    PsiType keyType = classType.getParameters()[0];
                    PsiType valType = classType.getParameters()[1];
                    if (!PsiTypeUtil.isGenericsType(keyType) && !PsiTypeUtil.isGenericsType(valType)) {
                        addImport(imports, "org.mockito.ArgumentMatchers");
                        matcher += "ArgumentMatchers.<";
                        PsiType rawType = PsiTypeUtil.getRawType(keyType);
                        matcher += PsiTypeUtil.getRawType(keyType).getPresentableText() + ", ";
                        addImport(imports, rawType.getCanonicalText());
                        rawType = PsiTypeUtil.getRawType(valType);
                        matcher += rawType.getPresentableText() + ">";
                        addImport(imports, rawType.getCanonicalText());
                    }
                }
            }
        }
        return matcher;
    }

    /**
     * Derives a variable name from a type: the raw class name, the deepest array component
     * followed by "Array", or the primitive name, each passed through
     * PsiClassUtil.getClassVarName. Any other kind of type yields an empty string.
     */
    public static String getVarNameByType(PsiType psiType) {
        String name;
        PsiType rawType = PsiTypeUtil.getRawType(psiType);

        if (rawType instanceof PsiClassType) {
            PsiClassType classType = (PsiClassType) rawType;
            name = classType.rawType().getName();
        } else if (rawType instanceof PsiArrayType) {
            PsiType deepComponentType = rawType.getDeepComponentType();
            name = PsiClassUtil.getClassVarName(deepComponentType.getPresentableText());
            name += "Array";
        } else if (rawType instanceof PsiPrimitiveType) {
            PsiPrimitiveType psiPrimitiveType = (PsiPrimitiveType) rawType;
            name = psiPrimitiveType.getName();
        } else {
            return "";
        }

        return PsiClassUtil.getClassVarName(name);
    }

    /**
     * generate
     *
     * @param model GenerateTestsModel
     * @param isOpen open
     * @param action UserActionType
     * @return code
     */
    public static String generateAndOpenBackGround(GenerateTestsModel model, boolean isOpen,
            UserActionType action) {
        // Turns on the IDE's global on-the-fly import setting before generation; the change stays
        // after this call returns.
        enableImportsOnTheFly();
        PsiFile psiFile = model.getPsiFile();
        // The generator is chosen from the model's strategy. initWithResult must run before
        // getGenerationResult and generateCode.
        CodeGenerator generator = CodeGenerator.generate(model.getGenerateStrategy());
        generator.initWithResult(model);

        GenerationResult result = generator.getGenerationResult();
        String code = generateCode(model, generator, action);
        // Failure is reported when the code is empty or null, or when generateCode marked the
        // result as failed, for example after reformatting threw once the code was already set.
        // Nothing is written in either case.
        if (StringUtils.isEmpty(code) || result.getResult() == GenerationResult.Result.FAILURE) {
            String msg = I18nBundle.message("ut.generate.unit.test.failed") + ": " + psiFile.getName();
            CommonUtil.notificationError(msg, model.getProject());
            return "";
        }
        // A write error is logged and notified, but the generated code is still returned.
        try {
            writeAndOpen(model, code, generator, isOpen);
        } catch (Throwable throwable) {
            LogUtil.error("writeAndOpen error", throwable);
            String msg = I18nBundle.message("ut.write.test.file.failed") + ": " + psiFile.getName();
            CommonUtil.notificationError(msg, model.getProject());
        }
        return code;
    }

    /**
     * Runs only in CREATE mode and only when the default test file already exists. It collects
     * that file's name and every file in the test package folder that starts with it, extensions
     * removed, then sets the model's class name to CommonContentUtil.getUniqueName over them.
     * doWrite's CREATE branch later writes to that name.
     */
    public static void resetTestClassName(GenerateTestsModel model) {
        File originTestFile = FileUtil.getTestFile(model);
        if (originTestFile.exists() && model.getWriteMode() == WriteMode.CREATE) {
            String originName = originTestFile.getName();
            originName = originName.substring(0, originName.lastIndexOf("."));

            Set<String> allNames = new HashSet<>();
            String testDirectory = model.getTestDirectory();
            String testPackageName = model.getTestPackageName();
            allNames.add(originName);

            // The folder is the test directory plus the package, with dots turned into path
            // separators.
            File folder = new File(Paths.get(testDirectory, testPackageName.replace(".", "/")).toString());
            List<File> files = FileUtils.searchFilesByPrefix(folder, originName);
            files.forEach(file -> allNames.add(file.getName().substring(0, file.getName().lastIndexOf("."))));

            String name = CommonContentUtil.getUniqueName(allNames, originName);
            model.setTestClassName(name);
        }
    }

    public static void enableImportsOnTheFly() {
        CodeInsightSettings instance = CodeInsightSettings.getInstance();
        if (!instance.ADD_UNAMBIGIOUS_IMPORTS_ON_THE_FLY) {
            instance.ADD_UNAMBIGIOUS_IMPORTS_ON_THE_FLY = true;
        }
    }

    /**
     * Produces formatted test source. In MERGE mode with an existing test file, the generator
     * merges incrementally into it; otherwise it generates a full file in a read action. Elapsed
     * time and outcome are logged, and an empty result is logged as a failure and returns "". On
     * an exception, the failure info is stored on the generation result and whatever was set,
     * possibly null, is returned.
     */
    public static String generateCode(GenerateTestsModel model, CodeGenerator generator, UserActionType action) {
        long t0 = System.currentTimeMillis();
        AtomicReference<String> code = new AtomicReference<>();
        GenerationResult result = generator.getGenerationResult();
        try {
            File originTestFile = FileUtil.getTestFile(model);
            if (originTestFile.exists() && model.getWriteMode() == WriteMode.MERGE) {
                code.set(generator.generateIncrementalCode(model.getProject(), originTestFile));
            } else {
                code.set(ReadAction.compute(() -> generator.generateCode(true)));
            }
            long t1 = System.currentTimeMillis();
            if (code.get().isEmpty()) {
                LogUtil.buildLog(result, t1 - t0, "", GenerationResult.Result.FAILURE);
                return "";
            }
            // reformatAndSetCode takes its own read actions, so it is called directly here.
            reformatAndSetCode(code, model.getProject());
            t1 = System.currentTimeMillis();
            LogUtil.buildLog(result, t1 - t0, code.get(), GenerationResult.Result.SUCCESS);
        } catch (Throwable throwable) {
            LogUtil.error("generateCode error", throwable);
            result.setFailedInfo(getFailedInfo(throwable));
            result.setResult(GenerationResult.Result.FAILURE);
        }
        return code.get();
    }

    public static String generateCodeWithoutUT(PsiClass psiClass) {
        return generateCodeWithoutUT(psiClass, TestFrameworkEnum.JUNIT5);
    }

    /**
     * The mock framework follows the project's dependencies: Mockito when DependencyUtil reports a
     * higher Mockito version, PowerMock otherwise. The empty class name keeps the model's default
     * name.
     */
    public static String generateCodeWithoutUT(PsiClass psiClass, TestFrameworkEnum testFrameworkEnum) {
        MockFrameworkEnum mockFrameworkEnum =
                DependencyUtil.hasHigherVersionMockito(psiClass) ? MockFrameworkEnum.MOCKITO
                        : MockFrameworkEnum.POWERMOCK;
        return generateCodeWithoutUT(psiClass, testFrameworkEnum, mockFrameworkEnum, "");
    }

    public static String generateCodeWithoutUT(PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum) {
        MockFrameworkEnum mockFrameworkEnum =
                DependencyUtil.hasHigherVersionMockito(psiMethod) ? MockFrameworkEnum.MOCKITO
                        : MockFrameworkEnum.POWERMOCK;
        return generateCodeWithoutUT(psiMethod, testFrameworkEnum, mockFrameworkEnum, "");
    }

    /**
     * Generates a test class skeleton without test methods: the model covers the class's methods,
     * the strategy is set to empty-method templates, and hasUT is passed as false. An empty
     * Optional from ConvertUtil yields "".
     */
    public static String generateCodeWithoutUT(PsiClass psiClass, TestFrameworkEnum testFrameworkEnum,
            MockFrameworkEnum mockFrameworkEnum, String testClassName) {
        return ReadAction.compute(() -> ConvertUtil.getModelForMethods(psiClass)).map(model -> {
            model.setTestFramework(testFrameworkEnum);
            model.setMockFramework(mockFrameworkEnum);
            model.setGenerateStrategy(GenerateStrategyEnum.TEMPLATE_EMPTY_METHOD);
            if (StringUtils.isNotBlank(testClassName)) {
                model.setTestClassName(testClassName);
            }
            return generateCode(model, false);
        }).orElse("");
    }

    /**
     * Same as the class form, except the model is limited to this one method, looked up through
     * its containing class.
     */
    public static String generateCodeWithoutUT(PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
            MockFrameworkEnum mockFrameworkEnum, String testClassName) {
        return ReadAction.compute(
                        () -> ConvertUtil.getModelForMethods(psiMethod.getContainingClass(), Arrays.asList(psiMethod)))
                .map(model -> {
                    model.setTestFramework(testFrameworkEnum);
                    model.setMockFramework(mockFrameworkEnum);
                    model.setGenerateStrategy(GenerateStrategyEnum.TEMPLATE_EMPTY_METHOD);
                    if (StringUtils.isNotBlank(testClassName)) {
                        model.setTestClassName(testClassName);
                    }
                    return generateCode(model, false);
                }).orElse("");
    }

    /**
     * generate code of methods.
     *
     * @param psiMethods methods
     * @param psiClass class
     * @param testFrameworkEnum test framework
     * @param mockFrameworkEnum mock framework
     * @param testClassName test class name
     * @return code
     */
    public static String generateCode(
            List<PsiMethod> psiMethods,
            PsiClass psiClass,
            TestFrameworkEnum testFrameworkEnum,
            MockFrameworkEnum mockFrameworkEnum,
            String testClassName) {
        // Unlike the WithoutUT variants, this keeps the model's own strategy, sets mergeSa, and
        // lets generateCode decide from the selected methods whether to emit test methods.
        Optional<GenerateTestsModel> optional = ReadAction.compute(
                () -> ConvertUtil.getModelForMethods(psiClass, psiMethods)
        );
        optional.ifPresent(model -> {
            model.setTestFramework(testFrameworkEnum);
            model.setMockFramework(mockFrameworkEnum);
            if (StringUtils.isNotBlank(testClassName)) {
                model.setTestClassName(testClassName);
            }
            model.setMergeSa(true);
        });
        if (optional.isPresent()) {
            return generateCode(optional.get());
        }
        return "";
    }

    /**
     * hasUT is true when the model has at least one selected method.
     */
    private static String generateCode(GenerateTestsModel model) {
        boolean hasUT = !model.getSelectedMethods().isEmpty();
        return generateCode(model, hasUT);
    }

    /**
     * Always builds a TEMPLATE_BASIC generator. Initialisation and generation run in separate read
     * actions, and the code is then formatted in place.
     */
    private static String generateCode(GenerateTestsModel model, boolean hasUT) {
        CodeGenerator codeGenerator = CodeGenerator.generate(GenerateStrategyEnum.TEMPLATE_BASIC);
        ReadAction.run(() -> codeGenerator.initWithResult(model));
        AtomicReference<String> code = new AtomicReference<>();
        ReadAction.run(() -> code.set(codeGenerator.generateCode(hasUT)));
        reformatAndSetCode(code, model.getProject());
        return code.get();
    }

    /**
     * Returns only the import lines a TEMPLATE_BASIC generator would produce for the class with
     * the given frameworks, or an empty list when no model can be built.
     */
    public static List<String> generateTestClassImports(PsiClass psiClass, TestFrameworkEnum testFrameworkEnum,
            MockFrameworkEnum mockFrameworkEnum) {
        Optional<GenerateTestsModel> optional = ReadAction.compute(() ->
                ConvertUtil.getModelForMethods(psiClass)
        );
        if (optional.isPresent()) {
            GenerateTestsModel model = optional.get();
            model.setTestFramework(testFrameworkEnum);
            model.setMockFramework(mockFrameworkEnum);
            CodeGenerator codeGenerator = CodeGenerator.generate(GenerateStrategyEnum.TEMPLATE_BASIC);
            ReadAction.run(() -> codeGenerator.initWithResult(model));
            return codeGenerator.generateImports();
        }
        return Collections.emptyList();
    }

    /**
     * 将测试代码写到文件并选中
     *
     * @param model GenerateTestsModel
     * @param code test code
     * @param generator CodeGenerator
     * @param isOpen 是否打开文件
     */
    private static void writeAndOpen(GenerateTestsModel model, String code, CodeGenerator generator, boolean isOpen) {
        // While indexing is in progress, nothing is written or opened; the method just returns.
        if (DumbService.getInstance(model.getProject()).isDumb()) {
            return;
        }

        // The write is passed to ApplicationUtil.invokeLater with the model's default test file,
        // and doWrite chooses the final target. The file is opened afterwards when isOpen is set.
        File originTestFile = FileUtil.getTestFile(model);
        ApplicationUtil.invokeLater(() -> doWrite(originTestFile, model, code));
        if (isOpen) {
            generator.openFile(originTestFile, model);
        }
    }

    /**
     * 获取异常的堆栈信息
     *
     * @param throwable Throwable
     * @return String
     */
    public static String getFailedInfo(Throwable throwable) {
        // Builds a JSON object with "cause", the throwable's toString, and "stackTrace". Only
        // frames whose class name starts with the plugin's own package prefix are kept. Causes of
        // the throwable are not included.
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("cause", throwable.toString());
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        List<String> traces = new ArrayList<>();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().startsWith("com.huawei.utcore")) {
                traces.add(element.toString());
            }
        }
        infoMap.put("stackTrace", traces);
        return Constant.GSON.toJson(infoMap);
    }

    /**
     * 将生成的测试代码写入到测试文件中
     *
     * @param originTestFile 测试文件
     * @param model GenerateTestsModel
     * @param content 测试代码
     * @return boolean
     */
    public static boolean doWrite(File originTestFile, GenerateTestsModel model, String content) {
        // There are three cases. An existing file in CREATE mode is left alone, and the code goes
        // to a new file named by the model's test class name. An existing file in any other mode
        // has its document text replaced, committed and saved. A missing file is created at the
        // default path.
        if (originTestFile.exists() && model.getWriteMode() == WriteMode.CREATE) {
            String testDirectory = model.getTestDirectory();
            String testPackageName = model.getTestPackageName();
            String name = model.getTestClassName();
            String path = testPackageName.replace(".", "/") + "/" + name + ".java";
            File testFile = new File(Paths.get(testDirectory, path).toString());
            return writeTestFile(testFile, content, model);
        } else if (originTestFile.exists() && model.getWriteMode() != WriteMode.CREATE) {
            VirtualFile oldVf = FileUtils.getVirtualFile(originTestFile, true);
            if (oldVf != null && oldVf.isValid()) {
                Document document = FileDocumentManager.getInstance().getDocument(oldVf);
                ApplicationUtil.runWriteAction(() -> {
                    if (document == null) {
                        return;
                    }
                    document.setText(content);
                    PsiDocumentManager.getInstance(model.getProject()).commitDocument(document);
                    FileDocumentManager.getInstance().saveDocument(document);
                });
            }
            updateCopyright(originTestFile, model);
            return true;
        } else {
            return writeTestFile(originTestFile, content, model);
        }
    }

    private static boolean writeTestFile(File testFile, String content, GenerateTestsModel model) {
        boolean isOk = FileUtils.writeFile(testFile, content);
        if (!isOk) {
            String msg = I18nBundle.message("ut.write.test.file.failed");
            CommonUtil.notificationError(msg, model.getProject());
            return false;
        }
        updateCopyright(testFile, model);
        return true;
    }

    /**
     * 生成自定义版权信息
     *
     * @param testFile File
     * @param model GenerateTestsModel
     */
    private static void updateCopyright(File testFile, GenerateTestsModel model) {
        VirtualFile file = FileUtils.getVirtualFile(testFile, true);
        if (file == null) {
            return;
        }
        FileUtils.forceSyncRefresh(file);

        Project project = model.getProject();
        PsiFile testPsiFile = ReadAction.compute(() -> FileUtils.getPsiFile(file, project));
        CopyrightProfile copyrightOptions = CopyrightManager.getInstance(project).getCopyrightOptions(testPsiFile);
        com.intellij.openapi.module.Module module = ModuleUtilCore.findModuleForFile(model.getSrcClass().getContainingFile());
        if (copyrightOptions != null && module != null) {
            WriteCommandAction.runWriteCommandAction(
                project,
                () -> new UpdateCopyrightProcessor(project, module, testPsiFile).run()
            );
        }
    }

    /**
     * Blocks until indexing tasks that were already submitted have finished, running the wait
     * through ApplicationUtil.invokeAndWait.
     */
    public static void waitForSubmittedTasksReady(Project project) {
        ApplicationUtil.invokeAndWait(() -> DumbService.getInstance(project).completeJustSubmittedTasks());
    }

    /**
     * 生成ut纠错时空参数的赋值
     *
     * @param psiElement PsiElement
     * @param psiType PsiType
     * @param isOverloaded boolean
     * @return String
     */
    public static String generateNullVarName(PsiElement psiElement, PsiType psiType, boolean isOverloaded) {
        // Returns the text used for a missing argument. An expression element keeps plain "null".
        // For an overloaded method, the null gets a cast that selects the overload, such as
        // "(String) null", or "(Object) null" for a type variable, while varargs keep plain
        // "null".
        String nullStr = "null";
        if (psiElement instanceof PsiExpression) {
            return nullStr;
        }

        if (isOverloaded) {
            PsiType rawType = psiType instanceof PsiArrayType ? psiType :  PsiTypeUtil.getRawType(psiType);
            String typeText = rawType.getPresentableText();
            if (PsiTypeUtil.isGenericsType(rawType)) {
                typeText = "Object";
            }
            if (psiType instanceof PsiEllipsisType) {
                return nullStr;
            }
            nullStr = "(" + typeText + ") " + nullStr;
        }
        return nullStr;
    }

    /**
     * 增加import
     *
     * @param imports List<String>
     * @param imp String
     */
    public static void addImport(Collection<String> imports, String imp) {
        // Skips blank names, names without a dot and names already present, then strips type
        // arguments, so "java.util.List<String>" is added as "java.util.List".
        if (StringUtils.isBlank(imp) || !imp.contains(".") || imports.contains(imp)) {
            return;
        }
        String impStr = imp;
        if (impStr.contains("<")) {
            impStr = impStr.split("<")[0];
        }
        imports.add(impStr);
    }

    /**
     * Applies the configured name style. Snake case converts camel names, except that a template
     * name is returned as is; any other style converts snake names to camel case.
     */
    public static String getTestMethodNameWithNameStyle(String name, boolean isTemplate) {
        String fixedName = name;
        String nameStyle = UTBotSettingsState.getInstance().getNameStyle();
        if (isTemplate && nameStyle.equals("snake case")) {
            return fixedName;
        }
        if (nameStyle.equals("snake case")) {
            fixedName = CommonContentUtil.camel2Snake(fixedName);
        } else {
            fixedName = CommonContentUtil.snake2Camel(fixedName);
        }
        return fixedName;
    }

    /**
     * With the "word" suffix setting, a name that matches CommonContentUtil.NAME_PATTERN has its
     * group 2 parsed as a number and replaced by CommonContentUtil.num2Word of it, with group 1
     * kept as the prefix.
     */
    public static String getTestMethodNameWithNameSuffix(String name) {
        String fixedName = name;
        String nameSuffix = UTBotSettingsState.getInstance().getTestcaseNameSuffix();
        if (nameSuffix.equals("word")) {
            Matcher matcher = CommonContentUtil.NAME_PATTERN.matcher(fixedName);
            if (matcher.matches()) {
                int numSuffix = Integer.parseInt(matcher.group(2));
                String wordSuffix = CommonContentUtil.num2Word(numSuffix);
                fixedName = matcher.group(1) + wordSuffix;
            }
        }
        return fixedName;
    }

    /**
     * Checks only the ASCII identifier shape: letters, digits and underscores, not starting with a
     * digit. "$" is rejected, and keywords are not checked.
     */
    public static boolean isValidVarNaming(String varName) {
        return varName.matches("^[a-zA-Z_][a-zA-Z0-9_]*$");
    }

    /**
     * Adds on-demand imports for the packages the content appears to use, then lets the IDE's
     * import optimiser keep only the imports actually needed. The whole sequence runs as one
     * undo-transparent write, with the document committed before and after the imports are added.
     */
    public static void optimizeImports(PsiJavaFile psiFile, String content) {
        List<String> lists = getFrameworkPackages(content);
        DocumentUtil.writeInRunUndoTransparentAction(() -> {
            CommonUtil.commitDocument(psiFile.getProject());
            addImports(psiFile, lists);
            CommonUtil.commitDocument(psiFile.getProject());
            new OptimizeImportsProcessor(psiFile.getProject(), psiFile).run();
        });
    }

    /**
     * 解析代码中依赖的包名
     *
     * @param content String
     * @return List<String>
     */
    private static List<String> getFrameworkPackages(String content) {
        // The package guesses come from plain substring tests. java.util and org.junit are always
        // added, org.mockito is added when the text contains "mock" or "when(", and the PowerMock
        // Mockito API is added when the text mentions PowerMock.
        List<String> results = new ArrayList<>();
        results.add("java.util");
        results.add("org.junit");
        if (content.contains("mock") || content.contains("when(")) {
            results.add("org.mockito");
        }
        if (content.contains("PowerMock")) {
            results.add("org.powermock.api.mockito");
        }
        return results;
    }

    /**
     * 对测试文件添加import
     *
     * @param psiFile PsiJavaFile
     * @param imports 包名列表
     */
    public static void addImports(PsiJavaFile psiFile, List<String> imports) {
        // Each name becomes an on-demand import, "import name.*;", appended inside a write action.
        // A file without an import list is left unchanged.
        PsiImportList importList = psiFile.getImportList();
        if (importList == null) {
            return;
        }
        WriteAction.run(() -> {
            for (String anImport : imports) {
                PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(psiFile.getProject());
                PsiImportStatement importStatement = elementFactory.createImportStatementOnDemand(anImport);
                importList.add(importStatement);
            }
        });
    }

    /**
     * With assertion messages enabled, JUnit 4 puts "message" first and JUnit 5 puts it last,
     * while AssertJ arguments stay unchanged because useAssertJ adds .as("message") instead; no
     * delta is added in that case. Otherwise JUnit 4 equality gets a delta for a float or double
     * literal, so "1.5f, result" becomes "1.5f, result,0.1f".
     */
    public static String generateAssertionArgs(String basicArgs, boolean isJUnit4, GenerateTestsModel model) {
        if (UTBotSettingsState.getInstance().getEnGenerateAssertMsg().equals("enabled")) {
            if (model.getAssertionFramework() == AssertionFrameworkEnum.ASSERTJ) {
                return basicArgs;
            } else {
                if (isJUnit4) {
                    return "\"message\", " + basicArgs;
                } else {
                    return basicArgs + ", \"message\"";
                }
            }
        }

        if (isJUnit4) {
            String expect = basicArgs.split(",")[0];
            if (ContentUtil.isFloat(expect)) {
                return basicArgs + "," + DELTA_FLOAT;
            } else if (ContentUtil.isDouble(expect)) {
                return basicArgs + "," + DELTA_DOUBLE;
            }
        }
        return basicArgs;
    }

    /**
     * Requires a trailing "f" and a successful Float.parseFloat, which accepts that suffix. "1.5f"
     * passes; "1.5" and "f" do not.
     */
    public static boolean isFloat(String input) {
        if (input == null || !input.endsWith("f")) {
            return false;
        }
        try {
            Float.parseFloat(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same rule with a trailing "d": "2.0d" passes and "2.0" fails.
     */
    public static boolean isDouble(String input) {
        if (input == null || !input.endsWith("d")) {
            return false;
        }
        try {
            Double.parseDouble(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds one assertion line for the model's framework. An expected value of "null" forces the
     * NULL type, which this code renders as assertNotNull on the result, or isNotNull in AssertJ.
     * THROW and NOT_THROW produce an opening "assertThrows(X, () -> {" or "assertDoesNotThrow(()
     * -> {" that is left open for the caller, and for JUnit 4 they produce an empty string.
     */
    public static String generateAssertion(AssertionEnum type, String result, String expect, boolean isJUnit4,
            GenerateTestsModel model) {
        StringBuilder assertion = new StringBuilder();
        boolean isGenAssertMsg = UTBotSettingsState.getInstance().getEnGenerateAssertMsg().equals("enabled");

        if ("null".equals(expect)) {
            type = AssertionEnum.NULL;
        }

        // Any assertion framework other than these two yields an empty string.
        if (model.getAssertionFramework() == AssertionFrameworkEnum.ASSERTJ) {
            useAssertJ(assertion, result, expect, type, isGenAssertMsg);
        } else if (model.getAssertionFramework() == AssertionFrameworkEnum.JUNIT) {
            if (type == AssertionEnum.EQUAL) {
                String args = generateAssertionArgs(expect + ", " + result, isJUnit4, model);
                assertion.append("assertEquals(").append(args).append(");");
            } else if (type == AssertionEnum.TRUE) {
                String args = generateAssertionArgs(result, isJUnit4, model);
                assertion.append("assertTrue(").append(args).append(");");
            } else if (type == AssertionEnum.FALSE) {
                String args = generateAssertionArgs(result, isJUnit4, model);
                assertion.append("assertFalse(").append(args).append(");");
            } else if (type == AssertionEnum.NULL) {
                String args = generateAssertionArgs(result, isJUnit4, model);
                assertion.append("assertNotNull(").append(args).append(");");
            } else if (type == AssertionEnum.NOT_THROW && !isJUnit4) {
                assertion.append("assertDoesNotThrow(() -> {");      // Only junit5 supports assertDoesNotThrow
            } else if (type == AssertionEnum.THROW && !isJUnit4) {
                assertion.append("assertThrows(");                   // Only junit5 supports assertThrows
                assertion.append(expect).append(", () -> {");
            } else if (type == AssertionEnum.INSTANCE) {
                String args = generateAssertionArgs(expect + ", " + result, isJUnit4, model);
                assertion.append("assertInstanceOf(").append(args).append(");");
            }
        }
        return assertion.toString();
    }

    /**
     * For exceptions, AssertJ uses assertThatExceptionOfType(X) with an optional .as("message")
     * placed before .isThrownBy, and the no-exception case opens
     * assertThatNoException().isThrownBy; both leave the lambda open. Every other type builds
     * assertThat(result) followed by the matching check, then .as("message") when messages are
     * enabled, except for NULL.
     */
    private static void useAssertJ(StringBuilder assertion, String result, String expect, AssertionEnum type,
            boolean isGenAssertMsg) {
        if (type == AssertionEnum.THROW) {
            assertion.append("assertThatExceptionOfType(")
                    .append(expect)
                    .append(")");
            if (UTBotSettingsState.getInstance().getEnGenerateAssertMsg().equals("enabled")) {
                assertion.append(".as(\"message\")");
            }
            assertion.append(".isThrownBy(() -> {");
        } else if (type == AssertionEnum.NOT_THROW) {
            assertion.append("assertThatNoException().isThrownBy(() -> {");
        } else {
            assertion.append("assertThat(").append(result).append(")");
            if (type == AssertionEnum.EQUAL) {
                assertion.append(".isEqualTo(").append(expect).append(")");
            } else if (type == AssertionEnum.TRUE) {
                assertion.append(".isTrue()");
            } else if (type == AssertionEnum.FALSE) {
                assertion.append(".isFalse()");
            } else if (type == AssertionEnum.NULL) {
                assertion.append(".isNotNull()");
            } else if (type == AssertionEnum.INSTANCE) {
                assertion.append(".isInstanceOf(").append(expect).append(")");
            }
            if (isGenAssertMsg && type != AssertionEnum.NULL) {
                assertion.append(".as(\"message\")");
            }
            assertion.append(";");
        }
    }

    /**
     * Joins the initiations' variable names with ", " in list order; an empty list gives "".
     */
    public static String generateArgs(List<Initiation> initiations) {
        StringBuilder builder = new StringBuilder();
        initiations.forEach(initiation -> {
            builder.append(initiation.getVarName());
            if (!CommonUtil.isLast(initiation, initiations)) {
                builder.append(", ");
            }
        });
        return builder.toString();
    }

    /**
     * Renders the test method for a single method. It builds a one-method model, then creates the
     * strategy, test file, mock framework and test framework from it in that order. A method
     * without a containing class yields an Optional holding "", not an empty Optional.
     */
    public static Optional<String> getTestMethod(PsiMethod psiMethod) {
        PsiClass targetClass = psiMethod.getContainingClass();
        if (targetClass == null) {
            return Optional.of("");
        }
        GenerateTestsModel model = new GenerateTestsModel(targetClass);
        model.addMethod(psiMethod);
        GenerationStrategy generationStrategy = GenerationStrategy.generateStrategy(model);
        TestFile testFile = generationStrategy.generateTestFile(model);
        MockFramework mockFramework = MockFramework.generateFramework(model, testFile);
        TestFramework testFramework = TestFramework.generateFramework(model, mockFramework, testFile);
        return Optional.of(testFramework.generateTestMethod());
    }

    public static String getTestCodeWithoutUT(PsiClass psiClass) {
        // When the class has no test file, a fresh skeleton is generated instead; a virtual or PSI
        // file that cannot be resolved yields "".
        Optional<File> optionalFile = IncrementalUtil.getTestFile(psiClass);
        if (optionalFile.isEmpty()) {
            return generateCodeWithoutUT(psiClass);
        }
        File testFile = optionalFile.get();
        VirtualFile virtualFile = FileUtils.getVirtualFile(testFile, true);
        if (virtualFile == null) {
            return "";
        }
        PsiFile psiTestFile = FileUtils.getPsiFile(virtualFile, psiClass.getProject());
        StringBuilder code = new StringBuilder();
        if (psiTestFile == null) {
            return "";
        }
        // Copies the test file's text leaf by leaf while skipping comments, Javadoc and every
        // method annotated with the JUnit 4 or JUnit 5 Test annotation, which keeps the class
        // structure, fields and helper methods.
        psiTestFile.accept(new PsiElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                super.visitElement(element);
                if (element instanceof LeafPsiElement && !(element instanceof PsiComment)) {
                    code.append(element.getText());
                } else if (!(element instanceof PsiMethod
                        && (((PsiMethod) element).hasAnnotation("org.junit.jupiter.api.Test")
                        || ((PsiMethod) element).hasAnnotation("org.junit.Test")))) {
                    // Javadoc comments are composite elements, so they are skipped together with
                    // their children; otherwise their leaves would be copied.
                    if (element instanceof PsiDocComment) {
                        return;
                    }
                    element.acceptChildren(this);
                }
            }
        });
        // Collapses whitespace-only lines left behind by skipped members, so "\n    \n" becomes
        // "\n".
        String regex = "[\r|\n]\\s+\n";
        return code.toString().trim().replaceAll(regex, "\n");
    }

    /**
     * lineNum is 1-based. The offset of the last character on that line locates the enclosing
     * expression statement. Only calls into JUnit 5 Assertions or JUnit 4 Assert produce an edit,
     * and getReplaceInfo computes it.
     */
    public static Optional<ReplaceInfo> calcReplaceAssertValueInfo(PsiFile psiFile, int lineNum, String actual) {
        Document document = ReadAction.compute(() ->
                FileDocumentManager.getInstance().getDocument(psiFile.getVirtualFile())
        );
        int end = document.getLineEndOffset(lineNum - 1);
        PsiElement element = psiFile.findElementAt(end - 1);
        PsiExpressionStatement statement = ReadAction.compute(() -> PsiTreeUtil.getParentOfType(element,
                PsiExpressionStatement.class));
        if (statement == null) {
            return Optional.empty();
        }
        PsiExpression expression = statement.getExpression();
        if (expression instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) expression;
            PsiMethod method = ReadAction.compute(methodCallExpression::resolveMethod);
            if (method != null && method.getContainingClass() != null) {
                String qualifiedName = method.getContainingClass().getQualifiedName();
                return getReplaceInfo(actual, qualifiedName, methodCallExpression);
            }
        }
        return Optional.empty();
    }

    public static List<ReplaceInfo> calcAssertThrow(PsiFile psiFile, int lineNum, String exception) {
        List<ReplaceInfo> replaceInfos = replaceImport(psiFile, exception);

        Document document = FileDocumentManager.getInstance().getDocument(psiFile.getVirtualFile());
        if (document == null) {
            return replaceInfos;
        }
        int end = document.getLineEndOffset(lineNum - 1);
        PsiElement element = psiFile.findElementAt(end - 1);
        PsiMethod psiMethod = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
        if (psiMethod == null) {
            return replaceInfos;
        }

        String simpleName = exception.substring(exception.lastIndexOf(".") + 1);
        String testAssert = findAssertClassName(psiFile);
        if (testAssert.equals("Assert")) {
            PsiAnnotation annotation = psiMethod.getAnnotation("org.junit.Test");
            if (annotation != null) {
                TextRange textRange = annotation.getTextRange();
                String replaceStr = "@Test(expected = " + exception + ".class)";
                ReplaceInfo replaceInfoStart = new ReplaceInfo(
                        textRange.getStartOffset(),
                        textRange.getEndOffset(),
                        replaceStr,
                        true
                );
                replaceInfos.add(replaceInfoStart);
            }
        } else {
            getAssertThrowsStartReplaceInfo(psiMethod, simpleName).ifPresent(replaceInfos::add);
            getAssertThrowsEndReplaceInfo(psiMethod).ifPresent(replaceInfos::add);
        }

        return replaceInfos;
    }

    @NotNull
    private static Optional<ReplaceInfo> getAssertThrowsStartReplaceInfo(PsiMethod psiMethod, String simpleName) {
        // getFirstBodyElement is the element after the opening brace. When it is whitespace, the
        // insertion goes at its end, just before the first statement. The range is empty, so the
        // edit is a pure insertion.
        if (psiMethod.getBody() != null && psiMethod.getBody().getFirstBodyElement() != null) {
            PsiElement firstBodyElement = psiMethod.getBody().getFirstBodyElement();
            int startOffset;
            if (firstBodyElement instanceof PsiWhiteSpace) {
                startOffset = firstBodyElement.getTextRange().getEndOffset();
            } else {
                startOffset = firstBodyElement.getTextRange().getStartOffset();
            }
            String assertStatementStart = "assertThrows(" + simpleName + ".class, () -> {\n        ";
            return Optional.of(
                new ReplaceInfo(
                    startOffset,
                    startOffset,
                    assertStatementStart,
                    true
                ));
        } else {
            return Optional.empty();
        }
    }

    @NotNull
    private static Optional<ReplaceInfo> getAssertThrowsEndReplaceInfo(PsiMethod psiMethod) {
        // Mirror of the start insertion: the closing "});" goes before the trailing whitespace, so
        // it sits right after the last statement.
        if (psiMethod.getBody() != null && psiMethod.getBody().getLastBodyElement() != null) {
            PsiElement lastBodyElement = psiMethod.getBody().getLastBodyElement();
            int endOffset;
            if (lastBodyElement instanceof PsiWhiteSpace) {
                endOffset = lastBodyElement.getTextRange().getStartOffset();
            } else {
                endOffset = lastBodyElement.getTextRange().getEndOffset();
            }
            String asserStatementEnd = "\n        });";
            return Optional.of(
                new ReplaceInfo(
                    endOffset,
                    endOffset,
                    asserStatementEnd,
                    true
                ));
        } else {
            return Optional.empty();
        }
    }

    public static List<ReplaceInfo> removeAssertThrow(PsiFile psiFile, int lineNum) {
        List<ReplaceInfo> replaceInfos = replaceImport(psiFile, "");

        Document document = FileDocumentManager.getInstance().getDocument(psiFile.getVirtualFile());
        if (document == null) {
            return replaceInfos;
        }

        int end = document.getLineEndOffset(lineNum - 1);
        PsiElement element = psiFile.findElementAt(end - 1);
        PsiMethod psiMethod = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
        if (psiMethod == null) {
            return replaceInfos;
        }

        PsiAnnotation annotation = psiMethod.getAnnotation("org.junit.Test");
        if (annotation != null) {
            TextRange textRange = annotation.getTextRange();
            String replaceStr = "@Test";
            ReplaceInfo replaceInfoStart = new ReplaceInfo(
                    textRange.getStartOffset(),
                    textRange.getEndOffset(),
                    replaceStr,
                    true
            );
            replaceInfos.add(replaceInfoStart);
            return replaceInfos;
        }

        PsiTreeUtil.findChildrenOfType(psiMethod, PsiExpressionStatement.class).forEach(state -> {
            // CommonPsiUtil.getStartLineNum must use the same numbering as lineNum, or no
            // statement is matched.
            int lineNumber = CommonPsiUtil.getStartLineNum(state);
            if (lineNumber == lineNum) {
                String testAssert = findAssertClassName(psiFile);
                // When Assertions is in use, an assertThrows call becomes assertDoesNotThrow by
                // replacing the text from the call start up to the lambda, which drops the
                // exception class argument. So "assertThrows(X.class, () -> {...})" becomes
                // "assertDoesNotThrow(() -> {...})". Without such a call, removeAssertThrow
                // unwraps the statement.
                PsiTreeUtil.findChildrenOfAnyType(state, PsiMethodCallExpression.class).stream()
                        .filter(exp -> testAssert.equals("Assertions"))
                        .filter(exp -> "assertThrows".equals(exp.getMethodExpression().getReferenceName()))
                        .findFirst().ifPresentOrElse(
                    exp -> Arrays.stream(exp.getArgumentList().getExpressions()).forEach(arg -> {
                        if (arg instanceof PsiLambdaExpression) {
                            int startOffset = arg.getTextRange().getStartOffset();
                            ReplaceInfo replaceInfoEnd = new ReplaceInfo(exp.getTextRange().getStartOffset(),
                                    startOffset, "assertDoesNotThrow(", false);
                            replaceInfos.add(replaceInfoEnd);
                        }
                    }),
                    () -> {
                        ReplaceInfo replaceInfoEnd = removeAssertThrow(state);
                        replaceInfos.add(replaceInfoEnd);
                    });
            }
        });

        return replaceInfos;
    }

    /**
     * Unwraps a statement. When it contains a code block, the first block's text without its outer
     * braces replaces the whole statement. Otherwise the first call not named assertThrows, in
     * PsiTreeUtil's search order, replaces it, with ";" added if missing. Example:
     * "assertThrows(X.class, () -> foo.bar());" becomes "foo.bar();".
     */
    private static ReplaceInfo removeAssertThrow(PsiExpressionStatement state) {
        TextRange textRange = state.getTextRange();
        String text = state.getText();
        Collection<PsiCodeBlock> psiCodeBlocks = PsiTreeUtil.findChildrenOfAnyType(state, PsiCodeBlock.class);
        if (!psiCodeBlocks.isEmpty() && psiCodeBlocks.toArray()[0] instanceof PsiCodeBlock) {
            PsiCodeBlock psiCodeBlock = (PsiCodeBlock) psiCodeBlocks.toArray()[0];
            text = psiCodeBlock.getText();
            text = removeStart(text);
            text = removeEnd(text);
        } else {
            AtomicReference<String> atomicText = new AtomicReference<>(text);
            PsiTreeUtil.findChildrenOfAnyType(state, PsiMethodCallExpression.class).stream()
                    .filter(exp -> !"assertThrows".equals(exp.getMethodExpression().getReferenceName()))
                    .findFirst().ifPresent(exp -> atomicText.set(exp.getText()));
            text = atomicText.get();
            if (!text.endsWith(";")) {
                text += ";";
            }
        }
        return new ReplaceInfo(textRange.getStartOffset(), textRange.getEndOffset(), text, false);
    }

    /**
     * Removes one leading "{"; text that does not start with it is returned unchanged.
     */
    private static String removeStart(String text) {
        if (text.startsWith("{")) {
            text = text.substring(1);
        }
        if (text.isEmpty()) {
            text = "";
        }
        return text;
    }

    private static String removeEnd(String text) {
        if (text.endsWith("}")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty()) {
            text = "";
        }
        return text;
    }

    /**
     * Returns insertions at the end of the import list: an import of the exception unless it is
     * blank or in java.lang, followed by a static wildcard import of the JUnit 5 Assertions or
     * JUnit 4 Assert members, chosen by findAssertClassName. Non-Java files and files without an
     * import list give an empty list.
     */
    public static List<ReplaceInfo> replaceImport(PsiFile psiFile, String exception) {
        List<ReplaceInfo> replaceInfos = new ArrayList<>();
        if (!(psiFile instanceof PsiJavaFile)) {
            return replaceInfos;
        }
        PsiImportList importList = ReadAction.compute(() -> ((PsiJavaFile) psiFile).getImportList());
        if (importList == null) {
            return replaceInfos;
        }
        int importOffset = importList.getTextRange().getEndOffset();
        if (StringUtils.isNoneBlank(exception) && !exception.startsWith("java.lang")) {
            replaceInfos.add(
                    new ReplaceInfo(importOffset, importOffset, "\nimport " + exception + ";", false));
        }

        String testAssert = findAssertClassName(psiFile);
        if (testAssert.equals("Assertions")) {
            replaceInfos.add(new ReplaceInfo(
                    importOffset,
                    importOffset,
                    "\nimport static org.junit.jupiter.api.Assertions.*;",
                    false));
        } else {
            replaceInfos.add(new ReplaceInfo(importOffset, importOffset, "\nimport static org.junit.Assert.*;", false));
        }

        return replaceInfos;
    }

    /**
     * Picks the assertion class from the file's imports. Any org.junit.jupiter import means
     * "Assertions"; otherwise an org.junit.Test import means "Assert". With neither it defaults to
     * "Assertions", and non-Java files give "".
     */
    private static String findAssertClassName(PsiFile psiFile) {
        if (!(psiFile instanceof PsiJavaFile)) {
            return "";
        }
        PsiImportList importList = ReadAction.compute(() -> ((PsiJavaFile) psiFile).getImportList());
        if (importList == null) {
            return "";
        }
        PsiImportStatement[] importStatements = ReadAction.compute(importList::getImportStatements);
        List<String> importLists = Stream.of(importStatements)
                .map(psiImportStatement -> ReadAction.compute(psiImportStatement::getQualifiedName))
                .distinct()
                .collect(Collectors.toList());

        if (importLists.stream().anyMatch(en -> en.startsWith("org.junit.jupiter"))) {
            return "Assertions";
        } else if (importLists.contains("org.junit.Test")) {
            return "Assert";
        } else {
            return "Assertions";
        }
    }

    /**
     * Rewrites an assertion so it agrees with the observed value. assertEquals gets its expected
     * value replaced, and paired assertions are flipped: assertNull and assertNotNull, assertTrue
     * and assertFalse, assertNotEquals to assertEquals, and assertArrayEquals to assertNotEquals.
     * assertThrows gets the actual exception class.
     */
    private static Optional<ReplaceInfo> getReplaceInfo(String actual, String qualifiedName,
            PsiMethodCallExpression methodCallExpression) {
        if (!"org.junit.jupiter.api.Assertions".equals(qualifiedName) && !"org.junit.Assert".equals(qualifiedName)) {
            return Optional.empty();
        }
        PsiMethod psiMethod = ReadAction.compute(methodCallExpression::resolveMethod);
        PsiExpressionList argumentList = methodCallExpression.getArgumentList();
        PsiExpression[] expressions = ReadAction.compute(argumentList::getExpressions);
        switch (psiMethod.getName()) {
            case "assertEquals":
                return replaceAssertEquals(expressions, actual, methodCallExpression);
            case "assertNull":
                return replaceMethod(methodCallExpression, "assertNull", "assertNotNull");
            case "assertNotNull":
                return replaceMethod(methodCallExpression, "assertNotNull", "assertNull");
            case "assertNotEquals":
                return replaceMethod(methodCallExpression, "assertNotEquals", "assertEquals");
            case "assertTrue":
                return replaceMethod(methodCallExpression, "assertTrue", "assertFalse");
            case "assertFalse":
                return replaceMethod(methodCallExpression, "assertFalse", "assertTrue");
            case "assertThrows":
                // The actual value follows Class.toString, so "class java.io.IOException" becomes
                // "java.io.IOException.class" before it replaces the first argument.
                if (actual.startsWith("class ")) {
                    actual = actual.substring(6) + ".class";
                } else {
                    actual += ".class";
                }
                if (expressions.length > 0 && expressions[0] instanceof PsiClassObjectAccessExpression) {
                    return replaceElement(expressions[0], actual);
                }
                break;
            case "assertArrayEquals":
                return replaceMethod(methodCallExpression, "assertArrayEquals", "assertNotEquals");
            default:
                return Optional.empty();
        }
        // Reached only from assertThrows whose first argument is not a class literal. That call
        // has no assertNull identifier, so the result is empty.
        return replaceMethod(methodCallExpression, "assertNull", "assertNotNull");
    }

    /**
     * A null actual turns the call into assertNull by replacing the text from the method
     * expression's first identifier through the first argument and the character after it, so
     * "assertEquals(5, result)" becomes "assertNull( result)". Otherwise a literal, a prefix
     * expression such as -1, or an enum constant in first position is replaced by the actual
     * value.
     */
    private static Optional<ReplaceInfo> replaceAssertEquals(PsiExpression[] expressions, String actual,
            PsiMethodCallExpression methodCallExpression) {
        if (expressions.length > 0 && "null".equals(actual)) {
            List<PsiIdentifier> identifiers = new ArrayList<>(
                    PsiTreeUtil.findChildrenOfAnyType(methodCallExpression.getMethodExpression(), PsiIdentifier.class));
            TextRange textRange = identifiers.get(0).getTextRange();
            int startOffset = textRange.getStartOffset();
            // The +1 takes in the character after the first argument, normally the comma.
            int endOffset = expressions[0].getTextRange().getEndOffset() + 1;
            return Optional.of(new ReplaceInfo(startOffset, endOffset, "assertNull(", true));
        }
        if (expressions.length > 0 && expressions[0] instanceof PsiLiteralExpression) {
            PsiLiteralExpression literalExpressions = (PsiLiteralExpression) expressions[0];
            return replaceElement(literalExpressions, actual);
        }
        if (expressions.length > 0 && expressions[0] instanceof PsiPrefixExpression) {
            PsiPrefixExpression prefixExpression = (PsiPrefixExpression) expressions[0];
            return replaceElement(prefixExpression, actual);
        }
        PsiExpression[] psiExpressions = ReadAction.compute(
                () -> methodCallExpression.getArgumentList().getExpressions());
        if (expressions.length > 0
                && psiExpressions[0] instanceof PsiReferenceExpression
                && PsiTypeUtil.isEnum(psiExpressions[0].getType())) {
            PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) psiExpressions[0];
            if (psiReferenceExpression.getType() != null) {
                // An enum actual arrives as the bare constant name, so it is qualified with the
                // enum type: "RED" becomes "Color.RED".
                actual = psiReferenceExpression.getType().getPresentableText() + "." + actual;
            }
            return replaceElement(psiReferenceExpression, actual);
        }
        return Optional.empty();
    }

    /**
     * Replaces the first identifier in the method expression whose text equals origin, leaving a
     * qualifier such as Assertions in place. No match gives an empty result.
     */
    private static Optional<ReplaceInfo> replaceMethod(PsiMethodCallExpression methodCallExpression, String origin,
            String target) {
        Collection<PsiIdentifier> collection = ReadAction.compute(
                () -> PsiTreeUtil.findChildrenOfAnyType(methodCallExpression.getMethodExpression(), PsiIdentifier.class));
        List<PsiIdentifier> identifiers = new ArrayList<>(collection);
        List<PsiIdentifier> assertNotNulls = identifiers.stream().filter(en -> en.getText().equals(origin))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(assertNotNulls)) {
            return replaceElement(assertNotNulls.get(0), target);
        }
        return Optional.empty();
    }

    /**
     * Builds a highlighted edit over the element. For an expression, the value is Java-escaped,
     * and it is quoted when the element is String-typed or the value looks like a default
     * Object.toString, so actual hello on a String argument becomes "hello" with quotes. A null
     * value becomes the text null.
     */
    private static Optional<ReplaceInfo> replaceElement(PsiElement element, String replaceStr) {
        TextRange textRange = element.getTextRange();
        int startOffset = textRange.getStartOffset();
        int endOffset = textRange.getEndOffset();
        String content = replaceStr;
        if (replaceStr != null && element instanceof PsiExpression) {
            PsiExpression elt = (PsiExpression) element;
            content = StringEscapeUtils.escapeJava(content);
            if ((elt.getType() != null && "java.lang.String".equals(elt.getType().getCanonicalText()))
                    || content.startsWith("java.lang.Object@")) {
                content = "\"" + content + "\"";
            }
        } else if (replaceStr == null) {
            content = "null";
        }
        return Optional.of(new ReplaceInfo(startOffset, endOffset, content, true));
    }

    /**
     * Applies all edits in one write command on the opened editor. Edits are sorted by start
     * offset; the sort is stable, so insertions at the same offset keep their list order. Each
     * edit is shifted by preOffset, the running length change: replacing 10..12 with "abcd" adds
     * 2, so an edit at 20 is applied at 22. Afterwards the file is reformatted, imports are
     * optimised and a further reformat is scheduled.
     */
    public static void batchReplaceAndHighlight(PsiFile testFile, List<ReplaceInfo> replaceInfos) {
        WriteCommandAction.runWriteCommandAction(testFile.getProject(), () -> {
            Editor editor = EditorHelper.openInEditor(testFile);
            Document document = editor.getDocument();
            int preOffset = 0;
            List<ReplaceInfo> collect = replaceInfos.stream()
                    .sorted(Comparator.comparing(ReplaceInfo::getStartOffset))
                    .collect(Collectors.toList());
            for (ReplaceInfo replaceInfo : collect) {
                int start = replaceInfo.getStartOffset() + preOffset;
                int end = replaceInfo.getEndOffset() + preOffset;
                document.replaceString(start, end, replaceInfo.getReplaceText());
                ArrayList<RangeHighlighter> highlighters = new ArrayList<>();
                String replaceText = replaceInfo.getReplaceText();
                // The highlight covers the inserted text without its leading and trailing
                // whitespace; "\nimport x;" inserted at offset 100 is highlighted from 101 to 110.
                int highlightEnd = start + replaceText.stripTrailing().length();
                int highlightStart = start + replaceText.length() - replaceText.stripLeading().length();
                if (replaceInfo.isHighlight()) {
                    HighlightManager.getInstance(testFile.getProject()).addRangeHighlight(editor, highlightStart,
                            highlightEnd, EditorColors.LIVE_TEMPLATE_ATTRIBUTES, false, highlighters);
                }
                // end - start is taken from the shifted values, so it equals the original range
                // length.
                preOffset += replaceInfo.getReplaceText().length() - (end - start);
            }
            AbstractLayoutCodeProcessor processor = new ReformatCodeProcessor(testFile.getProject(), testFile, null,
                    false);
            processor = new OptimizeImportsProcessor(processor);
            processor.runWithoutProgress();
            CodeStyleManager.getInstance(testFile.getProject()).scheduleReformatWhenSettingsComputed(testFile);
        });
    }

    /**
     * Renders a call with one matcher per parameter and adds imports to the caller's set. For
     * example, foo(String s, List<Integer> l) gives "foo(anyString(),
     * ArgumentMatchers.<Integer>anyList())" when PsiTypeUtil.hasGenericType holds for the list
     * parameter.
     */
    public static String generateInvocation(PsiMethod psiMethod, Set<String> imports) {
        String args = Stream.of(psiMethod.getParameterList().getParameters())
                .map(psiParameter -> {
                    PsiType parameterType = psiParameter.getType();
                    boolean hasGenericType = PsiTypeUtil.hasGenericType(parameterType);
                    return ContentUtil.constructAnyMethod(parameterType, hasGenericType, imports);
                }).collect(Collectors.joining(", "));
        return String.format("%s(%s)", psiMethod.getName(), args);
    }

    /**
     * Produces text such as "Mockito.doCallRealMethod().when(myService).foo(anyString());", with
     * the variable name taken from PsiClassUtil.getClassVarName.
     */
    public static String generateDoCallRealMethod(PsiClass psiClass, String invocation) {
        String classVarName = PsiClassUtil.getClassVarName(psiClass);
        return String.format("Mockito.doCallRealMethod().when(%s).%s;", classVarName, invocation);
    }

    /**
     * Parses a package or import line as a package reference and any other line as a statement,
     * deletes the comment elements from that parsed copy and returns its text. On any exception,
     * the line is returned unchanged.
     */
    public static String removeComment(String lineCode, @NotNull Project project) {
        try {
            PsiElementFactory factory = PsiElementFactory.getInstance(project);
            if (lineCode.startsWith("package ") || lineCode.startsWith("import ")) {
                PsiJavaCodeReferenceElement referenceElement = ReadAction.compute(
                        () -> factory.createPackageReferenceElement(lineCode));
                ReadAction.compute(() -> PsiTreeUtil.findChildrenOfType(referenceElement, PsiComment.class))
                        .forEach(PsiComment::delete);
                return referenceElement.getText();
            }
            PsiStatement statement = ReadAction.compute(() -> factory.createStatementFromText(lineCode, null));
            ReadAction.compute(() -> PsiTreeUtil.findChildrenOfType(statement, PsiComment.class))
                    .forEach(PsiComment::delete);
            return ReadAction.compute(statement::getText);
        } catch (Exception e) {
            LogUtil.error("removeComment error", e);
            return lineCode;
        }
    }

    /**
     * especial logic to fix text
     *
     * @param text input text
     * @return after process text
     */
    public static String postProcessByText(String text) {
        AtomicReference<String> reference = new AtomicReference<>(text);
        // HTML entities are decoded first, so "&lt;" becomes "<". The regex below runs on the
        // original text, while replacements apply to the decoded copy.
        String replacedEscape = StringEscapeUtils.unescapeHtml4(text);
        if (!text.equals(replacedEscape)) {
            LogUtil.info("unescapeHtml4 for text");
            reference.set(replacedEscape);
        }
        // test method names containing spaces get the spaces removed
        Matcher matcher = TEST_NAME.matcher(text);
        List<String> replaceList = new ArrayList<>();
        while (matcher.find()) {
            // For "void should return value()", group 1 is "should return value", and the header
            // becomes "void shouldreturnvalue()"; names without spaces are skipped.
            String group = matcher.group(1);
            if (group.contains(" ")) {
                replaceList.add(group);
            }
        }
        String replaced = replacedEscape;
        for (String replace : replaceList) {
            // The name is quoted so it is matched literally, and only its first occurrence is
            // changed.
            replaced = replaced.replaceFirst(Pattern.quote(replace), Matcher.quoteReplacement(replace.replaceAll(" ", "")));
            String finalReplaced = replaced;
            reference.set(finalReplaced);
        }
        return reference.get();
    }

    /**
     * get similar code from test before and after
     *
     * @param project project
     * @param original original code (exclude UT)
     * @param before after code before save
     * @param after after code
     * @return similar code
     */
    public static String getSimilarContent(Project project, String original, String before, String after) {
        // Parses the three texts as Java files, deletes from the before and after files every
        // method whose name appears in the original class (overloads with that name included), and
        // compares the remaining texts with CommonUtil.getSimilarContent. Each text must declare
        // at least one class, because the first class is read directly.
        String fileName = "TempOriCodeGenerationFile.java";
        PsiFile originalFile = PsiFileUtil.createPsiJavaFile(project, fileName, original);
        PsiFile beforeFile = PsiFileUtil.createPsiJavaFile(project, fileName, before);
        PsiFile afterFile = PsiFileUtil.createPsiJavaFile(project, fileName, after);
        if (!(originalFile instanceof PsiJavaFile) || !(beforeFile instanceof PsiJavaFile)
                || !(afterFile instanceof PsiJavaFile)) {
            return "";
        }
        PsiJavaFile originalJavaFile = (PsiJavaFile) originalFile;
        PsiJavaFile beforeJavaFile = (PsiJavaFile) beforeFile;
        PsiJavaFile afterJavaFile = (PsiJavaFile) afterFile;

        PsiClass originalJavaFileClass = originalJavaFile.getClasses()[0];
        List<String> names = Stream.of(originalJavaFileClass.getMethods()).map(PsiMethod::getName)
                .collect(Collectors.toList());
        PsiClass beforeJavaFileClass = beforeJavaFile.getClasses()[0];
        Stream.of(beforeJavaFileClass.getMethods()).forEach(psiMethod -> {
            String name = psiMethod.getName();
            if (names.contains(name)) {
                // Each deletion runs in its own write command.
                WriteCommandAction.runWriteCommandAction(project, psiMethod::delete);
            }
        });

        PsiClass afterJavaFileClass = afterJavaFile.getClasses()[0];
        Stream.of(afterJavaFileClass.getMethods()).forEach(psiMethod -> {
            String name = psiMethod.getName();
            if (names.contains(name)) {
                WriteCommandAction.runWriteCommandAction(project, psiMethod::delete);
            }
        });
        return CommonUtil.getSimilarContent(beforeFile.getText(), afterFile.getText());
    }
}
