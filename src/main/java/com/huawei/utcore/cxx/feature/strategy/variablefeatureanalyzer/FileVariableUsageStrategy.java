package com.huawei.utcore.cxx.feature.strategy.variablefeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 解析函数是否使用了私有函数文件内部变量
 */
public class FileVariableUsageStrategy implements FunctionTypeStrategy {
    /**
     * @param parsedCxxInfo 解析信息
     * @return 判断code使用了私有变量
     */
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        // Keeps the class fields whose declaration text contains "private". When there are none,
        // the method returns before the setFields call below, so the fields stay as they were.
        List<String> privateVarList = parsedCxxInfo.getSourceClassFields().stream()
                .filter(var -> var.contains("private")).collect(Collectors.toList());
        if (privateVarList.isEmpty()) {
            return false;
        }
        boolean judgeResult = false;
        List<String> newSourceClassMembers = new ArrayList<>();
        for (String privateVarDef : privateVarList) {
            List<String> defArr = Arrays.stream(privateVarDef.split("=", 2)[0].split(" ")).collect(Collectors.toList());
            // The name is the last space-separated token before any '=' initializer, with ';' removed:
            // "private: int count;" and "private: int count = 0;" give "count". A definition made only
            // of spaces splits into an empty array, and the
            // guard turns that into "".
            String varName = defArr.isEmpty() ? "" : defArr.get(defArr.size() - 1).replace(";", "").trim();
            // A field counts as used only when one line of code holds both "if" and the name, as
            // plain substrings.
            if (Arrays.stream(parsedCxxInfo.getCode().split("\n")).anyMatch(stmt -> stmt.contains("if")
                    && stmt.contains(varName))) {
                newSourceClassMembers.add(varName);
                judgeResult = true;
            }
        }
        // Replaces the fields with only the matched names, and sets an empty list when nothing
        // matched.
        parsedCxxInfo.setFields(newSourceClassMembers);
        return judgeResult;
    }

    /**
     * @return USES_PRIVATE_MEMBERS
     */
    @Override
    public String getType() {
        return FeatureLabel.USES_PRIVATE_MEMBERS.name();
    }

    /**
     * @return 优先级
     */
    @Override
    public int getPriority() {
        return ContextPriorityEnum.VARIABLE_FEATURES_FILE_USED_VARIABLE.getPriority();
    }
}
