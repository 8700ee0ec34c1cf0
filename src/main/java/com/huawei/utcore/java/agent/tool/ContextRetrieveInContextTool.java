/*
 * Repeats the declaration lookup of its parent, but searches the file of a class named by an
 * earlier result instead of the test or source file. The snippet name is used as a signature key
 * into the stored results of the workflow context, that entry's class_path is resolved across all
 * project scopes, and the line number is applied to the found class's file. The outcome is stored
 * back under its own signature with a different scene tag.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.PsiFileUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.HashMap;
import java.util.Map;

@ToString
@EqualsAndHashCode(callSuper = true)
public class ContextRetrieveInContextTool extends ContextRetrieveInCodeSnippetsTool {
    @Override
    public Map<String, Object> execute() {
        this.project = xmlParser.getProject();
        this.lineNum = xmlParser.getLineNum();
        this.identifierName = xmlParser.getIdentifierName();
        this.codeSnippetsName = xmlParser.getCodeSnippetsName();
        // Looks up an earlier result whose signature equals the snippet name; a missing entry
        // is treated like a missing class path.
        Map<String, Object> stringObjectMap = WorkFlowContext.getInstance(this.project)
            .getPreviousSignatures().get(codeSnippetsName);
        // A missing entry or path becomes the text "null" here and is still passed to findClass.
        String classPath = String.valueOf(stringObjectMap != null ? stringObjectMap.get("class_path") : null);
        PsiClass psiClass = JavaPsiFacade.getInstance(this.project)
            .findClass(classPath, GlobalSearchScope.allScope(this.project));
        this.psiFile = psiClass != null ? psiClass.getContainingFile() : null;
        // With no class found the lookup is skipped and the map gets only the request fields
        // below.
        if (this.psiFile != null) {
            String variableType = PsiFileUtil.determineIdentifierType(identifierName, lineNum, psiFile);
            handleVariableType(variableType);
        }
        taskParameters.put("identifier_name", this.identifierName);
        taskParameters.put("code_snippets_name", xmlParser.getCodeSnippetsName());
        taskParameters.put("tool_result_scene", "context_retrieve_in_context");
        WorkFlowContext.getInstance(this.project).getPreviousSignatures()
            .put(String.valueOf(taskParameters.get("signature")), new HashMap<>(taskParameters));
        return taskParameters;
    }
}
