/*
 * Deletes import declarations whose imported names appear nowhere else in the generated test file.
 * postprocess goes through the import declarations listed by ArktsUtFile. For each one it stores
 * the declaration in currImport, clears hasUsedCurrImport, and runs a consumer over every imported
 * binding. The consumer sets the shared flag once the binding's text matches an identifier outside
 * import declarations in a parse of the file's text. The declaration is deleted only if it has
 * bindings and the flag is still false.
 */
package com.huawei.code.hos.postprocess.impl;

import com.huawei.ace.language.JavaScriptLanguage;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.ace.language.psi.impl.JavaScriptImportedBindingImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArkTSContextUtil;
import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  import后处理器，如果测试代码中未使用import的变量，删除整个语句
 */
public class ImportFixPostProcessor extends ArktsPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(ImportFixPostProcessor.class);
    private PsiElement currImport;
    /**
     * Shared between processExpressionStatement and the consumer; one used binding is enough, so
     * import { a, b } with only b used is kept.
     */
    private boolean hasUsedCurrImport = false;

    public ImportFixPostProcessor(ArktsUtFile arktsUtFile) {
        super(arktsUtFile);
    }

    /**
     * 改写生成的代码内容
     */
    @Override
    public void postprocess() {
        log.info("Started to ImportFixPostProcessor postprocess");
        // 收集节点找到所有JavaScriptImportDeclaration，逐行验证
        processImportDeclarations(arktsUtFile.getImportDeclarations());
        log.info("End to ImportFixPostProcessor postprocess");
    }

    private void processExpressionStatement(JavaScriptImportDeclaration statement) {
        currImport = statement;
        // Reset for each declaration so that a use found for an earlier import cannot keep this
        // one.
        hasUsedCurrImport = false;
        Collection<JavaScriptImportedBindingImpl> bindings =
            PsiTreeUtil.findChildrenOfType(statement, JavaScriptImportedBindingImpl.class);
        // A declaration with no imported bindings found under it is never deleted.
        bindings.forEach(dealWithIdentifier());

        // Deletion runs once per statement, after every binding in it has been checked.
        if (!bindings.isEmpty() && !hasUsedCurrImport) {
            delete(currImport);
        }
    }

    private void processImportDeclarations(List<JavaScriptImportDeclaration> itMethodStatements) {
        itMethodStatements.forEach(this::processExpressionStatement);
    }

    @NotNull
    private Consumer<JavaScriptImportedBindingImpl> dealWithIdentifier() {
        return javaScriptIdentifierName -> {
            String importIdentifierTxt = javaScriptIdentifierName.getText();

            JavaScriptFunction srcFunction = arktsUtFile.getSrcFunc();
            JavaScriptFile originalFile = arktsUtFile.getOriginalFile();
            String llmGeneratedText = originalFile.getText();

            // For each binding, the original file's text is parsed into a new PSI file named after
            // the test file for the source function, and identifiers are read from that copy.
            PsiFile psiFile = PsiFileFactory.getInstance(originalFile.getProject())
                    .createFileFromText(ArkTSContextUtil.getTestFileName(srcFunction), JavaScriptLanguage.INSTANCE, llmGeneratedText);

            Collection<PsiElement> identifiers = PsiTreeUtil.findChildrenOfType(psiFile, JavaScriptIdentifierNameImpl.class);
            for (PsiElement ele : identifiers) {
                // The match is on plain text: any identifier with the same spelling anywhere in
                // the file outside import declarations counts as a use.
                if(ele.getText().equals(importIdentifierTxt)
                        && PsiTreeUtil.getParentOfType(ele, JavaScriptImportDeclaration.class) == null) {
                    hasUsedCurrImport = true;
                    break;
                }
            }

        };
    }
}
