/*
 * Adds missing MOCK_METHOD lines to gmock classes in the generated test. CalleeProcessor analyses
 * the tested method and fills CppContextInfo with callee data. For each "gmock" entry whose "cls"
 * matches a struct's first base class, the struct's own mock methods are compared with the entry's
 * virtual-function mock statements. Any statement the struct lacks is inserted and the whole file
 * text is rewritten.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.huawei.utcore.cxx.preprocess.CalleeProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 若方法依赖的类中有虚方法，则增加mock方法块。
 */
public class GMockProcessor extends PostProcessor {
    /**
     * 构造方法
     *
     * @param srcMethod   被测方法
     * @param llmTestFile 测试类文件
     */
    public GMockProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);

    }

    @Override
    protected void postProcess() {
        // Any Throwable from analysis or rewriting is logged and not rethrown, so the file may
        // stay partly processed.
        try {
            CppContextInfo cppContextInfo = new CppContextInfo();
            CalleeProcessor calleeProcessor = new CalleeProcessor(cppContextInfo, srcMethod);
            calleeProcessor.parse();
            Map<String, List<Map<String, Object>>> calleesMap = cppContextInfo.getCalleesMap();

            // Without a "gmock" entry there is nothing to add.
            if (calleesMap.isEmpty() || !calleesMap.containsKey("gmock")) {
                return;
            }

            List<Map<String, Object>> gmockList = calleesMap.get("gmock");
            resetMockByStruct(gmockList);
        } catch (Throwable e) {
            LogUtil.error("fix gmock error", e);
        }
    }

    private void resetMockByStruct(List<Map<String, Object>> gmockList) {
        Collection<OCStruct> ocStructs = PsiTreeUtil.findChildrenOfType(llmTestFile, OCStruct.class);
        ocStructs.forEach(foundStruct -> {
            // A rewrite for an earlier struct reparses the file, so the struct is taken from the current file.
            OCStruct ocStruct = PsiTreeUtil.findChildrenOfType(llmTestFile, OCStruct.class).stream()
                .filter(struct -> Objects.equals(struct.getName(), foundStruct.getName()))
                .findFirst().orElse(foundStruct);
            // Returns early, skipping only this struct, when it has no symbol or context.
            OCStructSymbol symbol = (OCStructSymbol) ocStruct.getSymbol();
            PsiElement context = ocStruct.getContext();
            if (symbol == null || context == null) {
                return;
            }
            Collection<OCType> baseCppClasses = symbol.getBaseCppClasses(context);
            if (baseCppClasses.isEmpty()) {
                return;
            }
            // Only the first base class is compared.
            OCType ocType = baseCppClasses.iterator().next();
            String name = ocType.getName();

            // A struct counts as a mock only when it is named "Mock" followed by its base name,
            // for example MockFoo deriving from Foo.
            boolean isMock = ("Mock" + name).equals(ocStruct.getName());
            // 若当前为父类Mock类，并且子类声明中有方法依赖，则替换
            if (isMock) {
                // 找到结构体对应的方法块信息
                List<Map<String, Object>> filterMockList = gmockList.stream()
                    .filter(gmockInfo -> gmockInfo.get("cls").equals(name))
                    .collect(Collectors.toList());
                if (filterMockList.isEmpty()) {
                    return;
                }
                // 对所有虚函数调用去重
                Set<String> mergedVirtualFunctionMockStatements = new HashSet<>();

                // Statements from all matching entries are merged into one set, so a duplicate
                // across entries is inserted once.
                for (Map<String, Object> gmockInfo : filterMockList) {
                    Object mockStatements = gmockInfo.get("other_virtual_function_mock_statement");
                    // Values that are not a Set are ignored.
                    if (mockStatements instanceof Set) {
                        mergedVirtualFunctionMockStatements.addAll((Set<String>) mockStatements);
                    }
                }

                if (mergedVirtualFunctionMockStatements.isEmpty()) {
                    return;
                }

                resetMock(ocStruct, new ArrayList<>(mergedVirtualFunctionMockStatements));
            }
        });
    }

    private void resetMock(OCStruct ocStruct, List<String> virtualFunctionMockStatementList) {
        // 找到mock方法块的结构体
        Collection<OCMacroCall> ocMacroCalls = PsiTreeUtil.findChildrenOfType(ocStruct, OCMacroCall.class);
        // Only macro calls whose text begins with exactly "MOCK_METHOD(" are treated as existing
        // mocks.
        Set<OCMacroCall> gmockSet = ocMacroCalls.stream()
            .filter(marco -> marco.getText().startsWith("MOCK_METHOD(")).collect(Collectors.toSet());

        // A semicolon is appended because the candidate statements include their trailing
        // semicolon while the macro text does not.
        Set<String> existingMockStatements = gmockSet.stream().map(gmock -> gmock.getText() + ";").collect(Collectors.toSet());

        // 与原有子类mock方法块共有的的需要去除，不新增
        virtualFunctionMockStatementList.removeAll(existingMockStatements);
        // A struct with no existing MOCK_METHOD has no anchor, so nothing is inserted.
        if (gmockSet.isEmpty()) {
            return;
        }
        // 暂定插入地方
        int insertPos = gmockSet.iterator().next().getTextRange().getStartOffset();

        // insertPos is a file offset, so it indexes directly into this copy of the file text.
        StringBuilder newContent = new StringBuilder(llmTestFile.getText());

        if (virtualFunctionMockStatementList.isEmpty()) {
            return;
        }

        // The statements are joined with a newline and four spaces, and the same separator is
        // added at the end. For [a;, b;], the text "a;\n    b;\n    " goes in front of the anchor
        // macro, which keeps its line.
        newContent.insert(insertPos, String.join("\n    ", virtualFunctionMockStatementList) + "\n    ");

        // The whole file text is rewritten, so PSI elements taken from it before this call are
        // stale afterwards; resetMockByStruct takes each struct again from the current file.
        FileUtils.resetFileContent(llmTestFile, newContent);
    }
}
