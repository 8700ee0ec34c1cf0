/*
 * Provides two lookups for the C/C++ tooling. getTypeDef turns a type into a small map describing
 * its kind, source definition and name. getFunctionFromEditor finds the function definition around
 * the editor caret.
 */
package com.huawei.utcore.cxx.utils;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.types.OCCppReferenceType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CppCommonUtil {
    /**
     * The map can hold the keys 'type' (enum, class or struct), 'definition' (source text) and
     * 'name'. It holds only 'type' for an enum when the struct steps below do not apply.
     */
    public static Map<String, String> getTypeDef(OCResolveContext ocResolveContext, OCType returnType) {
        OCType resolve = returnType.resolve(ocResolveContext);
        boolean isEnum = resolve.isEnumOrEnumConvertible(ocResolveContext);
        boolean isStruct = resolve.isCppStructType(ocResolveContext);
        Map<String, String> returnTypeAndDefinition = new HashMap<>();
        if (isEnum) {
            returnTypeAndDefinition.put("type", "enum");
        }
        // Types such as int return here with an empty map, which callers such as ParamProcessor
        // drop.
        if (!isEnum && !isStruct) {
            return returnTypeAndDefinition;
        }
        // A reference type is unwrapped to its referred type before the struct check.
        if (resolve instanceof OCCppReferenceType) {
            resolve = ((OCCppReferenceType) resolve).getRefType();
        }
        if (resolve instanceof OCStructType) {
            OCStructType resolveStructType = (OCStructType) resolve;
            if (resolveStructType.getStructs().isEmpty()) {
                return returnTypeAndDefinition;
            }
            // Only the first struct symbol is used; its definition is looked up in the resolve
            // context's project.
            PsiElement psiElement = ((OCStructSymbol) resolveStructType.getStructs().get(0))
                    .locateDefinition(ocResolveContext.getProject());
            if (psiElement == null) {
                return returnTypeAndDefinition;
            }
            // 存储结构体定义
            String text = psiElement.getText();
            // getParentOfType looks strictly above the located element, so when that element sits
            // inside a struct, the enclosing struct's whole text is stored instead of the
            // element's own text.
            OCStruct parentOfType =
                    PsiTreeUtil.getParentOfType(psiElement, OCStruct.class);
            if (parentOfType != null) {
                text = parentOfType.getText();
            }
            // The kind is read from the leading keyword of the stored text and overwrites an
            // earlier 'enum' value. Text with neither prefix leaves 'type' as it was, or absent.
            if (text.startsWith("class ")) {
                returnTypeAndDefinition.put("type", "class");
            } else if (text.startsWith("struct ")) {
                returnTypeAndDefinition.put("type", "struct");
            }
            returnTypeAndDefinition.put("definition", text);
            // 存储结构体名字
            String returnTypeName = resolveStructType.getSymbol().getName();
            returnTypeAndDefinition.put("name", returnTypeName);
        }
        return returnTypeAndDefinition;
    }

    /**
     * 获取光标位置所在的函数
     *
     * @param virtualFile 虚拟文件
     * @param e AnActionEvent
     * @return 函数的定义
     */
    public static Optional<OCFunctionDefinition> getFunctionFromEditor(VirtualFile virtualFile, AnActionEvent e) {
        // Editor and project both come from the action event. Missing either, a PSI file or an
        // element at the caret gives an empty result.
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        Project project = e.getProject();
        if (editor != null && project != null) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            if (psiFile == null) {
                LogUtil.info("actionPerformed: PsiFile is null.");
                return Optional.empty();
            }
            CaretModel caretModel = editor.getCaretModel();
            int caretOffset = caretModel.getOffset();
            PsiElement elementAtCaret = psiFile.findElementAt(caretOffset);
            if (elementAtCaret == null) {
                LogUtil.info("actionPerformed: Element at caret is null.");
                return Optional.empty();
            }
            // The nearest enclosing function definition is returned; a caret outside any function
            // gives an empty Optional.
            return Optional.ofNullable(PsiTreeUtil.getParentOfType(elementAtCaret, OCFunctionDefinition.class));
        } else {
            LogUtil.info("actionPerformed: Editor or Project is null.");
            return Optional.empty();
        }
    }

}
