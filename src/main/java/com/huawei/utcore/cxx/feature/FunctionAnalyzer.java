package com.huawei.utcore.cxx.feature;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.strategy.FunctionTypeStrategyFactory;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.impl.OCCaseStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCCatchSectionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCConditionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCExpressionWithReferenceBase;
import com.jetbrains.cidr.lang.psi.impl.OCForStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCIfStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCSwitchStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCTryStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCWhileStatementImpl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.assertj.core.util.Lists;

/**
 * Analyzes the characteristics of a function and fills in the corresponding Boolean value.
 */
public class FunctionAnalyzer {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static FunctionAnalyzer instance;
    // Strategies that detect the feature labels of a function
    private final List<FunctionTypeStrategy> strategies = FunctionTypeStrategyFactory.createStrategies();

    /**
     * Sorts the strategies by priority.
     */
    private FunctionAnalyzer() {
        // The sort is stable, so strategies with equal priority keep the order in which the
        // factory added them.
        this.strategies.sort(Comparator.comparingInt(FunctionTypeStrategy::getPriority));
    }

    /**
     * Obtains the singleton instance of FunctionAnalyzer.
     *
     * @return FunctionAnalyzer singleton instance
     */
    public static synchronized FunctionAnalyzer getInstance() {
        if (instance == null) {
            instance = new FunctionAnalyzer();
        }
        return instance;
    }

    /**
     * Analyze the characteristics of a function and give the corresponding Boolean value.
     *
     * @param contextInfo HarmonyCppContextInfo information that has been collected
     * @return HarmonyCppContextInfo of feature labels
     */
    public HarmonyCppContextInfo analyzeFunctionFeatures(HarmonyCppContextInfo contextInfo) {
        // Create a separate Map to store the condition strategy value.
        Map<String, Object> conditionMap = new HashMap<>();
        // A new mapper per call; it holds no state between analyses.
        ObjectMapper objectMapper = new ObjectMapper();
        for (FunctionTypeStrategy strategy : strategies) {
            if (strategy.matches(contextInfo)) {
                String name = strategy.getType();
                FeatureLabel label = FeatureLabel.fromString(name);
                // Labels with an empty key are detected but never written, so they have no effect
                // on the result.
                if (!label.getKey().isEmpty()) {
                    // Only true is ever stored; a strategy that does not match leaves the existing
                    // field value as it was.
                    conditionMap.put(label.getKey(), true);
                }
            }
        }
        Map<String, Object> taskParamMap;
        try {
            // Serialize the taskParameter parameter into a map.
            taskParamMap = objectMapper.convertValue(contextInfo, Map.class);
        } catch (IllegalArgumentException e) {
            LogUtil.error("analyzeFunctionFeatures: Failed to convert taskParameter to map", e);
            // Rethrown so the caller never receives a partly converted object.
            throw e;
        }
        // Create a merged map to hold values from both conditionMap and taskParamMap
        Map<String, Object> mergedMap = new HashMap<>(taskParamMap);
        // Order matters: condition flags are added after the serialized fields so they overwrite
        // them.
        mergedMap.putAll(conditionMap); // Add condition strategy results
        // Convert the merged map back to HarmonyCppContextInfo
        HarmonyCppContextInfo mergedTaskParameter;
        try {
            // The result is a new object; the argument passed in is not modified.
            mergedTaskParameter = objectMapper.convertValue(mergedMap, HarmonyCppContextInfo.class);
        } catch (IllegalArgumentException e) {
            LogUtil.error("analyzeFunctionFeatures: Failed to convert merged map to HarmonyCppContextInfo", e);
            throw e;
        }
        // Return the merged result
        LogUtil.info("analyzeFunctionFeatures: Merge HarmonyCppContextInfo with condition flags");
        return mergedTaskParameter;
    }

    /**
     * Counts the number of branches in a function.
     *
     * @param code the source code of the function to be analyzed
     * @param project the current IntelliJ IDEA project
     * @return the number of branches in the function
     */
    public static int countBranches(String code, Project project) {
        // The file name is fixed; only the first function definition found in the code is counted.
        PsiFile testFile = CppFileUtil.createPsiCppFile(project, "test.cpp", code);
        OCFunctionDefinition function = PsiTreeUtil.findChildOfType(testFile, OCFunctionDefinition.class);
        return countBranchesByFun(function);
    }

    /**
     * Counts the number of branches in a function.
     *
     * @param function the function definition to be analyzed
     * @return the number of branches in the function
     */
    private static int countBranchesByFun(OCFunctionDefinition function) {
        // if
        long ifNum = PsiTreeUtil.findChildrenOfType(function, OCIfStatementImpl.class)
            .stream()
            .flatMap(ifStatement -> {
                // Only reference expressions directly under the condition are counted, so each of
                // them counts as two branches, and an if whose condition has none adds nothing.
                OCConditionImpl child = PsiTreeUtil.getChildOfType(ifStatement, OCConditionImpl.class);
                OCExpressionWithReferenceBase[] children = PsiTreeUtil.getChildrenOfType(child,
                    OCExpressionWithReferenceBase.class);
                if (children == null) {
                    // getChildrenOfType gives null rather than an empty array when nothing
                    // matches.
                    return Lists.emptyList().stream();
                }
                return Arrays.stream(children);
            })
            .count() * 2;

        // switch
        long switchNum = PsiTreeUtil.findChildrenOfType(function, OCSwitchStatementImpl.class)
            .stream()
            .mapToLong(switchStatement -> PsiTreeUtil.findChildrenOfType(switchStatement, OCCaseStatementImpl.class)
                .size())
            .sum() * 2;

        // try
        long tryNum = PsiTreeUtil.findChildrenOfType(function, OCTryStatementImpl.class)
            .stream()
            .mapToLong(
                tryStatement -> PsiTreeUtil.findChildrenOfType(tryStatement, OCCatchSectionImpl.class).size())
            .sum() * 2;

        // while
        int whileNum = PsiTreeUtil.findChildrenOfType(function, OCWhileStatementImpl.class).size() * 2;

        // for
        int forNum = PsiTreeUtil.findChildrenOfType(function, OCForStatementImpl.class).size() * 2;

        // Each construct counts twice, e.g. one if with one referenced operand plus a switch with
        // three cases gives 2 + 6 = 8.
        return (int) (ifNum + switchNum + tryNum + whileNum + forNum);
    }
}
