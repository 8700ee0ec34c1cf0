/*
 * Records the enclosing class name, the name of the method under test and one using-namespace
 * directive for each named namespace in the inherited ocFile. getDetailNamespace builds each
 * directive by walking outward from a namespace through its enclosing namespaces.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 命名空间处理器
 */
public class NameProcessor extends CppPreProcessor {
    public NameProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
    }

    /**
     * 解析
     */
    public void parse() {
        // Free functions have no struct, so the class name is left unset.
        if (ocStruct != null) {
            contextInfo.setSourceClassName(ocStruct.getName());
        }
        // 存储被测方法名称
        contextInfo.setSourceMethodName(sourceMethod.getName());

        // All descendant namespaces are collected, nested ones included, and unnamed ones are
        // dropped. Example: 'namespace a { namespace b {} }' gives 'using namespace a;' and 'using
        // namespace a::b;'.
        List<String> namespaceList = PsiTreeUtil.findChildrenOfType(ocFile, OCCppNamespace.class)
            .stream().filter(Objects::nonNull)
            .filter(element -> element.getName() != null)
            .map(this::getDetailNamespace)
            .collect(Collectors.toList());
        contextInfo.setSourceFileNamespaceList(namespaceList);
    }

    private String getDetailNamespace(OCCppNamespace element) {
        List<String> parentNamespace = new ArrayList<>();
        OCCppNamespace parentOfType = PsiTreeUtil.getParentOfType(element, OCCppNamespace.class);
        while (parentOfType != null) {
            // Unnamed enclosing namespaces are left out of the qualified path.
            if (parentOfType.getName() != null) {
                // 由内向外遍历，外层命名空间放在前面
                parentNamespace.add(0, parentOfType.getName());
            }
            parentOfType = PsiTreeUtil.getParentOfType(parentOfType, OCCppNamespace.class);
        }
        if (!parentNamespace.isEmpty()) {
            return "using namespace " + String.join("::", parentNamespace) + "::" + element.getName() + ";";
        }
        return "using namespace " + element.getName() + ";";
    }
}
