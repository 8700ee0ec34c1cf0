/*
 * Fills the shared context with the return type, the raw signature text and a display signature of
 * the C/C++ function under test. parse reads the inherited sourceMethod and writes to the
 * inherited contextInfo. It must store the plain signature before building the display form,
 * because the display form reads it back from contextInfo. The display form starts with an access
 * label, a static marker and a template clause. The label comes from the function's own symbol or,
 * failing that, from getVisibilityFromStruct matching the method against members of the inherited
 * ocStruct.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 预处理方法处理器
 */
public class MethodProcessor extends CppPreProcessor {
    public MethodProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
    }

    /**
     * 解析
     */
    public void parse() {
        // 资材收集上下文分析
        OCResolveContext ocResolveContext = OCResolveContext.forPsi(sourceMethod);
        // 获取函数返回类型
        OCType returnType = sourceMethod
            .getReturnType();
        // The return type is recorded before the symbol check, so it is available even when no
        // symbol exists and no display signature is built.
        String returnTypeName = returnType.getName();
        contextInfo.setMethodReturnType(returnTypeName);

        // 直接使用函数头的源码文本作为签名
        if (sourceMethod.getHeaderRange() != null) {
            // The header range text is the function head as written in source, with qualifiers and
            // spacing kept. Without a header range nothing is stored here, and the display
            // signature below reads whatever value contextInfo already holds.
            contextInfo.setSourceMethodSignature(
                    sourceMethod.getHeaderRange().getText());
        }
        OCFunctionSymbol symbol = sourceMethod.getSymbol();
        if (symbol != null) {
            OCVisibility visibility = symbol.getVisibility();
            // A known visibility becomes a lowercase label with a colon, e.g. a constant named
            // PUBLIC gives 'public: '. Only a null visibility leaves the label empty.
            String visibilityName = visibility == null ? "" : visibility.name().toLowerCase(Locale.ROOT) + ": ";

            // The struct lookup runs even when the symbol already has a visibility; its result is
            // used only as a fallback when the label above is blank.
            AtomicReference<String> visibilityFromStruct = getVisibilityFromStruct(ocResolveContext);

            if (StringUtils.isBlank(visibilityName) && StringUtils.isNotBlank(visibilityFromStruct.get())) {
                visibilityName = visibilityFromStruct.get();
            }
            // Example: visibility PROTECTED on a static method with header 'int Foo::bar(int x)'
            // gives 'protected: static int Foo::bar(int x)'.
            StringBuilder commentSignature = new StringBuilder(visibilityName
                + (symbol.isStatic() ? "static " : "")
                + contextInfo.getSourceMethodSignature());
            // 增加模版处理
            if (symbol.isTemplateSymbol() && !symbol.getTemplateParameters().isEmpty()) {
                // The template clause goes ahead of the access label, so a method templated on T
                // yields 'template <typename T> public: ...'. Each parameter is written as
                // 'typename' followed by its presentable text.
                commentSignature.insert(0, "template <" + symbol.getTemplateParameters().stream()
                    .map(param -> "typename " + param.getPresentableText())
                    .collect(Collectors.joining(", "))
                    + "> ");
            }
            contextInfo.setSourceMethodSignatureWithComment(commentSignature.toString());
        }
    }

    /**
     * Returns a holder with an empty string when there is no enclosing struct or no member
     * matches. The AtomicReference lets the forEach lambda update a result, since captured locals
     * must be effectively final.
     */
    private AtomicReference<String> getVisibilityFromStruct(OCResolveContext ocResolveContext) {
        AtomicReference<String> visibilityNameStruct = new AtomicReference<>("");
        if (ocStruct == null) {
            return visibilityNameStruct;
        }

        // 自定义方法可见性解析，通过匹配的方式提取
        ocStruct.getMembers().stream().filter(member -> member instanceof OCFunctionDeclaration).forEach(member -> {
            OCDeclarator ocDeclarator = ((OCFunctionDeclaration) member).getDeclarator();
            // Members without a declarator, and a source method without one, are skipped; return
            // inside forEach only moves on to the next member.
            if (ocDeclarator == null) {
                return;
            }
            OCType resolvedTypeStruct = ocDeclarator.getResolvedType();
            OCDeclarator declarator = sourceMethod.getDeclarator();
            if (declarator == null) {
                return;
            }
            OCType resolvedTypeFunc = declarator.getResolvedType();
            // Members are matched by resolved function type and by name; the last matching member
            // wins.
            if (resolvedTypeFunc.equals(resolvedTypeStruct, ocResolveContext)) {
                OCSymbol ocSymbol = ocDeclarator.getSymbol();
                // Requiring a function symbol with an equal name keeps two methods of the same
                // function type but different names apart.
                if (!(ocSymbol instanceof OCFunctionSymbol)) { return; }
                OCFunctionSymbol funcSymbol = sourceMethod.getSymbol();
                if (funcSymbol == null || !StringUtils.equals(ocSymbol.getName(), funcSymbol.getName())) { return; }
                OCVisibility visibility = ((OCFunctionSymbol) ocSymbol).getVisibility();
                if (visibility == null) { return; }
                // Same label format as in parse, e.g. 'private: '.
                visibilityNameStruct.set(visibility.name().toLowerCase(Locale.ROOT) + ": ");
            }
        });
        return visibilityNameStruct;
    }
}
