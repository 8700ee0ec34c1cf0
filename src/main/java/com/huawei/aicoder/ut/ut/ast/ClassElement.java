/*
 * Collects a parsed class's package, imports, fields and methods through addChildElement and
 * renders them as text. The full rendering lists every field and method. The per-method rendering
 * narrows this to the imports the method uses under a fixed package prefix, the fields it
 * references and that one method. It then appends reference classes from setReferenceClasses while
 * the text stays within 10240 characters. toConstructor uses the same reference classes and the
 * same cap to gather constructors for the method's parameter types.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.huawei.aicoder.ut.ut.parser.ElementToString;
import com.huawei.aicoder.ut.ut.parser.TypeDeclarationParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ClassElement extends JavaAbstractSymmetricTreeElement {
    /**
     * 是否抽象类默认不是为false
     */
    private boolean isAbstract = false;

    /**
     * 声明的所有import
     */
    private final List<ImportElement> importElements = new ArrayList<>();

    /**
     * 声明的包
     */
    private PackageElement packageElement;

    /**
     * 所有的字段变量
     */
    private final List<FieldElement> fieldElements = new ArrayList<>();

    /**
     * 所有的自定义方法
     */
    private final List<MethodElement> methodElements = new ArrayList<>();
    /**
     * Replaced wholesale by setReferenceClasses, which stores the given list itself; null entries
     * are tolerated by both readers.
     */
    private List<ClassElement> referenceClasses = new ArrayList<>();
    /**
     * A piece that would push the text past this cap is skipped whole rather than cut.
     */
    private static final int MAX_CONTEXT_CHARACTER_LENGTH = 10240;
    private static final String EMPTY = "";


    /**
     * Package, imports, fields and methods are not read here; they arrive later through
     * addChildElement. A blank name throws IllegalArgumentException.
     */
    public ClassElement(ClassOrInterfaceDeclaration n) {
        this.comments = TypeDeclarationParser.parseComment(n.getComment());
        this.annotations = TypeDeclarationParser.parseAnnotations(n.getAnnotations());
        this.modifier = TypeDeclarationParser.parseModifier(n.getModifiers());
        this.name = n.getNameAsString();
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("class name cannot be empty");
        }
    }

    public PackageElement getPackageElement() {
        return packageElement;
    }

    public List<ImportElement> getImportElements() {
        return importElements;
    }

    public void setReferenceClasses(List<ClassElement> classes) {
        referenceClasses = classes;
    }

    /**
     * 添加子节点
     *
     * @param element 解析出来的元素
     * @return 当前对象
     */
    public ClassElement addChildElement(JavaAbstractSymmetricTreeElement element) {
        // Each instanceof test is independent: a later PackageElement replaces the earlier one,
        // and element kinds not tested here are dropped without error.
        if (element instanceof PackageElement) {
            this.packageElement = (PackageElement) element;
        }
        if (element instanceof ImportElement) {
            this.importElements.add((ImportElement) element);
        }
        if (element instanceof FieldElement) {
            this.fieldElements.add((FieldElement) element);
        }
        if (element instanceof MethodElement) {
            // A single method with an empty body marks the whole class abstract, and nothing
            // clears the flag again.
            if (element.isAbstract()) {
                this.isAbstract = true;
            }
            this.methodElements.add((MethodElement) element);
        }
        return this;
    }

    /**
     * 添加节点
     *
     * @param elements 多个元素
     * @return 当前节点
     */
    public ClassElement addChildElements(List<? extends JavaAbstractSymmetricTreeElement> elements) {
        elements.forEach(this::addChildElement);
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isAbstract() {
        return this.isAbstract;
    }

    /**
     * 获取所有的public方法
     *
     * @return entity集合
     */
    public List<MethodElement> getPublicMethods() {
        // Uses MethodElement.isPublic, so protected and package-private methods pass as long as
        // they are not abstract.
        return this.methodElements.stream().filter(MethodElement::isPublic).collect(Collectors.toList());
    }

    @Override
    public String toString(String padding) {
        // Writes no imports, and padding reaches only the annotations.
        StringBuilder content = new StringBuilder();
        // package
        content.append(ElementToString.packageDeclarationToStringBuilder(this.packageElement));

        // class name
        content.append(ElementToString.annotationsToStringBuilder(padding, this.annotations));
        content.append(ElementToString.classDeclarationToStringBuilder(this.modifier, this.name));

        // fields
        content.append(ElementToString.classFielsToStringBuilder(this.fieldElements));

        // method
        content.append(ElementToString.methodsDeclarationToStringBuilder(this.methodElements));
        return content.toString();
    }

    /**
     * 拼接字符串
     *
     * @param padding 缓进值
     * @param method  方法内容
     * @return 拼接字符串
     */
    public String toString(String padding, MethodElement method) {
        StringBuilder content = new StringBuilder();
        // package
        content.append(ElementToString.packageDeclarationToStringBuilder(this.packageElement));
        // Keeps only imports whose full name starts with a fixed package prefix, so library
        // imports stay out of the context.
        List<ImportElement> importElementList = getUsedClasses(method).stream()
                .filter(importElement -> importElement.getName().startsWith("com.huawei"))
                .collect(Collectors.toList());
        // import
        content.append(ElementToString.importsToStringBuilder(this.packageElement, importElementList));

        // class name
        content.append(ElementToString.annotationsToStringBuilder(padding, this.annotations));
        content.append(ElementToString.classDeclarationToStringBuilder(this.modifier, this.name));

        // fields
        content.append(ElementToString.classFielsToStringBuilder((method.getReferenceFields())));

        // method
        content.append(ElementToString.classMethodToStringBuilder(method));

        return concatReferenceClasses(content).toString();
    }

    public String toMethod(MethodElement method) {
        StringBuilder content = new StringBuilder();
        // method
        content.append(ElementToString.classMethodToStringBuilder(method));
        return content.toString();
    }

    /**
     * 获取方法使用到的import类
     *
     * @param methodElement 方法
     * @return 使用到的import类
     */
    public List<ImportElement> getUsedClasses(MethodElement methodElement) {
        // Each name from MethodElement.getUsedClasses is matched to the first import whose full
        // name ends with it. For example, "User" picks "a.b.User", or an earlier "a.b.AdminUser"
        // if that comes first in the list.
        Set<String> classes = new HashSet<>();
        if (importElements != null && methodElement.getUsedClasses(importElements) != null) {
            classes = new HashSet<>(methodElement.getUsedClasses(importElements));
        }
        // The set keeps an import once even when several names match it; the returned list has no
        // fixed order.
        Set<ImportElement> imports = new HashSet<>();
        classes.forEach(clazz -> this.importElements.stream()
                .filter(importElement -> importElement.getName().endsWith(clazz))
                .findFirst().ifPresent(imports::add));
        return new ArrayList<>(imports);
    }

    private StringBuilder concatReferenceClasses(StringBuilder content) {
        // ObjectUtils.isNotEmpty here only drops null entries. With 9000 characters already
        // written, a 1500-character class (10500) is skipped, while a later 800-character one
        // (9800) still fits.
        referenceClasses.stream().filter(ObjectUtils::isNotEmpty).forEach(classElement -> {
            if (content.length() <= MAX_CONTEXT_CHARACTER_LENGTH
                && content.length() + classElement.toString(EMPTY).length() <= MAX_CONTEXT_CHARACTER_LENGTH) {
                content.append("\n").append(classElement.toString(EMPTY));
            }
        });
        return content;
    }

    /**
     * For each parameter, finds reference classes whose name equals the parameter type. It appends
     * their public methods carrying that same name, which is how constructors are stored, one per
     * line within the cap.
     */
    public String toConstructor(MethodElement method) {
        StringBuilder builder = new StringBuilder();
        List<VariableElement> variableElements = method.getVariables();
        variableElements.forEach(variableElement -> {
            String type = variableElement.getType();
            for (int i = 0; i < referenceClasses.size(); i++) {
                ClassElement classElement = referenceClasses.get(i);
                if (classElement == null) {
                    // This return leaves the lambda for the current parameter only: the remaining
                    // reference classes are not searched for it, but later parameters still are.
                    return;
                }
                // The match is an exact string test, so a type such as "List<User>" finds no class
                // named "User".
                if (type.equals(classElement.getName())) {
                    List<MethodElement> elements = classElement.getPublicMethods();
                    for (int j = 0; j < elements.size(); j++) {
                        if (elements.get(j).name.equals(type) && builder.length() <= MAX_CONTEXT_CHARACTER_LENGTH
                                && builder.length() + elements.get(j).toString(EMPTY).length() <= MAX_CONTEXT_CHARACTER_LENGTH) {
                            builder.append("\n").append(elements.get(j).toString(EMPTY));
                        }
                    }
                }
            }
        });
        return builder.toString();
    }
}
