/*
 * Bundles the inputs and the result of evolving a test after its source file changed: the previous
 * and current source text, the existing test text, the evolved test text, the test's PSI file and
 * an editable IntelliJ document. The full constructor derives the document from the test text,
 * while the no-argument constructor leaves every field null for the setters to fill.
 */
package com.huawei.utcore.java.bean;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiFile;

public class EvolveApplyModel {
    private String lastVersionSourceContent;
    private String currentSourceContent;
    private String testContent;
    private String evolvedTestContent;
    private PsiFile testPsiFile;
    private Document testFileDocument;
    private String sourceFileName;

    public EvolveApplyModel() {
    }

    /**
     * Needs a running IntelliJ application, because EditorFactory.getInstance() is resolved here.
     */
    public EvolveApplyModel(String lastVersionSourceContent, String currentSourceContent, String testContent, String evolvedTestContent, PsiFile testPsiFile, String sourceFileName) {
        this.lastVersionSourceContent = lastVersionSourceContent;
        this.currentSourceContent = currentSourceContent;
        this.testContent = testContent;
        this.evolvedTestContent = evolvedTestContent;
        this.testPsiFile = testPsiFile;
        // Creates a standalone in-memory document holding the test text, separate from the
        // document behind testPsiFile, so edits to it do not reach the file.
        this.testFileDocument = EditorFactory.getInstance().createDocument(testContent);
        this.sourceFileName = sourceFileName;
    }

    public String getLastVersionSourceContent() {
        return lastVersionSourceContent;
    }

    public void setLastVersionSourceContent(String lastVersionSourceContent) {
        this.lastVersionSourceContent = lastVersionSourceContent;
    }

    public String getCurrentSourceContent() {
        return currentSourceContent;
    }

    public void setCurrentSourceContent(String currentSourceContent) {
        this.currentSourceContent = currentSourceContent;
    }

    public String getTestContent() {
        return testContent;
    }

    /**
     * Changing the test text here does not refresh testFileDocument, and the two drift apart
     * unless setTestFileDocument is also called.
     */
    public void setTestContent(String testContent) {
        this.testContent = testContent;
    }

    public String getEvolvedTestContent() {
        return evolvedTestContent;
    }

    public void setEvolvedTestContent(String evolvedTestContent) {
        this.evolvedTestContent = evolvedTestContent;
    }

    public PsiFile getTestPsiFile() {
        return testPsiFile;
    }

    public void setTestPsiFile(PsiFile testPsiFile) {
        this.testPsiFile = testPsiFile;
    }

    public Document getTestFileDocument() {
        return testFileDocument;
    }

    public void setTestFileDocument(Document testFileDocument) {
        this.testFileDocument = testFileDocument;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }
}
