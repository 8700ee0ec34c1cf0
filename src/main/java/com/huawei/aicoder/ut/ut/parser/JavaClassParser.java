/*
 * Parses one Java source file with JavaParser. It gathers the package, imports, class, fields,
 * methods, constructors, if statements, catch clauses, switch entries and variable declarators
 * into lists held as instance state. parse must run first, because its single tree walk fills
 * those lists. constructClassElement then attaches the package, imports, fields and methods to the
 * class element and copies the file-wide statement, variable and field lists into every method
 * element. The lists are never cleared, so a second parse call appends duplicates.
 */
package com.huawei.aicoder.ut.ut.parser;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;
import com.huawei.aicoder.ut.ut.ast.CatchClauseElement;
import com.huawei.aicoder.ut.ut.ast.ClassElement;
import com.huawei.aicoder.ut.ut.ast.FieldElement;
import com.huawei.aicoder.ut.ut.ast.IfStmtElement;
import com.huawei.aicoder.ut.ut.ast.ImportElement;
import com.huawei.aicoder.ut.ut.ast.MethodElement;
import com.huawei.aicoder.ut.ut.ast.PackageElement;
import com.huawei.aicoder.ut.ut.ast.SwitchStmtElement;
import com.huawei.aicoder.ut.ut.ast.VariableElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JavaClassParser extends SourceCodeParser {
    private PackageElement packageElement;
    private final List<ImportElement> importElements = new ArrayList<>();
    private ClassElement classElement;
    private final List<FieldElement> fieldElements = new ArrayList<>();
    private final List<MethodElement> methodElements = new ArrayList<>();
    private final List<IfStmtElement> ifStmtElements = new ArrayList<>();
    private final List<CatchClauseElement> catchClauseElements = new ArrayList<>();
    private final List<SwitchStmtElement> switchStmtElements = new ArrayList<>();
    /**
     * This list receives every VariableDeclarator in the file, including those inside field
     * declarations, because the field visit descends into its declarators.
     */
    private final List<VariableElement> bodyDeclaredVariables = new ArrayList<>();
    private final File sourceFile;

    public JavaClassParser(String sourceFilePath) {
        super();
        // Paths not ending in .java are rejected before the File is created, and the file is not
        // opened until parse runs.
        if (!sourceFilePath.endsWith(".java")) {
            throw new IllegalArgumentException("unsupported non java source codegeneration file");
        }
        sourceFile = new File(sourceFilePath);
    }

    @Override
    public ClassElement constructClassElement() {
        // If no class or interface was visited, as before parse or in a file declaring only enums,
        // null is returned and nothing is attached.
        if (classElement == null) {
            return classElement;
        }
        classElement.addChildElement(packageElement);
        classElement.addChildElements(importElements);
        classElement.addChildElements(fieldElements);
        classElement.addChildElements(methodElements);
        // Each method element receives the complete file-wide lists of if statements, catch
        // clauses, switch entries, declared variables and fields, not a per-method subset.
        methodElements.forEach(
            methodElement -> {
                ifStmtElements.forEach(methodElement::addIfStmt);
                catchClauseElements.forEach(methodElement::addCatchClauseElement);
                switchStmtElements.forEach(methodElement::addSwitchStmt);
                bodyDeclaredVariables.forEach(methodElement::addBodyDeclaredVariables);
                fieldElements.forEach(methodElement::addReferenceFields);
            });
        return classElement;
    }

    @Override
    public void parse() {
        // Visit the syntax tree of the source file and collect its elements
        try {
            // Each override calls super.visit first, so a node's children are recorded before the
            // node itself and nested elements enter the lists ahead of their enclosing ones.
            new VoidVisitorAdapter<Object>() {
                @Override
                public void visit(ClassOrInterfaceDeclaration n, Object arg) {
                    super.visit(n, arg);
                    // Because children are visited first, an inner class is assigned before its
                    // outer class, which then overwrites it; with several top-level types the last
                    // one visited remains.
                    classElement = new ClassElement(n);
                }

                @Override
                public void visit(MethodDeclaration n, Object arg) {
                    super.visit(n, arg);
                    methodElements.add(new MethodElement(n));
                }

                @Override
                public void visit(ConstructorDeclaration n, Object arg) {
                    super.visit(n, arg);
                    // Constructors share the methods list and are wrapped as MethodElement like
                    // ordinary methods.
                    methodElements.add(new MethodElement(n));
                }

                @Override
                public void visit(CatchClause n, Object arg) {
                    super.visit(n, arg);
                    catchClauseElements.add(new CatchClauseElement(n));
                }

                @Override
                public void visit(IfStmt n, Object arg) {
                    super.visit(n, arg);
                    ifStmtElements.add(new IfStmtElement(n));
                }

                @Override
                public void visit(SwitchEntry n, Object arg) {
                    super.visit(n, arg);
                    // Each switch entry is stored together with its parent node cast to
                    // SwitchStmt, so the element can reach the switch selector.
                    switchStmtElements.add(
                        new SwitchStmtElement(n, (SwitchStmt) n.getParentNode().get()));
                }

                @Override
                public void visit(ImportDeclaration n, Object arg) {
                    super.visit(n, arg);
                    importElements.add(new ImportElement(n));
                }

                @Override
                public void visit(PackageDeclaration n, Object arg) {
                    super.visit(n, arg);
                    packageElement = new PackageElement(n);
                }

                @Override
                public void visit(FieldDeclaration n, Object arg) {
                    super.visit(n, arg);
                    fieldElements.add(new FieldElement(n));
                }

                @Override
                public void visit(VariableDeclarator n, Object arg) {
                    super.visit(n, arg);
                    bodyDeclaredVariables.add(new VariableElement(n));
                }

                @Override
                public void visit(MethodCallExpr n, Object arg) {
                    // This override only continues the default traversal so that nested nodes are
                    // still visited, and it records no element for method calls.
                    super.visit(n, arg);
                }
            }.visit(StaticJavaParser.parse(sourceFile), null);
        } catch (IOException e) {
            // I/O failures such as a missing file are rethrown unchecked, which is why parse
            // declares no checked exception.
            throw new RuntimeException(e);
        }
    }
}
