/*
 * Builds one BranchInfo for each branch path that BranchUtil.collectPaths finds in the method
 * under test, and stores the list in the context. Each entry records the path key and a line
 * number. It also records the declarations of local variables referenced in the branch element
 * and, for paths with a parent condition, the declarations of referenced fields. addCallees then
 * adds a parsed description of every method referenced inside those declarations.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.BranchInfo;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.BranchUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SourceMethodBranchProcessor extends PreProcessor {

    public SourceMethodBranchProcessor(ContextInfo contextInfo,
                                       PsiMethod srcMethod,
                                       TestFrameworkEnum testFramework,
                                       MockFrameworkEnum mockFramework) {
        super(contextInfo, srcMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        List<BranchInfo> list = new ArrayList<>();
        Map<String, BranchUtil.Node> branchPaths = BranchUtil.collectPaths(this.sourceMethod);
        for (Map.Entry<String, BranchUtil.Node> entry : branchPaths.entrySet()) {
            BranchInfo branchInfo = new BranchInfo();
            String key = entry.getKey();
            branchInfo.setSourceMethodBranchInstruct(key);

            BranchUtil.Node value = entry.getValue();
            // The stored line number is one more than the node's lineStart, so a lineStart of 9 is
            // reported as 10.
            branchInfo.setLineNumber(value.getLineStart() + 1);

            PsiElement element = value.getElement();
            List<Map<String, Object>> calleesInBranch = new ArrayList<>();

            // parse local variable
            if (element != null) {
                // Each reference that resolves to a local variable contributes that variable's
                // full declaration text, including its initializer, and the texts are joined by
                // newlines. A variable referenced twice appears twice.
                String localVariable = PsiTreeUtil.findChildrenOfType(element, PsiReferenceExpression.class).stream()
                        .map(PsiReference::resolve)
                        .filter(resolve -> resolve instanceof PsiLocalVariable)
                        .map(PsiElement::getText)
                        .collect(Collectors.joining("\n"));
                branchInfo.setLocalVariableDeclaration(localVariable);

                List<PsiElement> localList = PsiTreeUtil.findChildrenOfType(element, PsiReferenceExpression.class).stream()
                        .map(PsiReference::resolve)
                        .filter(resolve -> resolve instanceof PsiLocalVariable)
                        .collect(Collectors.toList());
                addCallees(localList, calleesInBranch);
            }

            // Field declarations are gathered only for nodes with a parent condition, and their
            // callees are appended to calleesInBranch after the local-variable callees.
            if (value.getParentCondition() != null) {
                String nonLocalVariable = PsiTreeUtil.findChildrenOfType(element, PsiReferenceExpression.class).stream()
                        .map(PsiReference::resolve)
                        .filter(resolve -> resolve instanceof PsiField)
                        .map(PsiElement::getText)
                        .collect(Collectors.joining("\n"));
                branchInfo.setNonLocalVariableDeclaration(nonLocalVariable);

                List<PsiElement> nonLocalList = PsiTreeUtil.findChildrenOfType(element, PsiReferenceExpression.class).stream()
                        .map(PsiReference::resolve)
                        .filter(resolve -> resolve instanceof PsiField)
                        .collect(Collectors.toList());
                addCallees(nonLocalList, calleesInBranch);
            }

            branchInfo.setCallees(calleesInBranch);
            list.add(branchInfo);
        }
        contextInfo.setBranchInfos(list);
    }

    /**
     * Scans each given declaration for references that resolve to methods and appends
     * PreProcessUtil.parseMethod's map for each one to calleesInBranch, without removing repeats.
     * For example, a local declared as int n = repo.count(); adds the parsed form of count.
     */
    private void addCallees(List<PsiElement> list, List<Map<String, Object>> calleesInBranch) {
        for (PsiElement psiElement : list) {

            List<Map<String, Object>> map = PsiTreeUtil.findChildrenOfType(psiElement, PsiReferenceExpression.class)
                    .stream()
                    .map(PsiReference::resolve)
                    .filter(resolve -> resolve instanceof PsiMethod)
                    .map(exp -> PreProcessUtil.parseMethod((PsiMethod) exp))
                    .collect(Collectors.toList());
            calleesInBranch.addAll(map);
        }

    }
}
