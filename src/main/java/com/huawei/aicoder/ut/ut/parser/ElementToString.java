/*
 * Static helpers that render parsed Java elements back into source text as StringBuilder pieces
 * for assembling a class listing. Helpers that take element objects call each element's toString
 * with a padding argument. Fields and methods get four-space padding and are separated by blank
 * lines. The class closing brace comes only from classMethodsToStringBuilder or
 * methodsDeclarationToStringBuilder, so one of them must come last when a full class is assembled,
 * while classMethodToStringBuilder leaves the class open. Import lists of 40 or more entries are
 * cut down to those matching a package prefix.
 */
package com.huawei.aicoder.ut.ut.parser;

import com.huawei.aicoder.ut.ut.ast.FieldElement;
import com.huawei.aicoder.ut.ut.ast.ImportElement;
import com.huawei.aicoder.ut.ut.ast.MethodElement;
import com.huawei.aicoder.ut.ut.ast.PackageElement;
import com.huawei.aicoder.ut.ut.ast.VariableElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ElementToString {
    private static final String LF = "\n";
    private static final String LF2 = "\n\n";
    private static final String EMPTY = "";
    private static final String SPACE = " ";
    private static final String SPACE4 = "    ";
    /**
     * Once the import count reaches this value, importsToStringBuilder keeps only the imports that
     * match a shortened package prefix.
     */
    private static final int MAX_IMPORTS_NUM_THRESHOLD = 40;

    public static StringBuilder commentsToStringBuilder(String padding, List<String> comments) {
        StringBuilder content = new StringBuilder();
        // Copying into a fresh list turns a null argument into the empty case, which returns an
        // empty builder.
        List<String> commentList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(comments)) {
            commentList.addAll(comments);
        }

        if (commentList.size() > 0) {
            content.append(padding).append("/**");
            content.append(padding).append(String.join(LF, commentList));
            content.append("*/");
            content.append(LF);
        }
        return content;
    }

    public static StringBuilder annotationsToStringBuilder(String padding, List<String> annotations) {
        StringBuilder content = new StringBuilder();
        if (CollectionUtils.isNotEmpty(annotations)) {
            // Each annotation goes on its own line behind the padding, and a null or empty list
            // yields an empty builder.
            annotations.forEach(annotation -> content.append(padding).append(annotation).append(LF));
        }
        return content;
    }

    public static StringBuilder methodDeclarationToStringBuilder(
        String padding,
        String modifier,
        String type,
        String name,
        List<VariableElement> variables,
        List<String> exceptions) {
        StringBuilder content = new StringBuilder();
        // Parameters are rendered without padding and joined by ", ", so an empty list gives "()"
        // and the list must not be null; for (int a, String b) with exceptions [IOException] the
        // tail reads "(int a, String b) throws IOException".
        List<String> vars = variables.stream()
            .map(variableElement -> variableElement.toString(EMPTY))
            .collect(Collectors.toList());
        content
            .append(padding)
            .append(modifier)
            .append(type == null ? EMPTY : type + SPACE)
            .append(name)
            .append("(")
            .append(String.join(", ", vars))
            .append(")");
        if (CollectionUtils.isNotEmpty(exceptions)) {
            content.append(" throws ").append(String.join(", ", exceptions));
        }

        return content;
    }

    public static StringBuilder methodBodyToStringBuilder(
        String padding, boolean isAbstract, List<String> bodies) {
        StringBuilder content = new StringBuilder();
        // An abstract method gets only ";", while any other method gets a space and then its body
        // lines.
        if (isAbstract) {
            content.append(";");
        } else {
            content.append(SPACE);
            List<String> bodyList = new ArrayList<>();
            for (int i = 0; i < bodies.size(); i++) {
                // The first line stays unpadded because it continues the declaration line, so
                // bodies ["{", "  x();", "}"] with padding "P" give " {\nP  x();\nP}".
                bodyList.add((i == 0 ? EMPTY : padding) + bodies.get(i));
            }
            content.append(String.join(LF, bodyList));
        }
        return content;
    }

    public static StringBuilder fieldVariableToStringBuilder(
        String padding, String modifier, String type, String name, String initialValue) {
        StringBuilder content = new StringBuilder();
        // A null, empty or whitespace-only initial value produces a declaration with no
        // initializer.
        if (StringUtils.isBlank(initialValue)) {
            content
                .append(padding)
                .append(modifier)
                .append(type)
                .append(SPACE)
                .append(name)
                .append(";");
        } else {
            content
                .append(padding)
                .append(modifier)
                .append(type)
                .append(SPACE)
                .append(name)
                .append(" = ")
                .append(initialValue)
                .append(";");
        }
        return content;
    }

    public static StringBuilder packageDeclarationToStringBuilder(PackageElement packageElement) {
        StringBuilder content = new StringBuilder();
        if (ObjectUtils.isNotEmpty(packageElement)) {
            content.append(packageElement.toString(EMPTY));
        }
        // The newline is added even when no package is present, so the section break is always
        // there.
        content.append(LF);
        return content;
    }

    public static StringBuilder importsToStringBuilder(
        PackageElement packageElement, List<ImportElement> importElements) {
        StringBuilder content = new StringBuilder();
        if (CollectionUtils.isNotEmpty(importElements)) {
            // 导入的类达到阈值时, 只保留包含包名去掉最后两段后前缀的导入, 例如packageName是a.b.c.d, 只保留包含a.b的导入
            if (importElements.size() >= MAX_IMPORTS_NUM_THRESHOLD && packageElement != null
                && StringUtils.countMatches(packageElement.getName(), ".") >= 2) {
                // The package name has at least two dots here; otherwise all imports are kept.
                StringBuilder stringBuilder = new StringBuilder(packageElement.getName());
                // Each replace cuts from the last dot to the end, so the two passes drop the last
                // two segments; for example, with 45 imports the package com.example.app.web
                // becomes com.example.
                stringBuilder.replace(stringBuilder.lastIndexOf("."), stringBuilder.length(), EMPTY);
                stringBuilder.replace(stringBuilder.lastIndexOf("."), stringBuilder.length(), EMPTY);
                // The match uses contains on each import's full text, so the prefix may appear
                // anywhere in it, not only at the start.
                importElements.stream()
                    .filter(
                        importElement ->
                            importElement.toString(EMPTY).contains(stringBuilder.toString()))
                    .forEach(importElement -> content.append(importElement.toString(EMPTY)));
            } else {
                importElements.forEach(importElement -> content.append(importElement.toString(EMPTY)));
            }
        }
        // A trailing newline is added in every case, including when there are no imports.
        content.append(LF);
        return content;
    }

    public static StringBuilder classDeclarationToStringBuilder(String modifier, String name) {
        StringBuilder content = new StringBuilder();
        // The modifier text is followed directly by "class", then a space, the name, " {" and a
        // newline, which opens the class body.
        content
            .append(modifier)
            .append("class")
            .append(SPACE)
            .append(name)
            .append(" {")
            .append(LF);
        return content;
    }

    public static StringBuilder classFielsToStringBuilder(List<FieldElement> fieldElements) {
        StringBuilder content = new StringBuilder();
        List<String> fields = new ArrayList<>();
        // Fields are rendered with four-space padding, separated by one blank line and followed by
        // two newlines, so an empty list yields only "\n\n".
        fieldElements.forEach(field -> fields.add(field.toString(SPACE4)));
        content.append(String.join(LF2, fields)).append(LF2);
        return content;
    }

    public static StringBuilder classMethodToStringBuilder(MethodElement method) {
        StringBuilder content = new StringBuilder();
        List<String> methods = new ArrayList<>();
        // A single method is rendered with four-space padding and no trailing brace, which leaves
        // the class body open for more content.
        methods.add(method.toString(SPACE4));
        content.append(String.join(LF2, methods));
        return content;
    }

    public static StringBuilder classMethodsToStringBuilder(List<MethodElement> methodElements) {
        StringBuilder content = new StringBuilder();
        List<String> methods = new ArrayList<>();
        methodElements.forEach(method -> methods.add(method.toString(SPACE4)));
        // The closing brace goes on its own line after the last method and ends the class.
        content.append(String.join(LF2, methods)).append("\n}");
        return content;
    }

    public static StringBuilder methodsDeclarationToStringBuilder(
        List<MethodElement> methodElements) {
        StringBuilder content = new StringBuilder();
        List<String> methods = new ArrayList<>();
        // Only each method's declaration plus ";" is listed, with no bodies, and then the class is
        // closed.
        methodElements.forEach(method -> methods.add(method.getMethodDeclaration() + ";"));
        content.append(String.join(LF2, methods)).append("\n}");
        return content;
    }
}
