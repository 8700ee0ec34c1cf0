/*
 * Instantiates the thirteen feature strategies as one mutable list, which FunctionAnalyzer's
 * constructor takes and sorts by priority. Each call builds new strategy objects, so lists from
 * separate calls never share instances.
 */
package com.huawei.utcore.cxx.feature.strategy;

import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.applicationscenariosanalyzer.HarmonyStrategy;
import com.huawei.utcore.cxx.feature.strategy.classfeatureanalyzer.PrivateConstructorStrategy;
import com.huawei.utcore.cxx.feature.strategy.classfeatureanalyzer.PublicConstructorStrategy;
import com.huawei.utcore.cxx.feature.strategy.classfeatureanalyzer.SingletonClassStrategy;
import com.huawei.utcore.cxx.feature.strategy.functioncallfeatureanalyzer.MockedFunctionCallStrategy;
import com.huawei.utcore.cxx.feature.strategy.parameterfeatureanalyzer.PrivateConstructorParameterStrategy;
import com.huawei.utcore.cxx.feature.strategy.parameterfeatureanalyzer.PureVirtualClassParameterStrategy;
import com.huawei.utcore.cxx.feature.strategy.parameterfeatureanalyzer.StructParameterStrategy;
import com.huawei.utcore.cxx.feature.strategy.returnfeatureanalyzer.ComplexReturnTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.returnfeatureanalyzer.VoidReturnTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.syntaxfeatureanalyzer.PrivateFunctionStrategy;
import com.huawei.utcore.cxx.feature.strategy.syntaxfeatureanalyzer.TemplateFunctionStrategy;
import com.huawei.utcore.cxx.feature.strategy.variablefeatureanalyzer.FileVariableUsageStrategy;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypeStrategyFactory {
    /**
     * The list is static and createStrategies replaces it with a fresh list on each call, so a
     * second call returns each strategy once.
     */
    private static List<FunctionTypeStrategy> strategies = new ArrayList<>();

    /**
     * Creates an instance of each strategy class and returns it as a list.
     *
     * @return a list of the instances of all the strategies
     */
    public static List<FunctionTypeStrategy> createStrategies() {
        // Assigning a new list rather than clearing the old one leaves any list handed out earlier
        // with its contents and order intact.
        strategies = new ArrayList<>();
        // Insertion order matters only for ties: FunctionAnalyzer sorts with List.sort, which is
        // stable, so strategies reporting equal priority are tested in this relative order.
        strategies.add(new TemplateFunctionStrategy());
        strategies.add(new PrivateFunctionStrategy());
        strategies.add(new PrivateConstructorStrategy());
        strategies.add(new SingletonClassStrategy());
        strategies.add(new PublicConstructorStrategy());
        strategies.add(new PrivateConstructorParameterStrategy());
        strategies.add(new PureVirtualClassParameterStrategy());
        strategies.add(new StructParameterStrategy());
        strategies.add(new VoidReturnTypeStrategy());
        strategies.add(new ComplexReturnTypeStrategy());
        strategies.add(new MockedFunctionCallStrategy());
        strategies.add(new FileVariableUsageStrategy());
        // HarmonyStrategy is added last, so after sorting its position depends only on the
        // priority it reports.
        strategies.add(new HarmonyStrategy());
        // The returned list is the static field itself, so a caller sorting it in place also
        // reorders the field until the next call replaces it.
        return strategies;
    }
}
