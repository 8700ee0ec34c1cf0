/*
 * Base for the C++ preprocessors: the constructor works out, once, the class that owns the source
 * method, the file containing it, and the call and qualified expressions inside it, which
 * subclasses then read in parse. The class comes from the method's parent when it is defined
 * inside the class body, otherwise from resolving the qualifying class name, and stays null when
 * neither succeeds.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.huawei.utcore.cxx.datacollect.BaseRetriever;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression;
import com.jetbrains.cidr.lang.psi.OCStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class CppPreProcessor extends BasePreProcessor<CppContextInfo, OCFunctionDefinition> {
    /**
     * Matches the parameter types of the constructor that each subclass shown here declares.
     */
    public static final List<Class<?>> CONSTRUCTOR_CLASSES = List.of(CppContextInfo.class, OCFunctionDefinition.class);
    final OCFile ocFile;
    final OCStruct ocStruct; //  表示一个函数所在的类

    final List<OCExpression> calleeList; // 目标方法中的函数调用列表

    public CppPreProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
        PsiElement context = functionDefinition.getContext(); //   Returns the parent PSI element. The result is defined only inside a file; for top-level elements a dummy element is returned.
        if (context instanceof OCStruct) {
            ocStruct = (OCStruct) context;
        } else {
            // 方法定义在类外时, 通过限定名解析所属的类
            AtomicReference<OCStruct> struct = new AtomicReference<>();
            BaseRetriever.findClassElementForMethod(functionDefinition).ifPresent(ocElement -> {
                PsiReference reference = ocElement.getReference();
                // The owning class is taken only when the qualifier resolves; otherwise ocStruct
                // stays null.
                if (reference != null && reference.resolve() != null) {
                    BaseRetriever.getCorrespondedCls(ocElement).ifPresent(struct::set);
                }
            });
            ocStruct = struct.get();
        }
        ocFile = sourceMethod.getContainingOCFile();// 返回OCFile，表示包含该元素的文件
        //    在目标方法中查找所有函数调用及限定表达式
        calleeList = new ArrayList<>(PsiTreeUtil.findChildrenOfAnyType(sourceMethod, OCCallExpression.class, OCQualifiedExpression.class));
    }
}
