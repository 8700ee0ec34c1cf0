/*
 * Finds callees whose names appear on lines of the function's code that contain "if", and marks
 * the function as needing mocks. It also narrows the context's callee list to the owning class
 * names.
 */
package com.huawei.utcore.cxx.feature.strategy.functioncallfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MockedFunctionCallStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        List<String> calleeSignatures = parsedCxxInfo.getCalleeNames();
        if (calleeSignatures == null || calleeSignatures.isEmpty()) {
            return false;
        }

        // 对该函数条件语句进行判断
        List<String> ifStatements = Arrays.stream(parsedCxxInfo.getCode().split("\n"))
            .filter(statement -> statement.contains("if"))
            .collect(Collectors.toList());

        boolean isMockedMatchFound = false;
        Map<String, String> calleeToBeMocked = new HashMap<>();
        for (String calleeSignature : calleeSignatures) {
            String calleeFullName = calleeSignature;
            String calleeClassName = calleeFullName;
            // For "OHOS::Foo::Bar" the class becomes "Foo" and the name becomes "Bar". A callee
            // without "::" uses its whole string for both.
            String[] nameParts = calleeFullName.split("::");
            if (nameParts.length > 1) {
                calleeClassName = nameParts[nameParts.length - 2];
                calleeFullName = nameParts[nameParts.length - 1];
            }
            // The lambda below needs an effectively final copy of the name.
            String finalCalleeFullName = calleeFullName;
            if (ifStatements.stream().anyMatch(ifStatement -> ifStatement.contains(finalCalleeFullName))) {
                // Entries are keyed by class, so a later matching callee of the same class
                // replaces the earlier signature.
                calleeToBeMocked.put(calleeClassName, calleeSignature);
                isMockedMatchFound = true;
            }
        }
        // The callee list on the shared context is replaced even when nothing matched, which
        // leaves it empty. Its order follows the HashMap, and later readers see class names, not
        // signatures.
        parsedCxxInfo.setCalleeNames(new ArrayList<>(calleeToBeMocked.keySet()));
        return isMockedMatchFound;
    }

    @Override
    public String getType() {
        return FeatureLabel.SHOULD_BE_MOCKED.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.FUNCTION_CALL_FEATURES_MOCK_CALL.getPriority();
    }
}
