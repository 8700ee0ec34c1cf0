/*
 * Parses a test file's syntax tree once, in the constructor, and keeps the parts later code reads.
 * It collects every import, the first export declaration, and the direct children of a block
 * nested two levels inside that export. Those children are sorted into variable statements, two
 * kinds of expression statements and, in one case, nested blocks. The source function and field
 * definition passed in are only stored. Nothing is parsed again later: setters replace fields
 * outright and getters hand out the live lists.
 */
package com.huawei.utcore.arkts.bean;

import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.utcore.arkts.utils.ArkTsPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ArkTs UT文件(ETS文件类)
 * 该类用于表示ArkTs UT生成时对文件的解析结果。
 * 该类方便取用分析文件后结果
 */
public class ArkTsUTFile {
    /**
     * Set true only when the nested block passes ArkTsPsiUtil.isBlockCorrect; it stays false on
     * every early return in the constructor.
     */
    private boolean isCorrectFile = false;

    private final JavaScriptFunction srcFunc;

    private final JavaScriptFieldDefinition definitionSrcFunc;

    private final JavaScriptFile originalFile;

    private List<JavaScriptImportDeclaration> importDeclarations;

    private final String fileName;

    private JavaScriptExportDeclaration exportDeclaration;

    /**
     * Filled from direct children of the nested block only, so declarations deeper inside it are
     * not collected.
     */
    private List<JavaScriptVariableStatement> testSuiteVariableStatements = new ArrayList<>();

    /**
     * Expression statements that pass isExpressionStatementCorrect but fail
     * isContainsPrimaryExpressionIt; the others that pass go to itMethodStatements, so each
     * accepted statement lands in exactly one of the two lists, in source order.
     */
    private List<JavaScriptExpressionStatement> commonMethodStatements = new ArrayList<>();

    private List<JavaScriptExpressionStatement> itMethodStatements = new ArrayList<>();

    /**
     * Populated only when the nested block fails isBlockCorrect; otherwise it stays empty.
     */
    private List<JavaScriptBlockStatement> methodBlockStatements = new ArrayList<>();

    public ArkTsUTFile(JavaScriptFile file,JavaScriptFunction srcFunc,JavaScriptFieldDefinition definitionSrcFunc
                        ) {
        // Logs the whole file text, so debug output grows with the file's size.
        LogUtil.debug("init ArktsUtFile,JavaScriptFile is {}",file.getText());
        this.originalFile = file;
        this.srcFunc = srcFunc;
        this.definitionSrcFunc = definitionSrcFunc;

        this.fileName = file.getName();

        // findChildrenOfType searches all descendants, so imports anywhere in the file are
        // gathered; Stream.toList gives an unmodifiable list, unlike the other list fields.
        this.importDeclarations = PsiTreeUtil.findChildrenOfType(file, JavaScriptImportDeclaration.class)
            .stream().toList();

        // Only the first export declaration met in a depth-first search is used; with none, the
        // object keeps its imports, empty lists and isCorrectFile false.
        this.exportDeclaration = PsiTreeUtil.findChildOfType(file, JavaScriptExportDeclaration.class);
        if(this.exportDeclaration == null){
            return;
        }

        // findChildOfType skips the element it starts from and returns the first descendant block,
        // so this is the outermost block under the export and describeBlock is the first block
        // inside that one.
        JavaScriptBlockStatement exportBlock = PsiTreeUtil.findChildOfType(exportDeclaration,
            JavaScriptBlockStatement.class);
        if(exportBlock == null){
            return;
        }

        JavaScriptBlockStatement describeBlock = PsiTreeUtil.findChildOfType(exportBlock,
            JavaScriptBlockStatement.class);
        if(describeBlock == null){
            return;
        }
        // Both branches collect variable and expression statements the same way; a failing block
        // also records its direct nested blocks and leaves isCorrectFile false.
        if(!ArkTsPsiUtil.isBlockCorrect(describeBlock)){
            for(PsiElement element : describeBlock.getChildren()){
                if(element instanceof JavaScriptVariableStatement){
                    testSuiteVariableStatements.add((JavaScriptVariableStatement) element);
                }
                getStatementList(element);
                if(element instanceof JavaScriptBlockStatement){
                    methodBlockStatements.add((JavaScriptBlockStatement) element);
                }
            }
        }else {
            isCorrectFile = true;
            for(PsiElement element : describeBlock.getChildren()){
                if(element instanceof JavaScriptVariableStatement ){
                    testSuiteVariableStatements.add((JavaScriptVariableStatement) element);
                }
                getStatementList(element);
            }
        }
    }

    /**
     * Elements that are not expression statements, or that fail isExpressionStatementCorrect, are
     * dropped without effect.
     */
    private void getStatementList(PsiElement element) {
        if(element instanceof JavaScriptExpressionStatement){
            if(ArkTsPsiUtil.isExpressionStatementCorrect((JavaScriptExpressionStatement) element)){
                if(!ArkTsPsiUtil.isContainsPrimaryExpressionIt((JavaScriptExpressionStatement) element)){
                    commonMethodStatements.add((JavaScriptExpressionStatement) element);
                }else {
                    itMethodStatements.add((JavaScriptExpressionStatement) element);
                }
            }
        }
    }

    public boolean isCorrectFile() {
        return isCorrectFile;
    }

    public JavaScriptFunction getSrcFunc() {
        return srcFunc;
    }

    public JavaScriptFieldDefinition getDefinitionSrcFunc() {
        return definitionSrcFunc;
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

    /**
     * Returns the internal list itself, so a caller that adds to it changes this object's state.
     */
    public List<JavaScriptVariableStatement> getTestSuiteVariableStatements() {
        return testSuiteVariableStatements;
    }

    public List<JavaScriptExpressionStatement> getCommonMethodStatements() {
        return commonMethodStatements;
    }

    public List<JavaScriptExpressionStatement> getItMethodStatements() {
        return itMethodStatements;
    }

    public List<JavaScriptBlockStatement> getMethodBlockStatements() {
        return methodBlockStatements;
    }

    public void setCorrectFile(boolean correctFile) {
        isCorrectFile = correctFile;
    }

    /**
     * Replaces the reference only; the constructor's parse results are never consulted again.
     */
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
