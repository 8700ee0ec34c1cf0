/*
 * Python binding of the shared context cache: it names reference expressions as the elements to
 * resolve, maps each to the outermost class around its reference target, and turns such a class
 * into a Context through PythonXlExtractor. Unlike PythonResolveTool, resolve here applies no
 * import, project or current-file filter.
 */
package com.huawei.code.spirit.xl;

import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.psi.PsiElement;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyReferenceExpression;

import java.util.List;

public class PythonXlContextFileCache extends XlContextFileCache {
    private static final List<Class> types = List.of(PyReferenceExpression.class);

    protected Context translate(PsiElement element) {
        if (element instanceof PyClass) {
            return PythonXlExtractor.extractClassContext(((PyClass) element));
        }
        return null;
    }

    protected PsiElement resolve(PsiElement element) {
        if (element == null
            || element.getReference() == null) {
            return null;
        }
        PsiElement resolveResult = element.getReference().resolve();
        if (resolveResult != null) {
            return PythonResolveTool.getPyClass(resolveResult);
        }
        return null;
    }

    protected List<Class> getResolveType() {
        return types;
    }
}
