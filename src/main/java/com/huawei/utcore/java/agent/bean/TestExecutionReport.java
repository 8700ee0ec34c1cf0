/*
 * Collects one test run for a class under test: class and test paths, coverage counts and the
 * per-method results. convertToExternalFormat folds the per-method results into an
 * ExternalExecutionResult summary and returns the report as a JSON object, leaving the per-method
 * list itself out of that JSON.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.utcore.common.utils.ReflectionUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;

/**
 * 测试执行结果报告
 */
@Data
@AllArgsConstructor
@Builder
public class TestExecutionReport {
    // 被测类名
    private String className;

    // 测试类名
    private String testClassName;

    // 方法名
    private String methodName;

    // 被测类路径
    private String classPath;

    // 测试类路径
    private String testClassPath;

    // 单测覆盖情况
    private TestExecutionCoverage testExecutionCoverage;

    // 方法执行结果列表
    @JSONField(serialize = false)
    private List<TestMethodExecutionResult> methodExecutionResultList;

    // 整体执行结果
    private ExternalExecutionResult testExecutionResult;

    /**
     * Summary counts written by convertToExternalFormat, where compiled is set equal to total.
     */
    @Data
    @NoArgsConstructor
    public static class ExternalExecutionResult {
        private int total;

        private int passed;

        private int failed;

        private int ignored;

        private int skipped;

        private int compiled;
    }

    /**
     * Raw counts of covered versus total lines, methods and branches, plus killed versus total
     * mutants; no ratios are stored.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TestExecutionCoverage {
        // 覆盖行数
        private int coveredLines;

        // 总行数
        private int totalLines;

        // 覆盖方法数
        private int coveredMethods;

        // 总方法数
        private int totalMethods;

        // 覆盖分支数
        private int coveredBranches;

        // 总分支数
        private int totalBranches;

        // 杀死变异体数量
        private int killedMutantNum;

        // 总变异体数量
        private int totalMutantNum;

        /**
         * Sets only the line counts; the method, branch and mutant counts stay at zero.
         */
        public TestExecutionCoverage(int coveredLines, int totalLines) {
            this.coveredLines = coveredLines;
            this.totalLines = totalLines;
        }
    }

    /**
     * The summary is rebuilt only when the method list is non-null and non-empty; otherwise any
     * existing testExecutionResult, possibly null, is serialized unchanged. Serializing to a
     * string and parsing back yields a JSONObject that honors the JSONField exclusion.
     */
    public JSONObject convertToExternalFormat() {
        if (Objects.nonNull(this.methodExecutionResultList) && !this.methodExecutionResultList.isEmpty()) {
            ExternalExecutionResult executionResult = new ExternalExecutionResult();
            int total = this.methodExecutionResultList.size();
            int passed = 0;
            int failed = 0;
            int ignored = 0;
            int skipped = 0;
            for (TestMethodExecutionResult result : this.methodExecutionResultList) {
                // Each result's magnitude is matched against constants read by reflection from the
                // IntelliJ test-state Magnitude class; a result matching none of them still counts
                // toward total. For example, results passed, passed, failed, error, skipped give
                // total 5, passed 2, failed 2, skipped 1.
                if (Objects.equals(ReflectionUtil.getField(
                        "com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude",
                        "PASSED_INDEX"), result.getMagnitude())) {
                    passed++;
                }
                // Both failed and error magnitudes add to the failed count.
                if (result.getMagnitude()
                        == ReflectionUtil.getField(
                        "com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude",
                        "FAILED_INDEX")
                        || result.getMagnitude()
                        == ReflectionUtil.getField(
                        "com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude",
                        "ERROR_INDEX")) {
                    failed++;
                }
                if (result.getMagnitude()
                        == ReflectionUtil.getField(
                        "com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude",
                        "IGNORED_INDEX")) {
                    ignored++;
                }
                if (result.getMagnitude()
                        == ReflectionUtil.getField(
                        "com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude",
                        "SKIPPED_INDEX")) {
                    skipped++;
                }
            }
            executionResult.setTotal(total);
            executionResult.setPassed(passed);
            executionResult.setFailed(failed);
            executionResult.setIgnored(ignored);
            executionResult.setSkipped(skipped);
            // Every listed method is reported as compiled, so compiled equals total.
            executionResult.setCompiled(total);
            // Replaces any summary set earlier through the builder or setter.
            this.testExecutionResult = executionResult;
        }
        return JSONObject.parseObject(JSONObject.toJSONString(this));
    }
}
