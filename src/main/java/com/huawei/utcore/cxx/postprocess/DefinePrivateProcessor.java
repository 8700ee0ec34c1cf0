/*
 * Wraps the #include of the tested method's class header in "#define private public" and "#undef
 * private" when the generated test text names a private member of that class. Nothing happens if
 * the file already contains the define. The class is found through BaseRetriever, and members
 * count as private only when their function or declarator visibility is PRIVATE. The name match is
 * a substring search of the whole test file.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.cxx.datacollect.BaseRetriever;
import com.huawei.utcore.cxx.utils.PsiElementUtil;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 增加#defined private的实现类
 */
public class DefinePrivateProcessor extends PostProcessor {
    /**
     * 构造方法
     *
     * @param srcMethod   被测方法
     * @param llmTestFile 测试类文件
     */
    public DefinePrivateProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        String fileText = llmTestFile.getText();
        // An existing define means the wrapping is already present, so a second pair is not added.
        if (StringUtils.isNotBlank(fileText) && fileText.contains("#define private public")) {
            return;
        }
        // Each lookup below returns early on a missing reference, resolve result, class, symbol or
        // member list; in any of those cases the file is left unchanged.
        BaseRetriever.findClassElementForMethod(srcMethod).ifPresent(ocElement -> {
            // 判断是否是private访问
            PsiReference reference = ocElement.getReference();

            if (reference == null) {
                return;
            }

            PsiElement resolve = reference.resolve();
            if (resolve == null) {
                return;
            }

            // 找到该方法对应的类及头文件
            BaseRetriever.getCorrespondedCls(ocElement).ifPresent(funcBelongedClass -> {
                // Casts the class symbol to a struct symbol to get its member list.
                OCStructSymbol symbol = (OCStructSymbol) funcBelongedClass.getSymbol();
                if (symbol == null) {
                    return;
                }
                List<OCSymbol> memberList = symbol.getMembersList();
                if (CollectionUtils.isEmpty(memberList)) {
                    return;
                }
                // Only the header file name is kept; it is later matched against include directive
                // text.
                String fileName = funcBelongedClass.getContainingFile().getName();
                List<String> privateVariable = getPrivateVariable(memberList);

                // Matching is a plain substring check, so a private name also counts when it
                // appears inside a longer identifier or a comment.
                boolean isCallPrivate = isCallPrivate(privateVariable);

                if (isCallPrivate) {
                    addDefinePrivate(fileName);
                }
            });
        });
    }

    /**
     * 判断测试文件是否用到了私有成员
     *
     * @param privateVariable 私有变量
     * @return boolean
     */
    private boolean isCallPrivate(List<String> privateVariable) {
        // Returns true on the first private name found in the file text, and false for an empty
        // list.
        boolean isCallPrivate = false;
        String testFileText = llmTestFile.getText();
        for (String variable : privateVariable) {
            if (testFileText.contains(variable)) {
                isCallPrivate = true;
                break;
            }
        }
        return isCallPrivate;
    }

    @NotNull
    private static List<String> getPrivateVariable(List<OCSymbol> memberList) {
        List<String> privateVariable = new ArrayList<>();
        for (OCSymbol ocSymbol : memberList) {
            String visibilityStr = getVisibilityStr(ocSymbol);
            // Members whose visibility cannot be read give an empty string and are never treated
            // as private.
            if ("PRIVATE".equals(visibilityStr)) {
                privateVariable.add(ocSymbol.getName());
            }
        }
        return privateVariable;
    }

    /**
     * 新增#defined private 关键字
     *
     * @param fileName 头文件名
     */
    private void addDefinePrivate(String fileName) {
        Language language = llmTestFile.getLanguage();
        PsiElement definePsiElement = PsiElementUtil.createPsiElementFromText(project, "#define private public",
            language);
        PsiElement undefinePsiElement = PsiElementUtil.createPsiElementFromText(project, "#undef private", language);
        // Both directives must be creatable; otherwise neither is inserted.
        if (definePsiElement == null || undefinePsiElement == null) {
            return;
        }
        List<OCIncludeDirective> ocIncludeDirectives = new ArrayList<>(
            PsiTreeUtil.findChildrenOfType(llmTestFile, OCIncludeDirective.class));
        OCIncludeDirective ocIncludeDirective = null;
        for (OCIncludeDirective includeDirective : ocIncludeDirectives) {
            // The first include whose text contains the header name is used.
            if (includeDirective.getText().contains(fileName)) {
                ocIncludeDirective = includeDirective;
                break;
            }
        }
        // With no matching include, nothing is added.
        if (ocIncludeDirective != null) {
            // The define goes before the include and the undef after it, so only that header is
            // read with private turned into public.
            llmTestFile.addBefore(definePsiElement, ocIncludeDirective);
            llmTestFile.addAfter(undefinePsiElement, ocIncludeDirective);
        }
    }

    @NotNull
    private static String getVisibilityStr(OCSymbol ocSymbol) {
        OCVisibility visibility = null;
        if (ocSymbol instanceof OCFunctionSymbol) {
            OCFunctionSymbol functionSymbol = (OCFunctionSymbol) ocSymbol;
            visibility = functionSymbol.getVisibility();
        }
        // A symbol of both kinds would take the declarator's visibility, since that check runs
        // second.
        if (ocSymbol instanceof OCDeclaratorSymbolImpl) {
            OCDeclaratorSymbolImpl declaratorSymbol = (OCDeclaratorSymbolImpl) ocSymbol;
            visibility = declaratorSymbol.getVisibility();
        }
        // Returns the enum constant's name, such as PRIVATE.
        return visibility == null ? "" : visibility.name();
    }
}
