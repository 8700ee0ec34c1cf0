/*
 * Finds which methods of a source class are not yet exercised by its existing test class, so that
 * tests can be generated only for those. getUncoveredMethods first locates the test file across
 * the test source roots and loads its class. It then builds a map from "verb:uri" keys to the
 * source class's Spring request-mapped methods. Each test method is scanned: if it calls a
 * MockMvcRequestBuilders verb method, the request key marks the matching controller method as
 * covered; otherwise every directly called source method is marked. The source methods that were
 * never marked are returned.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.java.codegen.LanguageSuffixEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * 用于增量生成测试类
 */
public class IncrementalUtil {

    /**
     * 查询测试类中未覆盖的方法
     *
     * @param sourceClass    源类
     * @param languageSuffix 语言后缀
     * @return 测试未覆盖的方法列表
     */
    public static List<PsiMethod> getUncoveredMethods(PsiClass sourceClass, LanguageSuffixEnum languageSuffix) {
        List<String> testSources = FileUtil.getTestSourcesOrDefault(sourceClass);
        Optional<File> testFile = getTestFile(testSources, sourceClass, languageSuffix);

        // No test file, or a candidate path that does not exist on disk, yields an empty list, so
        // nothing is reported as uncovered.
        if (testFile.isEmpty() || !testFile.get().exists()) {
            return new ArrayList<>();
        }

        List<PsiMethod> sourceMethods = PsiMethodUtil.getValidMethods(sourceClass);

        Optional<PsiClass> optional = PsiClassUtil.getValidClass(testFile.get(), sourceClass.getProject());
        // The test file exists but no class could be read from it, so every valid source method
        // counts as uncovered.
        if (optional.isEmpty()) {
            return sourceMethods;
        }
        PsiClass testClass = optional.get();

        return uncoveredJavaMethods(testClass, sourceMethods, sourceClass);
    }

    /**
     * 返回测试类未覆盖的JAVA方法
     *
     * @param testClass 测试类
     * @param sourceMethods 源类中方法
     * @param sourceClass 源类
     * @return 未覆盖的方法列表
     */
    private static List<PsiMethod> uncoveredJavaMethods(PsiClass testClass,
                                                        List<PsiMethod> sourceMethods,
                                                        PsiClass sourceClass) {
        Set<PsiMethod> covered = new HashSet<>();
        Map<String, PsiMethod> controllerMappings = getControllerMappings(sourceClass);
        // PSI reads are wrapped in ReadAction.compute here and below so they can run off the
        // read-action thread.
        PsiMethod[] testClassMethods = ReadAction.compute(testClass::getMethods);
        for (PsiMethod method : testClassMethods) {
            // Each test method adds to the shared covered set; the source methods never added to
            // it form the result.
            coveredJavaMethods(method, sourceMethods, covered, controllerMappings);
        }
        // 未覆盖的方法
        return sourceMethods
                .stream()
                .filter(en -> covered.stream().noneMatch(en::equals))
                .collect(Collectors.toList());
    }

    // 构建映射关系
    private static Map<String, PsiMethod> getControllerMappings(PsiClass sourceClass) {
        // Keys are a lowercase verb plus ':' plus the joined URI, such as "get:/users", or
        // "noMapping:" plus the method name when no mapping annotation is present.
        Map<String, PsiMethod> methodMap = new HashMap<>();
        PsiMethod[] methods = ReadAction.compute(() -> sourceClass.getMethods());
        PsiAnnotation requestMapping = ReadAction.compute(() ->
                sourceClass.getAnnotation("org.springframework.web.bind.annotation.RequestMapping"));
        for (PsiMethod method : methods) {
            // The URI starts empty and takes the class-level RequestMapping prefix only when the
            // class carries that annotation.
            String uri = "";
            if (requestMapping != null) {
                uri = ContentUtil.connectUri(uri, requestMapping, method);
            }
            PsiAnnotation methodRequestMapping = ReadAction.compute(() ->
                    method.getAnnotation("org.springframework.web.bind.annotation.RequestMapping"));
            PsiAnnotation methodGetMapping = ReadAction.compute(() ->
                    method.getAnnotation("org.springframework.web.bind.annotation.GetMapping"));
            PsiAnnotation methodPostMapping = ReadAction.compute(() ->
                    method.getAnnotation("org.springframework.web.bind.annotation.PostMapping"));
            PsiAnnotation methodPatchMapping = ReadAction.compute(() ->
                    method.getAnnotation("org.springframework.web.bind.annotation.PatchMapping"));
            PsiAnnotation methodDeleteMapping = ReadAction.compute(() ->
                    method.getAnnotation("org.springframework.web.bind.annotation.DeleteMapping"));
            PsiAnnotation methodPutMapping = ReadAction.compute(() ->
                    method.getAnnotation("org.springframework.web.bind.annotation.PutMapping"));


            // 处理方法级注解
            if (methodRequestMapping != null) {
                // The verb is resolved from the method-level annotation, and the key is then built
                // with the class prefix computed above.
                Map<String, PsiMethod> methodLevel = new HashMap<>();
                // Only the verb part of the key written into methodLevel is reused, because that
                // key was built from an empty prefix.
                resolveMethodRequestMapping(methodLevel, methodRequestMapping, method);
                String fullUri = ContentUtil.connectUri(uri, methodRequestMapping, method);
                for (String key : methodLevel.keySet()) {
                    // Worked case: for a key "post:/x", indexOf(':') + 1 is 5, so the substring is
                    // "post:", and fullUri is appended after it.
                    methodMap.put(key.substring(0, key.indexOf(':') + 1) + fullUri, method);
                }
            } else if (methodGetMapping != null) {
                // The else-if chain gives each method one entry; when several mapping annotations
                // are present, the first in the order RequestMapping, Get, Post, Patch, Delete,
                // Put wins.
                uri = ContentUtil.connectUri(uri, methodGetMapping, method);
                methodMap.put("get:" + uri, method);
            } else if (methodPostMapping != null) {
                uri = ContentUtil.connectUri(uri, methodPostMapping, method);
                methodMap.put("post:" + uri, method);
            } else if (methodPatchMapping != null) {
                uri = ContentUtil.connectUri(uri, methodPatchMapping, method);
                methodMap.put("patch:" + uri, method);
            } else if (methodDeleteMapping != null) {
                uri = ContentUtil.connectUri(uri, methodDeleteMapping, method);
                methodMap.put("delete:" + uri, method);
            }  else if (methodPutMapping != null) {
                uri = ContentUtil.connectUri(uri, methodPutMapping, method);
                methodMap.put("put:" + uri, method);
            } else {
                // Overloads share one "noMapping:" key, so a later overload replaces an earlier
                // one; these keys never match a MockMvc key, whose verb is one of get, post, put,
                // patch or delete.
                methodMap.put("noMapping:" + method.getName(), method);
            }
        }
        return methodMap;
    }

    /**
     * Puts exactly one entry into methodMap, keyed by the verb taken from the annotation's method
     * attribute.
     */
    private static void resolveMethodRequestMapping(Map<String, PsiMethod> methodMap,
                                                    PsiAnnotation methodRequestMapping,
                                                    PsiMethod method) {
        // The URI is built from an empty prefix, so the key carries no class-level path.
        String uri = "";
        PsiAnnotationMemberValue methodValue = methodRequestMapping.findAttributeValue("method");
        uri = ContentUtil.connectUri(uri, methodRequestMapping, method);
        // A null method attribute is read as GET.
        if (methodValue == null) {
            methodMap.put("get:" + uri, method);
            return;
        }
        // The match is on the attribute's exact source text; any text other than the four listed,
        // including an array form, falls through to GET.
        switch (methodValue.getText()) {
            case "RequestMethod.POST":
                methodMap.put("post:" + uri, method);
                break;
            case "RequestMethod.PUT":
                methodMap.put("put:" + uri, method);
                break;
            case "RequestMethod.PATCH":
                methodMap.put("patch:" + uri, method);
                break;
            case "RequestMethod.DELETE":
                methodMap.put("delete:" + uri, method);
                break;
            default:
                methodMap.put("get:" + uri, method);
                break;
        }
    }

    /**
     * A test method that issues a MockMvc request is credited only with the mapped controller
     * method; its direct calls are not inspected.
     */
    private static void coveredJavaMethods(PsiMethod method, List<PsiMethod> sourceMethods,
                                           Set<PsiMethod> covered, Map<String, PsiMethod> controllerMappings) {
        Optional<String> testMappings = getJavaTestMappings(method);
        if (testMappings.isPresent()) {
            // A key with no matching controller method makes get return null, and that null never
            // equals a source method, so the final filter is unaffected.
            covered.add(controllerMappings.get(testMappings.get()));
        } else {
            // 获取直接调用的方法
            coveredNoMappingMethods(method, sourceMethods, covered);
        }
    }

    /**
     * 覆盖直接调用的方法
     *
     * @param method        测试方法
     * @param sourceMethods 源类方法
     * @param covered       已经覆盖到的方法
     */
    private static void coveredNoMappingMethods(PsiMethod method, List<PsiMethod> sourceMethods,
                                                Set<PsiMethod> covered) {
        // The recursive visitor reaches every nested element, including calls inside lambdas and
        // anonymous classes.
        method.accept(new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // 如果找到方法调用表达式
                if (element instanceof PsiMethodCallExpression) {
                    PsiMethodCallExpression callExpression = (PsiMethodCallExpression) element;
                    PsiMethod calledMethod = callExpression.resolveMethod();
                    // Only calls that resolve to one of the valid source methods count; unresolved
                    // calls return null and are skipped.
                    if (calledMethod != null && sourceMethods.contains(calledMethod)) {
                        covered.add(calledMethod);
                    }
                }
                // 递归访问子元素
                super.visitElement(element);
            }
        });
    }

    /**
     * 从controller测试方法中解析出对应的url连接，
     *
     * @param testMethod 测试方法
     * @return url连接
     */
    private static Optional<String> getJavaTestMappings(PsiMethod testMethod) {
        // The first MockMvc request found in the test method decides the key; later requests in
        // the same method are not recorded.
        Optional<String> mockMvcUrl = Optional.empty();
        Collection<PsiMethodCallExpression> psiMethodCallExpressions = PsiTreeUtil.findChildrenOfType(testMethod,
                PsiMethodCallExpression.class);
        for (PsiMethodCallExpression callExpression : psiMethodCallExpressions) {
            // The cast gives the method reference an explicit ThrowableComputable target type for
            // ReadAction.compute.
            PsiMethod calledMethod = ReadAction.compute((ThrowableComputable<PsiMethod, RuntimeException>) callExpression::resolveMethod);

            mockMvcUrl = getJavaMockMvcUrl(calledMethod, callExpression);

            if (mockMvcUrl.isPresent()) {
                return mockMvcUrl;
            }
        }
        // Reached only when no call matched, so the result is empty.
        return mockMvcUrl;
    }

    /**
     * True only for a method named get, post, put, patch or delete that is declared in
     * MockMvcRequestBuilders; a null method gives false.
     */
    private static boolean isMvcMethod(PsiMethod calledMethod) {
        if (calledMethod == null) {
            return false;
        }
        if (!Arrays.asList("get", "post", "put", "patch", "delete").contains(calledMethod.getName())) {
            return false;
        }
        PsiClass containingClass = ReadAction.compute(() -> calledMethod.getContainingClass());
        if (containingClass == null) {
            return false;
        }

        return Objects.equals(containingClass.getQualifiedName(),
                "org.springframework.test.web.servlet.request.MockMvcRequestBuilders");
    }

    /**
     * 返回测试中的方法和url
     *
     * @param calledMethod   调用的方法
     * @param callExpression 调用表达式
     * @return 方法类型和链接
     */
    private static Optional<String> getJavaMockMvcUrl(PsiMethod calledMethod, PsiMethodCallExpression callExpression) {

        Optional<String> url = Optional.empty();
        if (isMvcMethod(calledMethod)) {
            // Only the first argument is used; with no arguments, no key is produced.
            PsiExpression[] expressions = callExpression.getArgumentList().getExpressions();
            if (expressions.length > 0) {
                // Every double quote is stripped from the argument's source text, so
                // post("/api/users") becomes "post:/api/users". A non-literal argument keeps its
                // expression text as written.
                String unionUrl = calledMethod.getName() + ":" + expressions[0].getText().replace("\"", "");
                url = Optional.of(unionUrl);
            }
        }
        return url;
    }


    /**
     * Returns the first candidate that exists. An empty result for any root ends the search at
     * once, and when no candidate exists the last nonexistent candidate is returned, so callers
     * must check exists().
     */
    public static Optional<File> getTestFile(List<String> testSources, PsiClass sourceClass,
                                             LanguageSuffixEnum languageSuffix) {
        Optional<File> file = Optional.empty();
        // Worked case: with roots A and B, where A's candidate is missing and B's exists, B's file
        // is returned.
        for (String testSource : testSources) {
            file = FileUtil.getTestFile(sourceClass, testSource, languageSuffix);
            if (file.isEmpty() || file.get().exists()) {
                return file;
            }
        }
        return file;
    }

    /**
     * Only the JAVA suffix is checked; without an existing test file the result is empty.
     */
    public static List<PsiMethod> getAllUncoveredMethods(PsiClass psiClass) {
        List<String> testSources = FileUtil.getTestSourcesOrDefault(psiClass);
        Optional<File> javaFile = getTestFile(testSources, psiClass, LanguageSuffixEnum.JAVA);
        if (javaFile.isPresent() && javaFile.get().exists()) {
            return getUncoveredMethods(psiClass, LanguageSuffixEnum.JAVA);
        }
        return new ArrayList<>();
    }

    /**
     * Unlike the three-argument overload, this returns a file only if it exists on disk.
     */
    public static Optional<File> getTestFile(PsiClass psiClass) {
        List<String> testSources = FileUtil.getTestSourcesOrDefault(psiClass);
        Optional<File> javaFile = getTestFile(testSources, psiClass, LanguageSuffixEnum.JAVA);
        if (javaFile.isPresent() && javaFile.get().exists()) {
            return javaFile;
        }
        return Optional.empty();
    }
}
