/*
 * Models one method or constructor: its declaration parts and body lines, plus the if conditions,
 * catch parameters, switch entries, local variables and fields handed to it after construction.
 * Each add method accepts a statement or variable only when its line span lies inside the method's
 * span, and a field only when its name occurs in the body text. Because of these filters, items
 * from the whole class can be offered to every method. getBranches turns the collected statements
 * into a numbered list, and getUsedClasses derives the type names that ClassElement maps back to
 * imports.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.huawei.aicoder.ut.ut.parser.ElementToString;
import com.huawei.aicoder.ut.ut.parser.TypeDeclarationParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MethodElement extends JavaAbstractSymmetricTreeElement {
    /**
     * if判断条件 多个
     */
    private final List<IfStmtElement> ifStmtElements = new ArrayList<>();

    /**
     * try-catch 多个
     */
    private final List<CatchClauseElement> catchClauseElements = new ArrayList<>();

    /**
     * switch语句块 多个
     */
    private final List<SwitchStmtElement> switchStmtElements = new ArrayList<>();

    /**
     * 方法体内声明的变量
     */
    private final List<VariableElement> bodyDeclaredVariables = new ArrayList<>();

    /**
     * 引用本类的字段名
     */
    private final List<FieldElement> referenceFields = new ArrayList<>();

    /**
     * range代表具体方法的起止行号
     */
    private final ElementRange range;

    /**
     * Set when parseBody yields a null or empty list. It drives isAbstract and isPublic, and is
     * passed on to body rendering.
     */
    private boolean isAbstract = false;

    /**
     * A blank type or name throws IllegalArgumentException, and Optional.get on the range throws
     * when the declaration has no position.
     */
    public MethodElement(MethodDeclaration n) {
        this.modifier = TypeDeclarationParser.parseModifier(n.getModifiers());
        this.type = n.getTypeAsString();
        this.name = n.getNameAsString();
        this.variables = TypeDeclarationParser.parseParams(n.getParameters());
        this.exceptions = TypeDeclarationParser.parseException(n.getThrownExceptions());
        this.comments = TypeDeclarationParser.parseComment(n.getComment());
        this.annotations = TypeDeclarationParser.parseAnnotations(n.getAnnotations());
        this.bodies = TypeDeclarationParser.parseBody(n.getBody());
        this.range = new ElementRange(n.getRange().get());
        if (StringUtils.isBlank(this.type)) {
            throw new IllegalArgumentException("method type cannot be empty");
        }
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("method name cannot be empty");
        }
        if (CollectionUtils.isEmpty(this.bodies)) {
            this.isAbstract = true;
        }
    }

    /**
     * Constructors set no type, so type stays null here and getUsedClasses adds no entry for it.
     */
    public MethodElement(ConstructorDeclaration n) {
        this.modifier = TypeDeclarationParser.parseModifier(n.getModifiers());
        this.name = n.getNameAsString();
        this.variables = TypeDeclarationParser.parseParams(n.getParameters());
        this.exceptions = TypeDeclarationParser.parseException(n.getThrownExceptions());
        this.comments = TypeDeclarationParser.parseComment(n.getComment());
        this.annotations = TypeDeclarationParser.parseAnnotations(n.getAnnotations());
        this.bodies = TypeDeclarationParser.parseBody(n.getBody());
        this.range = new ElementRange(n.getRange().get());
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("method name cannot be empty");
        }
        if (CollectionUtils.isEmpty(this.bodies)) {
            this.isAbstract = true;
        }
    }

    /**
     * 添加if语句
     *
     * @param ifStmtElement if语句
     */
    public void addIfStmt(IfStmtElement ifStmtElement) {
        if (this.range.inRange(ifStmtElement.getRange())) {
            this.ifStmtElements.add(ifStmtElement);
        }
    }

    /**
     * 添加catch语句
     *
     * @param catchClauseElement catch语句
     */
    public void addCatchClauseElement(CatchClauseElement catchClauseElement) {
        if (this.range.inRange(catchClauseElement.getRange())) {
            this.catchClauseElements.add(catchClauseElement);
        }
    }

    /**
     * 添加switch语句
     *
     * @param switchStmtElement switch语句
     */
    public void addSwitchStmt(SwitchStmtElement switchStmtElement) {
        if (this.range.inRange(switchStmtElement.getRange())) {
            this.switchStmtElements.add(switchStmtElement);
        }
    }

    /**
     * 添加方法体内变量
     *
     * @param variableElement 变量
     */
    public void addBodyDeclaredVariables(VariableElement variableElement) {
        if (this.range.inRange(variableElement.getRange())) {
            this.bodyDeclaredVariables.add(variableElement);
        }
    }

    /**
     * 添加引用本类的变量
     *
     * @param fieldElement 字段名
     */
    public void addReferenceFields(FieldElement fieldElement) {
        // This is a plain substring test on the rendered body, so a field named "id" is also taken
        // when the body mentions only "userId".
        String body = ElementToString.methodBodyToStringBuilder("", this.isAbstract, this.bodies).toString();
        if (body.contains(fieldElement.name)) {
            this.referenceFields.add(fieldElement);
        }
    }

    /**
     * Returns the live list, so callers see fields added later.
     */
    public List<FieldElement> getReferenceFields() {
        return this.referenceFields;
    }

    /**
     * 汇总if、catch、switch分支条件，去重后逐行编号
     *
     * @return 分支列表
     */
    public String getBranches() {
        // One list of printed texts spans all three kinds, and the counter runs on across them.
        // For example, ifs "a > 0", "a > 0", "b" plus a catch "IOException e" give "1. if (a >
        // 0)", "2. if (b)", "3. catch (IOException e)".
        StringBuilder branches = new StringBuilder();
        AtomicInteger index = new AtomicInteger(0);
        List<String> existCons = new ArrayList<>();
        this.ifStmtElements.forEach(ifStmtElement -> {
            if (existCons.contains(ifStmtElement.getCondition())) {
                return;
            }
            branches.append(index.incrementAndGet()).append(". if (")
                    .append(ifStmtElement.getCondition())
                    .append(")").append("\n");
            existCons.add(ifStmtElement.getCondition());
        });
        this.catchClauseElements.forEach(catchClauseElement -> {
            if (existCons.contains(catchClauseElement.getException())) {
                return;
            }
            branches.append(index.incrementAndGet()).append(". catch (")
                    .append(catchClauseElement.getException())
                    .append(")").append("\n");
            existCons.add(catchClauseElement.getException());
        });
        this.switchStmtElements.forEach(switchStmtElement -> {
            if (existCons.contains(switchStmtElement.getCondition())) {
                return;
            }
            // getCondition already starts with "switch(", e.g. "3. switch(mode) case 1 || 2".
            branches.append(index.incrementAndGet()).append(". ")
                    .append(switchStmtElement.getCondition()).append("\n");
            existCons.add(switchStmtElement.getCondition());
        });
        return branches.toString();
    }

    @Override
    public boolean isAbstract() {
        return this.isAbstract;
    }

    /**
     * Protected and package-private methods count as public. A null modifier does too, because
     * StringUtils.contains returns false on null.
     */
    public boolean isPublic() {
        return !this.isAbstract && !StringUtils.contains(this.modifier, "private");
    }

    public String getMethodDeclaration() {
        return ElementToString.methodDeclarationToStringBuilder("", this.modifier, this.type, this.name, this.variables, this.exceptions).toString();
    }

    public List<String> getUsedClasses(List<ImportElement> importElements) {
        // Collects body-variable types, the return type, parameter types and referenced-field
        // types, then imported simple names found in the body. Duplicates are kept; ClassElement
        // puts the names in a set.
        List<String> classes = this.bodyDeclaredVariables.stream().map(VariableElement::getType).collect(Collectors.toList());
        if (this.type != null) {
            classes.add(this.type);
        }
        classes.addAll(this.variables.stream().map(VariableElement::getType).collect(Collectors.toList()));
        classes.addAll(this.referenceFields.stream().map(fieldElement -> fieldElement.type).collect(Collectors.toList()));

        String body = ElementToString.methodBodyToStringBuilder("", this.isAbstract, this.bodies).toString();
        importElements.stream().map(ImportElement::getName).forEach(name -> {
            // For a name with no dot, lastIndexOf gives -1 and the whole name is used.
            String className = name.substring(name.lastIndexOf(".") + 1);
            // The test runs on rendered body text, so for import "a.b.Order" the name "Order" is
            // added when any line contains that substring.
            if (body.contains(className)) {
                classes.add(className);
            }
        });

        return classes.stream().map(className -> {
            // Unwraps the element type: "List<User>" becomes "User" and "Set<Item>" becomes
            // "Item", while "Map<K, V>" passes unchanged.
            if ((className.startsWith("List<") && className.endsWith(">")) || className.startsWith("Set<")) {
                return className.replace("List<", "").replace("Set<", "").replace(">", "");
            } else {
                return className;
            }
        }).collect(Collectors.toList());
    }

    @Override
    public String toString(String padding) {
        StringBuilder content = new StringBuilder();

        content.append(ElementToString.commentsToStringBuilder(padding, this.comments));
        content.append(ElementToString.annotationsToStringBuilder(padding, this.annotations));
        content.append(ElementToString.methodDeclarationToStringBuilder(padding, this.modifier, this.type, this.name, this.variables, this.exceptions));
        content.append(ElementToString.methodBodyToStringBuilder(padding, this.isAbstract, this.bodies));

        return content.toString();
    }
}
