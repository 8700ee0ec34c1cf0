/*
 * Removes repeated tests from the generated file. Every HWTEST_F macro call is paired with the
 * function definition that follows it, and test names are read from the macro's second argument.
 * Any name seen again after its first appearance has that later macro and its body deleted, so the
 * first occurrence is the one kept.
 */
package com.huawei.utcore.cxx.postprocess;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 由于大模型生成的用例存在相同用例，相同用例超过1个的时候，去除重复的
 * 根据函数用例名字来判断是否相同测试用例
 */
public class DeduplicateTestMethodProcessor extends PostProcessor {
    /**
     * A macro call counts as a test when its text contains this string anywhere.
     */
    private static final String HWTEST_F_IDENTIFIER = "HWTEST_F";

    /**
     * 处理类的构造方法
     *
     * @param srcMethod   被测方法
     * @param llmTestFile 测试类文件
     */
    public DeduplicateTestMethodProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() throws IncorrectOperationException {
        Collection<OCMacroCall> ocMacroCallParameters = PsiTreeUtil.findChildrenOfType(llmTestFile,
            OCMacroCall.class);

        List<String> list = new ArrayList<>();
        // The LinkedHashMap keeps document order, so an entry's position here is compared with
        // positions in list.
        Map<OCMacroCall, OCFunctionDefinition> testMap = new LinkedHashMap<>();
        for (OCMacroCall ocMacroCallParameter : ocMacroCallParameters) {
            String parameterText = ocMacroCallParameter.getText();
            if (parameterText.contains(HWTEST_F_IDENTIFIER)) {
                // A macro with no following function definition gets no map entry.
                OCFunctionDefinition nextSiblingOfType = PsiTreeUtil
                    .getNextSiblingOfType(ocMacroCallParameter, OCFunctionDefinition.class);
                if (nextSiblingOfType != null) {
                    testMap.put(ocMacroCallParameter, nextSiblingOfType);
                }

                List<OCMacroCallArgument> arguments = ocMacroCallParameter.getArguments();
                // Only calls with at least two arguments contribute a name; the second argument is
                // the test name.
                if (arguments != null && arguments.size() > 1) {
                    OCMacroCallArgument ocMacroCallArgument = arguments.get(1);
                    list.add(ocMacroCallArgument.getText());
                }
            }
        }

        // 收集相同用例的最后一个序号
        List<Integer> numberList = new ArrayList<>();
        // Pairwise comparison records the larger index of each equal pair. For names [A, B, A, A]
        // it records 2, 3 and 3, so positions 2 and 3 are marked and position 0 survives.
        for (int i = 0; i < list.size(); i++) {
            String testName = list.get(i);
            for (int j = 0; j < list.size(); j++) {
                if (j != i && testName.equals(list.get(j))) {
                    // 获取相同用例最后的索引
                    numberList.add(Math.max(i, j));
                }
            }
        }

        // 去重
        Set<Integer> set = new HashSet<>(numberList);
        List<Integer> resultList = new ArrayList<>(set);
        if (!resultList.isEmpty()) {
            // Starts at -1 because it is incremented before the first comparison, so the first
            // entry is position 0.
            int number = -1;
            for (Map.Entry<OCMacroCall, OCFunctionDefinition> entry : testMap.entrySet()) {
                number++;
                // deleteChildRange removes everything from the macro call through its function
                // definition, inclusive.
                if (resultList.contains(number)) {
                    // 删除序号对应的macro及方法
                    llmTestFile.deleteChildRange(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
