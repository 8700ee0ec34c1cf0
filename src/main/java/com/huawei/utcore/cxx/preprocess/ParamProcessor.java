/*
 * Records two things for each parameter of the function under test: a 'type name' string, and a
 * type description when the type is a struct or class defined in project sources. parse walks the
 * parameters and strips references. addParamDict picks which type to describe: the parameter's
 * struct or the first template argument. It hands that type to CppCommonUtil.getTypeDef and keeps
 * only non-empty maps.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.huawei.utcore.cxx.utils.CppCommonUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCParameterList;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.types.OCCppReferenceType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 参数预处理器
 */
public class ParamProcessor extends CppPreProcessor {
    public ParamProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
    }

    /**
     * 解析
     */
    public void parse() {
        OCParameterList ocParameterList = sourceMethod.getParameterList();
        if (ocParameterList != null) {
            List<OCDeclarator> parameterDefinitions = sourceMethod
                .getParameterList()
                .getParameters();
            List<String> paramList = parameterDefinitions.stream()
                .map(definition -> {
                    // Each entry joins the resolved type name and the declared name with one
                    // space, e.g. 'int count'.
                    String typeName = definition.getResolvedType().getName();
                    String name = definition.getName();

                    return String.format("%s %s", typeName, name);
                })
                .collect(Collectors.toList());
            contextInfo.setParametersDefinitions(paramList);

            List<Map<String, String>> parametersDictList = new ArrayList<>();
            for (OCDeclarator parameterDefinition : parameterDefinitions) {
                // Each parameter gets its own resolve context, built from that parameter's PSI.
                OCResolveContext ocResolveContext = OCResolveContext.forPsi(parameterDefinition);
                OCType returnType = parameterDefinition.getResolvedType();
                OCType resolve = returnType.resolve(ocResolveContext);
                // A reference such as Foo& is unwrapped to Foo, so reference parameters are
                // described like their struct type; built-in types such as int add nothing.
                if (resolve instanceof OCCppReferenceType) {
                    resolve = ((OCCppReferenceType) resolve).getRefType();
                }
                if (resolve instanceof OCStructType) {
                    OCStructType resolveStructType = (OCStructType) resolve;
                    addParamDict(resolveStructType, ocResolveContext, returnType, parametersDictList);
                }
            }
            // The list is stored even when empty, e.g. for a function whose parameters are all
            // built-in types.
            contextInfo.setParamTypeAndDefinition(parametersDictList);
        }
    }

    /**
     * Appends at most one map to parametersDictList. returnType is the declared parameter type,
     * passed on unresolved because getTypeDef resolves it again.
     */
    private void addParamDict(OCStructType resolveStructType, OCResolveContext ocResolveContext,
                              OCType returnType, List<Map<String, String>> parametersDictList) {
        OCType typeForDict = returnType;
        List<OCTypeArgument> resolvedArguments = resolveStructType.getResolvedArguments(ocResolveContext);
        // If the first resolved template argument is itself a struct, e.g. a container of Foo,
        // that argument is examined instead of the container; later arguments are not looked at.
        if (resolvedArguments != null && resolvedArguments.get(0) instanceof OCStructType) {
            OCStructType ocStructType = (OCStructType) resolvedArguments.get(0);
            if (ocStructType.getStructs().isEmpty()) {
                return;
            }
            PsiElement psiElement = ((OCStructSymbol) ocStructType.getStructs().get(0))
                .locateDefinition(ocResolveContext.getProject());
            // typeForDict switches to the argument only when its definition is an OCStruct, and
            // that struct must then live in project sources or nothing is added. If the definition
            // is not an OCStruct, the original parameter type is described with no source check.
            if (psiElement instanceof OCStruct) {
                typeForDict = ocStructType;
                OCFile file = ((OCStruct) psiElement).getContainingOCFile();
                if (file == null || !file.isInProjectSources()) {
                    return;
                }
            }
        } else {
            // Without a struct template argument, the parameter's own struct must have a located
            // OCStruct definition inside project sources, which keeps library types out of the
            // list.
            if (resolveStructType.getStructs().isEmpty()) {
                return;
            }
            PsiElement psiElement = ((OCStructSymbol) resolveStructType.getStructs().get(0))
                .locateDefinition(ocResolveContext.getProject());
            if (!(psiElement instanceof OCStruct)) {
                return;
            }
            OCFile file = ((OCStruct) psiElement).getContainingOCFile();
            if (file == null || !file.isInProjectSources()) {
                return;
            }
        }
        Map<String, String> parametersDict = CppCommonUtil.getTypeDef(ocResolveContext, typeForDict);
        // Empty maps, e.g. for a type that is neither enum nor C++ struct, are not kept.
        if (!parametersDict.isEmpty()) {
            parametersDictList.add(parametersDict);
        }
    }
}
