/*
 * Walks a tree of prompt results from the root and merges each function or property into the
 * root's struct text inside one write command. Each merge parses both texts as in-memory PSI
 * files, deletes any existing member with the same obtain key, inserts the new text next to a
 * located function, then writes the edited text back to the root. Later merges therefore build on
 * earlier ones. Descendants of a result are merged before the result itself.
 */
package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.snap.chat.ux.ability.util.CodeProcessUtil;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * struct assemble,add method to struct
 *
 */
public class StructAssembleHandler extends AbstractPostProcessHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructAssembleHandler.class);

    public StructAssembleHandler(Project project) {
        super(project);
    }

    @Override
    protected void postProcess(CreatePromptResult promptResult) {
        // PSI edits must run inside a write command. The root is passed as both arguments so that
        // every descendant lands in the same struct.
        WriteCommandAction.runWriteCommandAction(project, () -> addFunctionProperty(promptResult, promptResult));
    }

    /**
     * insert the prompt text of func into the struct of parent
     * @param func function or property to insert
     * @param parent result holding the struct
     * */
    private void importFunctions2Struct(@NotNull CreatePromptResult func, @NotNull CreatePromptResult parent) {
        if (CodeProcessUtil.isCreatePromptEmpty(func) || CodeProcessUtil.isCreatePromptEmpty(parent)) {
            LOGGER.warn("File has no context! Check the model return. ");
            return;
        }

        PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);

        String insertStr = func.getPromptText();

        // Both files exist only in memory and are never saved. Only the edited text of temp is
        // kept.
        PsiFile insert = psiFileFactory.createFileFromText("insert", TYPE_SCRIPT, insertStr);
        PsiFile temp = psiFileFactory.createFileFromText("temp", TYPE_SCRIPT, parent.getPromptText());

        // Deleting the old member first prevents a duplicate definition when a member is
        // regenerated. The key "*" skips the deletion.
        PsiElement element = removeByIdentityName(temp, func.getObtainKey());

        // add func element
        PsiElement functionBody = CodeProcessUtil.getCodeByIdentityName(element, "*", CreatePromptType.FUNCTION);
        if (functionBody != null && functionBody.getParent() != null) {
            // Adding after the previous sibling places the inserted content directly before the
            // located function.
            functionBody.getParent().addAfter(insert, functionBody.getPrevSibling());
        } else {
            LOGGER.warn("File has no context!");
            // Returning here discards temp, so any deletion made above leaves the root's text
            // unchanged.
            return;
        }

        // update file
        parent.setPromptText(temp.getText());
    }

    /**
     * removeByIdentityName from structDefinition
     * @param funcName func name
     * */
    private PsiElement removeByIdentityName(PsiElement codeText, String funcName) {
        if ("*".equals(funcName)) {
            return codeText;
        }

        PsiElement elementBuild = CodeProcessUtil.getCodeByIdentityName(codeText, funcName, CreatePromptType.PROPERTY);

        // Property lookup is tried first, with function lookup as the fallback.
        if (elementBuild == null) {
            elementBuild = CodeProcessUtil.getCodeByIdentityName(codeText, funcName, CreatePromptType.FUNCTION);
        }

        if (elementBuild == null || elementBuild.getParent() == null) {
            return codeText;
        }

        // Using the same element as both ends of the range removes just that one element.
        elementBuild.getParent().deleteChildRange(elementBuild, elementBuild);
        return codeText;
    }

    private void addFunctionProperty(CreatePromptResult component, CreatePromptResult mainComponent) {
        if (component.getSubResults() != null) {
            for (CreatePromptResult subResult : component.getSubResults()) {
                addFunctionProperty(subResult, mainComponent);
                if (subResult.getPromptType() == CreatePromptType.FUNCTION
                        || subResult.getPromptType() == CreatePromptType.PROPERTY) {
                    importFunctions2Struct(subResult, mainComponent);
                }
            }
        }

        // Unlike sub-results, build results are merged whatever their prompt type.
        component.getBuildResultList().forEach(createPromptResult -> {
            addFunctionProperty(createPromptResult, mainComponent);
            importFunctions2Struct(createPromptResult, mainComponent);
        });
    }
}
