/*
 * Breaks a generated ArkTS unit-test file into the parts other code reassembles: its imports, the
 * export declaration, and from the describe callback body its variable statements, its non-it call
 * statements and its it cases. The constructor stores the file and source function and runs init,
 * which fills every list. isCorrectFile is true only when the describe body holds no parse error,
 * and nested block statements are collected only when it does hold one. The static checks
 * (error-free call statement, first primary expression is it, argument count) also serve callers
 * on their own, such as the batch merge code.
 */
package com.huawei.code.hos.util;

import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.huawei.ace.language.psi.JavaScriptArrowFunction;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptPrimaryExpression;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arkts UT file util
 */
public class ArktsUtFile {
    private static final Logger log = LoggerFactory.getLogger(ArktsUtFile.class);
    // Whether it is a standardized file
    private boolean isCorrectFile = false;
    /**
     * Compared with the whole text of a statement's first primary expression, so only a bare it
     * matches.
     */
    private static final String IT_DECLARATION = "it";
    // Source method when generating UT tests
    private final JavaScriptFunction srcFunc;
    // File when generating UT
    private final JavaScriptFile originalFile;
    /**
     * Every import declaration found anywhere in the file, in document order; built with
     * Stream.toList, which gives an unmodifiable list.
     */
    private List<JavaScriptImportDeclaration> importDeclarations;
    /**
     * The PSI file's name at construction; neither init nor any setter changes it.
     */
    private final String fileName;
    // Export declaration that wraps the describe block
    private JavaScriptExportDeclaration exportDeclaration;
    // Variable between Describe and it
    private List<JavaScriptVariableStatement> testSuiteVariableStatements;
    // Public functions between Describe and it
    private List<JavaScriptExpressionStatement> commonMethodStatements;
    // The real code block of it
    private List<JavaScriptExpressionStatement> itMethodStatements;
    // The block statement that may exist, that is, the code block after it
    private List<JavaScriptBlockStatement> methodBlockStatements;

    /**
     * Construct an ArktsUtFile instance with JavaScriptFile obtained from unit test generation
     *
     * @param file      result from ut generation
     * @param srcFunc   source code function
     */
    public ArktsUtFile(JavaScriptFile file, JavaScriptFunction srcFunc) {
        // Both arguments must be non-null, since their full text is logged before anything is
        // stored.
        log.info("init ArktsUtFile,JavaScriptFile is {},JavaScriptFunction is {}", file.getText(), srcFunc.getText());
        this.originalFile = file;
        this.srcFunc = srcFunc;
        // Gets the name of the test file
        this.fileName = file.getName();
        // init is final, so no subclass override can run here before the subclass's own fields are
        // set.
        init(file, srcFunc);
    }

    /**
     * init
     *
     * @param file    test file
     * @param srcFunc source function
     */
    public final void init(JavaScriptFile file, JavaScriptFunction srcFunc) {
        // Calling init again rebuilds every list from the given file and resets isCorrectFile, but
        // leaves originalFile, srcFunc and fileName as the constructor set them.
        this.importDeclarations = PsiTreeUtil.findChildrenOfType(file, JavaScriptImportDeclaration.class).stream()
                .toList();
        this.exportDeclaration = PsiTreeUtil.findChildOfType(file, JavaScriptExportDeclaration.class);
        this.isCorrectFile = false;

        List<JavaScriptVariableStatement> statements = new ArrayList<>();
        List<JavaScriptExpressionStatement> commonMethodStatements = new ArrayList<>();
        List<JavaScriptExpressionStatement> itMethodStatements = new ArrayList<>();
        List<JavaScriptBlockStatement> blockStatements = new ArrayList<>();
        if (exportDeclaration != null) {
            // findChildOfType searches depth-first, so describeBlock is the first block statement
            // found anywhere inside exportBlock.
            JavaScriptBlockStatement exportBlock = PsiTreeUtil.findChildOfType(
                    exportDeclaration, JavaScriptBlockStatement.class);
            if (exportBlock != null) {
                JavaScriptBlockStatement describeBlock = PsiTreeUtil.findChildOfType(
                        exportBlock, JavaScriptBlockStatement.class);
                // Error-free describe body: variable statements are kept, and expression
                // statements that are error-free calls are split into it cases and common
                // statements; block statements are not collected here.
                if ((describeBlock != null) && isBlockCorrect(describeBlock)) {
                    this.isCorrectFile = true;
                    // Extract js ++ element from right Describe block
                    for (PsiElement element : describeBlock.getChildren()) {
                        if (element instanceof JavaScriptVariableStatement) {
                            statements.add((JavaScriptVariableStatement) element);
                        }
                        if (element instanceof JavaScriptExpressionStatement &&
                                isExpressionStatementCorrect((JavaScriptExpressionStatement) element)) {
                            if (!isContainsPrimaryExpressionIt((JavaScriptExpressionStatement) element)) {
                                commonMethodStatements.add((JavaScriptExpressionStatement) element);
                            } else {
                                itMethodStatements.add((JavaScriptExpressionStatement) element);
                            }
                        }
                    }
                }
                // A describe body holding any error element is read the same way, with its direct
                // block statements kept too, and isCorrectFile stays false. The two conditions
                // exclude each other, so exactly one loop runs when describeBlock exists.
                if ((describeBlock != null) && !isBlockCorrect(describeBlock)) {
                    // Extract js ++ element from the wrong Describe block
                    for (PsiElement element : describeBlock.getChildren()) {
                        if (element instanceof JavaScriptVariableStatement) {
                            statements.add((JavaScriptVariableStatement) element);
                        }
                        if (element instanceof JavaScriptExpressionStatement &&
                                isExpressionStatementCorrect((JavaScriptExpressionStatement) element)) {
                            if (!isContainsPrimaryExpressionIt((JavaScriptExpressionStatement) element)) {
                                commonMethodStatements.add((JavaScriptExpressionStatement) element);
                            } else {
                                itMethodStatements.add((JavaScriptExpressionStatement) element);
                            }
                        }
                        if (element instanceof JavaScriptBlockStatement) {
                            blockStatements.add((JavaScriptBlockStatement) element);
                        }
                    }
                }
            }
        }

        // Fresh lists are assigned even when nothing was found, so after init the getters return
        // empty lists, not null.
        this.testSuiteVariableStatements = statements;
        this.commonMethodStatements = commonMethodStatements;
        this.itMethodStatements = itMethodStatements;
        this.methodBlockStatements = blockStatements;
    }

    /**
     * Find the first BlockStatement in the expression
     *
     * @param statement JavaScriptExpressionStatement
     * @return JavaScriptBlockStatement
     */
    public JavaScriptBlockStatement getFirstBlockStatementFromExpression(JavaScriptExpressionStatement statement) {
        // Depth-first, so it('x', 0, () => {...}) gives the arrow function's body block; null when
        // the statement has no block.
        return PsiTreeUtil.findChildOfAnyType(statement, JavaScriptBlockStatement.class);
    }

    /**
     * Checks that the statement has no error element among its children and contains a call expression
     *
     * @param statement JavaScriptExpressionStatement
     * @return Whether it is the correct js++ code in ut
     */
    public static boolean isExpressionStatementCorrect(JavaScriptExpressionStatement statement) {
        // Only direct children are checked: an error element nested deeper does not fail the
        // check, and a statement with no call child returns false.
        boolean containsCallExpression = false;

        for (PsiElement elem : statement.getChildren()) {
            if (elem instanceof PsiErrorElement) {
                return false;
            }
            if (elem instanceof JavaScriptCallExpression) {
                containsCallExpression = true;
            }
        }

        return containsCallExpression;
    }

    /**
     * 判断block中是否没有ERROR节点
     *
     * @param blockStmt block
     * @return boolean
     */
    public static boolean isBlockCorrect(JavaScriptBlockStatement blockStmt) {
        // 检查ERROR节点
        if (PsiTreeUtil.findChildOfType(blockStmt, PsiErrorElement.class) != null) {
            // Unlike isExpressionStatementCorrect, the search covers every descendant, so one
            // error anywhere inside the block fails it.
            return false;
        }
        return true;
    }

    /**
     * 判断第一个primaryExpression是否为it
     *
     * @param statement JavaScriptExpressionStatement
     * @return 是否是it
     */
    public static boolean isContainsPrimaryExpressionIt(JavaScriptExpressionStatement statement) {
        // Depth-first, so for it('adds', 0, () => {}) the callee it comes first and matches, while
        // for describe(...) the first primary expression is describe and nothing deeper is tried.
        JavaScriptPrimaryExpression firstPrimaryExpression = PsiTreeUtil.
                findChildOfType(statement, JavaScriptPrimaryExpression.class);
        if (null == firstPrimaryExpression) {
            return false;
        }
        return IT_DECLARATION.equals(firstPrimaryExpression.getText());
    }

    /**
     * 判断expressionStatement使用[()=>]function(可能有一个或多个ArrowFunction)
     * 这里要考虑Describe和it等函数中嵌套function的情况
     *
     * @param statement statement
     * @return bool
     */
    public boolean isFulFilLambdaExpressionStatement(JavaScriptExpressionStatement statement) {
        // Only the first call found is inspected. Among its direct children, primaryExpression
        // ends as the last primary expression and argumentList as the last argument list seen
        // after one; both must exist.
        JavaScriptCallExpression call = PsiTreeUtil.findChildOfType(statement,
                JavaScriptCallExpression.class);
        if (null == call) {
            return false;
        }
        JavaScriptPrimaryExpression primaryExpression = null;
        JavaScriptArgumentList argumentList = null;
        for (PsiElement element : call.getChildren()) {
            if (element instanceof JavaScriptPrimaryExpression) {
                primaryExpression = (JavaScriptPrimaryExpression) element;
            }
            if ((element instanceof JavaScriptArgumentList) && (primaryExpression != null)) {
                argumentList = (JavaScriptArgumentList) element;
            }
        }
        if ((primaryExpression == null) || (argumentList == null)) {
            return false;
        }
        // An argument counts only when an arrow function is a direct child of its primary
        // expression, so describe('s', () => {...}) returns true at the second argument; an arrow
        // function nested deeper inside an argument is not seen.
        for (PsiElement element : argumentList.getChildren()) {
            if (element instanceof JavaScriptPrimaryExpression) {
                // 在参数的primaryExpression子节点中查找ArrowFunction
                for (PsiElement subElement : element.getChildren()) {
                    if (subElement instanceof JavaScriptArrowFunction) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 统计调用参数列表中primaryExpression的数量
     *
     * @param statement JavaScriptExpressionStatement
     * @return int num of args
     */
    public static int countArgumentsInExpressionStatements(JavaScriptExpressionStatement statement) {
        // Counts direct primary-expression children of every argument list directly under the
        // first call found. For it("sum", 3, () => {...}), with each argument parsed as a primary
        // expression, the result is 3; without a call it is 0.
        int count = 0;

        JavaScriptCallExpression call =
                PsiTreeUtil.findChildOfType(statement, JavaScriptCallExpression.class);
        if (call == null) {
            return 0;
        }

        for (PsiElement psiElement : call.getChildren()) {
            if (psiElement instanceof JavaScriptArgumentList) {
                for (PsiElement child : psiElement.getChildren()) {
                    if (child instanceof JavaScriptPrimaryExpression) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * 合理的it
     * `it("it should return correct sum for positive numbers", 3, () => {
     * expect(sum(1, 2)).be(3);
     * })`
     *
     * @param statement JavaScriptExpressionStatement
     * @return boolean
     */
    public boolean isCorrectArktsUtStatement(JavaScriptExpressionStatement statement) {
        // 3个参数且第一个primaryExpression为it
        return countArgumentsInExpressionStatements(statement) == 3 && isContainsPrimaryExpressionIt(statement);
    }

    /**
     * True only after init found a describe body with no error element, or after setCorrectFile
     * set it.
     */
    public boolean isCorrectFile() {
        return isCorrectFile;
    }

    public JavaScriptFunction getSrcFunc() {
        return srcFunc;
    }

    public JavaScriptFile getOriginalFile() {
        return originalFile;
    }

    public List<JavaScriptImportDeclaration> getImportDeclarations() {
        return importDeclarations;
    }

    public String getFileName() {
        return fileName;
    }

    public JavaScriptExportDeclaration getExportDeclaration() {
        return exportDeclaration;
    }

    public List<JavaScriptVariableStatement> getTestSuiteVariableStatements() {
        return testSuiteVariableStatements;
    }

    public List<JavaScriptExpressionStatement> getCommonMethodStatements() {
        return commonMethodStatements;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by every later caller.
     */
    public List<JavaScriptExpressionStatement> getItMethodStatements() {
        return itMethodStatements;
    }

    /**
     * Empty unless the describe body had an error element.
     */
    public List<JavaScriptBlockStatement> getMethodBlockStatements() {
        return methodBlockStatements;
    }

    /**
     * The setters only replace the stored value and do not re-run init, so isCorrectFile and the
     * lists are not checked against each other.
     */
    public void setCorrectFile(boolean correctFile) {
        isCorrectFile = correctFile;
    }

    public void setImportDeclarations(List<JavaScriptImportDeclaration> importDeclarations) {
        this.importDeclarations = importDeclarations;
    }

    public void setExportDeclaration(JavaScriptExportDeclaration exportDeclaration) {
        this.exportDeclaration = exportDeclaration;
    }

    public void setTestSuiteVariableStatements(List<JavaScriptVariableStatement> testSuiteVariableStatements) {
        this.testSuiteVariableStatements = testSuiteVariableStatements;
    }

    public void setCommonMethodStatements(List<JavaScriptExpressionStatement> commonMethodStatements) {
        this.commonMethodStatements = commonMethodStatements;
    }

    public void setItMethodStatements(List<JavaScriptExpressionStatement> itMethodStatements) {
        this.itMethodStatements = itMethodStatements;
    }

    public void setMethodBlockStatements(List<JavaScriptBlockStatement> methodBlockStatements) {
        this.methodBlockStatements = methodBlockStatements;
    }
}
