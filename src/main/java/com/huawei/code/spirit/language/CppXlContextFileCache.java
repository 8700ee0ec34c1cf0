/*
 * Adapts the XlContextFileCache base to C++ PSI. Reference elements are the only resolve type,
 * resolve follows an element's reference, and translate turns a resolved target into a Context.
 * Its own CppXlExtractor memoizes parsed structs and namespaces, so repeated translations of one
 * target reuse the same Context.
 */
package com.huawei.code.spirit.language;

import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCStruct;

import java.util.List;

public class CppXlContextFileCache extends XlContextFileCache {

    private static final List<Class> types = List.of(OCReferenceElement.class);

    CppXlExtractor cppExtractor = new CppXlExtractor();

    @Override
    protected Context translate(PsiElement element) {
        PsiElement parsed = cppExtractor.getParseContext(element);

        if (parsed instanceof OCStruct || parsed instanceof OCCppNamespace) {
            return cppExtractor.parseSingleContext(parsed);
        } else if (parsed instanceof OCFunctionDefinition) {
            String signature = cppExtractor.getFunctionSignature((OCFunctionDefinition) parsed);
            return new Context("", "", "", signature, "");
        }
        return null;
    }

    @Override
    protected PsiElement resolve(PsiElement element) {
        if (element instanceof OCReferenceElement) {
            return element.getReference().resolve();
        }
        return null;
    }

    @Override
    protected List<Class> getResolveType() {
        return types;
    }
}
