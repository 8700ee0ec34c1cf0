/*
 * Collects, for every call or qualified expression in the source method that resolves to a
 * function, a map describing how a test can replace it, and stores these maps in the context
 * grouped by mock kind. parse drives the walk; fillCalleeInfo reads the function symbol for name,
 * signature, access, owning class and whether that class is the source method's own class, and
 * determineMockType picks gmock, cpp-stub or others. For gmock callees it also builds MOCK_METHOD
 * lines for the callee and for the virtual members of its class.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.huawei.utcore.cxx.datacollect.FunctionInfoRetriever;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCDeclaratorImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

// 函数被调列表信息解析
public class CalleeProcessor extends CppPreProcessor {
    private static final String GMOCK = "gmock";
    private static final String CPP_STUB = "cpp-stub";

    private static final String OTHERS = "others";

    public CalleeProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
    }

    @Override
    public void parse() {
        // A set of maps, so callees whose maps hold equal entries, such as the same function
        // called twice, are kept once.
        Set<Map<String, Object>> calleeInfoSet = new HashSet<>();
        calleeList.forEach(callee -> {
            Optional<OCDeclaratorImpl> calledFunction = FunctionInfoRetriever.getCalledFunction(callee);
            if (calledFunction.isEmpty() || FunctionInfoRetriever.isNotFunction(calledFunction.get())) {
                return;
            }
            Map<String, Object> calleeInfo = new HashMap<>();
            fillCalleeInfo(calledFunction.get(), calleeInfo);
            calleeInfoSet.add(calleeInfo);
        });
        // Keys of the result are the mock_type strings gmock, cpp-stub and others; a kind with no
        // callees gets no key.
        Map<String, List<Map<String, Object>>> calleeMap = calleeInfoSet.stream()
                .collect(Collectors.groupingBy(map -> String.valueOf(map.get("mock_type"))));
        contextInfo.setCalleesMap(calleeMap);
    }

    private void fillCalleeInfo(OCDeclaratorImpl calledFunction, Map<String, Object> calleeInfo) {
        String name = calledFunction.getName();
        calleeInfo.put("name", name);
        OCSymbol symbol = calledFunction.getSymbol();
        // Defaults used when there is no symbol: mock type others, empty signature, access and
        // class, and not a member of the source class.
        String mockType = OTHERS;
        String signature = "";
        String access = "";
        String clsName = "";
        boolean isSrcClsMember = false;
        if (symbol != null) {
            //    符号的签名
            signature = symbol.getSignature(sourceMethod.getProject());
            if (symbol instanceof OCFunctionSymbol) {
                /**
                 * public:            返回 OCVisibility.PUBLIC
                 * private:           返回 OCVisibility.PRIVATE
                 * protected:         返回 OCVisibility.PROTECTED
                 */
                OCFunctionSymbol functionSymbol = (OCFunctionSymbol) symbol; //  代表函数的符号信息, 提供方法声明及访问控制信息
                access = functionSymbol.getVisibility() == null ? "" : functionSymbol.getVisibility().name().toLowerCase(Locale.ROOT);
                boolean isStaticFunc = functionSymbol.isStatic();
                String returnType = functionSymbol.getReturnType().getName();//  返回值type
                String params = functionSymbol.getParametersSignature(project);//  参数列表
                boolean isVirtual = functionSymbol.isVirtual();
                OCFunctionDeclaration ocFunctionDeclaration = functionSymbol.locateFunctionDefinition(sourceMethod.getProject());// 基于符号找到函数定义
                // The located definition's header text, when present, replaces the signature taken
                // from the symbol.
                if (ocFunctionDeclaration != null && ocFunctionDeclaration.getHeaderRange() != null) {
                    signature = ocFunctionDeclaration.getHeaderRange().getText();
                }
                // For a virtual function the search for the enclosing class starts at the
                // declarator, otherwise at its parent element.
                OCStruct cls = PsiTreeUtil.getParentOfType(isVirtual ? calledFunction : calledFunction.getContext(), OCStruct.class);
                // 被调函数所在类是否就是当前方法所在类
                isSrcClsMember = cls != null && cls.equals(ocStruct);
                if (cls != null) {
                    clsName = cls.getName();
                }
                // Example: public virtual gives gmock, public non-virtual cpp-stub, protected
                // virtual gmock, private static others, private non-static cpp-stub.
                mockType = determineMockType(access, isStaticFunc, isVirtual);
                if (GMOCK.equals(mockType)) {
                    String mockStat = String.format("MOCK_METHOD(%s, %s, %s, (override));", returnType, name, params);
                    calleeInfo.put("mock_statement", mockStat);
                    Set<String> otherVirtualFunctionMockStatement = new HashSet<>();
                    fillOtherVirtualFunctionMockStatement(functionSymbol, otherVirtualFunctionMockStatement);
                    // Stored as a Set of strings, while the other keys of the map hold strings or
                    // a boolean.
                    calleeInfo.put("other_virtual_function_mock_statement", otherVirtualFunctionMockStatement);
                }
            } //end of if (symbol instanceof OCFunctionSymbol)
            //    如果 symbol 不是 OCFunctionSymbol 实例，则除 signature 外均保留默认值
        } //end of if (symbol != null)
        calleeInfo.put("cls", clsName);
        calleeInfo.put("signature", signature);
        calleeInfo.put("access", access);
        calleeInfo.put("mock_type", mockType);
        calleeInfo.put("is_src_cls_member", isSrcClsMember);
    }

    private void fillOtherVirtualFunctionMockStatement(OCFunctionSymbol functionSymbol, Set<String> otherVirtualFunctionMockStatement) {
        OCSymbolWithQualifiedName parent = functionSymbol.getParent();
        // Only functions whose parent symbol is a class or struct get extra statements; otherwise
        // the set stays empty.
        if (!(parent instanceof OCStructSymbol)) {
            return;
        }

        List<OCSymbol> membersList = ((OCStructSymbol) parent).getMembersList();// A list of the symbol's members.
        if (membersList == null) {
            return;
        }
        // Non-function members and non-virtual functions are skipped; each remaining virtual
        // member yields one MOCK_METHOD line, and equal lines collapse in the set.
        membersList.stream()
                .filter(func -> func instanceof OCFunctionSymbol)
                .map(func -> (OCFunctionSymbol) func)
                .filter(OCFunctionSymbol::isVirtual)
                .forEach(funcSymbol -> {
                    String name = funcSymbol.getName();
                    String returnType = funcSymbol.getReturnType().getName();
                    String params = funcSymbol.getParametersSignature(project);
                    String mockStat = String.format("MOCK_METHOD(%s, %s, %s, (override));", returnType, name, params);
                    otherVirtualFunctionMockStatement.add(mockStat);
                });
    }

    /**
     * Access is compared ignoring case; an empty access string from a missing visibility falls to
     * the last branch, giving cpp-stub unless the function is static.
     */
    private String determineMockType(String access, boolean isStaticFunc, boolean isVirtual) {
        if ("public".equalsIgnoreCase(access)) {
            return isVirtual ? GMOCK : CPP_STUB;
        } else if ("protected".equalsIgnoreCase(access) && isVirtual) {
            return GMOCK;
        } else {
            return isStaticFunc ? OTHERS : CPP_STUB;
        }
    }
}
