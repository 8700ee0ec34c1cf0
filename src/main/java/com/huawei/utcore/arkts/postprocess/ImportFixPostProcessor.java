/*
 * Removes imported names that the generated test never uses. postProcess hands each import
 * declaration from the ArkTsUTFile to processExpressionStatement. That method records the
 * declaration in currImport and passes its bindings to dealWithIdentifier. dealWithIdentifier
 * decides, for each binding, whether the name occurs elsewhere in the file text. It then deletes
 * the whole declaration, or rebuilds its brace list with createNewImportText and swaps in the
 * reparsed result.
 */
package com.huawei.utcore.arkts.postprocess;

import com.huawei.ace.language.JavaScriptLanguage;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.ace.language.psi.impl.JavaScriptImportedBindingImpl;
import com.huawei.ace.language.psi.lang.TypeScriptFileType;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.arkts.utils.ArkTsContextUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Import处理规则：
 * 1）（一个import关键字多个identifier的场景）：
 * 每个identifier（importedBinding节点）如有在源码中不存在，则从import关键字中移除，存在则保留移除前后空格保留
 * 2）（一个import关键字一个identifier场景）或第一条未移除所有identifier：
 * 整个一行import删除
 */
public class ImportFixPostProcessor extends ArkTsPostProcessor {
    /**
     * Declaration under work, shared by dealWithIdentifier and createNewImportText; it must be set
     * for the same declaration before either of them runs.
     */
    private PsiElement currImport;
    private boolean hasUsedCurrImport = false;

    public ImportFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to ImportFixPostProcessor postprocess");
        processImportDeclarations();
        LogUtil.info("End to ImportFixPostProcessor postprocess");
    }

    private void processExpressionStatement(JavaScriptImportDeclaration statement) {
        currImport = statement;
        hasUsedCurrImport = false;
        Collection<JavaScriptImportedBindingImpl> childrenOfType =
                PsiTreeUtil.findChildrenOfType(statement, JavaScriptImportedBindingImpl.class);
        // A declaration with no bindings is left alone.
        if(CollectionUtils.isNotEmpty(childrenOfType)) {
            dealWithIdentifier(childrenOfType);
        }
    }

    private void processImportDeclarations() {
        arktsUtFile.getImportDeclarations().forEach(this::processExpressionStatement);
    }

    private void dealWithIdentifier(Collection<JavaScriptImportedBindingImpl> childrenOfType) {
        // The binding count decides the outcome: with one binding, an unused name removes the
        // whole line; with several, it is collected for trimming.
        int size = childrenOfType.size();
        List<String> replaceList = new ArrayList<>();
        // The file text is reparsed for every binding, and a binding counts as used if any
        // identifier in that text outside import declarations matches it exactly.
        for(JavaScriptImportedBindingImpl javaScriptImportedBinding: childrenOfType) {
            String importIdentifierTxt = javaScriptImportedBinding.getText();
            JavaScriptFunction srcFunction = arktsUtFile.getSrcFunc();
            JavaScriptFile originalFile = arktsUtFile.getOriginalFile();
            String llmGeneratedText = originalFile.getText();
            // The reparsed file is named after the test file for the source function and parsed as
            // JavaScript.
            PsiFile psiFile = FileUtils.createPsiFile(originalFile.getProject(),
                    ArkTsContextUtil.getTestFileName(srcFunction), JavaScriptLanguage.INSTANCE, llmGeneratedText);
            Collection<PsiElement> identifiers =
                    PsiTreeUtil.findChildrenOfType(psiFile, JavaScriptIdentifierNameImpl.class);
            hasUsedCurrImport = false;
            // 判断import是否被使用
            for(PsiElement ele: identifiers) {
                // Matching is by exact text, so `Foo` is not counted as used by `FooBar`.
                // Identifiers inside any import declaration are ignored, so a name never counts as
                // used by its own import.
                if(ele.getText().equals(importIdentifierTxt)
                        && PsiTreeUtil.getParentOfType(ele, JavaScriptImportDeclaration.class) == null) {
                    hasUsedCurrImport = true;
                    break;
                }
            }
            // 场景1：一个import一个identifier场景
            if(!hasUsedCurrImport && size == 1) {
                // In this case replaceList stays empty, so the method returns right after the
                // loop.
                delete(currImport);
            }
            // 场景2：一个import多个identifier场景
            if(!hasUsedCurrImport && size > 1) {
                replaceList.add(importIdentifierTxt);
            }
        }
        if(CollectionUtils.isEmpty(replaceList)) {
            return;
        }
        // 场景3：多个import全部没有被使用，那么全部删除
        if(size == replaceList.size()) {
            // For example, three bindings that are all unused remove the whole declaration rather
            // than leaving empty braces.
            delete(currImport);
        } else {
            String newImportText = createNewImportText(replaceList);
            PsiElement psiElement = createPsiElement(newImportText);
            replace(currImport, psiElement);
        }
    }

    private String createNewImportText(List<String> replaceList) {
        String text = currImport.getText();
        // Only the first opening and first closing brace are used, so the edit is limited to the
        // first brace list in the text.
        int start = text.indexOf("{");
        int end = text.indexOf("}");
        
        if (start == -1 || end == -1) {
            // Without braces, as with a default import, the text comes back unchanged and the
            // replacement writes the same import again.
            return text;
        }
        
        String content = text.substring(start + 1, end);
        // Example: for `import { A, B, C } from './m'` with replaceList [B], the pieces are ` A`,
        // `B` and `C `. Trimming and filtering keep A and C, giving `import { A, C } from './m'`.
        List<String> items = Arrays.asList(content.split(",\\s*"));
        List<String> filteredItems = items.stream()
                .filter(item -> !replaceList.contains(item.trim()))
                .map(String::trim)
                .toList();
        
        String newContent = " " + String.join(", ", filteredItems) + " ";
        return text.substring(0, start + 1) + newContent + text.substring(end);
    }

    private PsiElement createPsiElement(String newImportText) {
        PsiFile dummyFile = FileUtils.createPsiFile(project, "dummy.ts",
                TypeScriptFileType.INSTANCE, newImportText);
        // The new text is the dummy file's only content, so its first child is taken as the
        // replacement declaration.
        return dummyFile.getFirstChild();
    }
}
