/*
 * Collects per-method test outcomes from the IDE's run content tabs after a test run.
 * getTestMethodsExecutionResults scans every run descriptor whose display name contains the given
 * class name. It locates the test results tree through one of three console shapes and passes it
 * to traverseTestProxies, which walks it depth-first and turns each leaf into a
 * TestMethodExecutionResult. Results from all matching tabs are appended to one list in descriptor
 * order.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.intellij.build.BuildView;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.testframework.sm.runner.ui.TestResultsViewer;
import com.intellij.execution.testframework.stacktrace.DiffHyperlink;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TestExecutionUtil {
    public static List<TestMethodExecutionResult> getTestMethodsExecutionResults(Project project, String testClassName) {
        // A blank name returns an immutable empty list.
        if (StringUtils.isBlank(testClassName)) {
            LogUtil.warn("testClassName is null or empty");
            return List.of();
        }
        List<TestMethodExecutionResult> allResults = new ArrayList<>();
        RunContentManager contentManager = RunContentManager.getInstance(project);
        for (RunContentDescriptor descriptor : contentManager.getAllDescriptors()) {
            // Substring match: "FooTest" also matches a tab named "FooTestExtra"; each skipped tab
            // is logged as a warning.
            if (!descriptor.getDisplayName().contains(testClassName)) {
                LogUtil.warn("testClassName={}, displayName={}", testClassName, descriptor.getDisplayName());
                continue;
            }
            // 方法1: 通过 SMTRunnerConsoleView 获取
            ExecutionConsole console = descriptor.getExecutionConsole();
            // Standard test console: the walk starts at the root of its results tree.
            if (console instanceof SMTRunnerConsoleView) {
                SMTRunnerConsoleView smConsole = (SMTRunnerConsoleView) console;

                final SMTestRunnerResultsForm resultsViewer = smConsole.getResultsViewer();
                final SMTestProxy testsRootNode = resultsViewer.getTestsRootNode();

                final SMTestProxy root = testsRootNode.getRoot();

                traverseTestProxies(root, allResults);
                // continue keeps the later checks from collecting the same tab twice.
                continue;
            }

            // 方法2: 通过 preferredFocusableComponent 获取
            JComponent jComponent = descriptor.getExecutionConsole().getPreferredFocusableComponent();
            if (jComponent instanceof TestResultsViewer) {
                TestResultsViewer viewer = (TestResultsViewer) jComponent;
                SMTestProxy root = viewer.getTestsRootNode().getRoot();
                traverseTestProxies(root, allResults);
                continue;
            }

            // 方法3: 通过 BuildView 遍历子组件查找
            if (console instanceof BuildView) {
                BuildView buildView = (BuildView) console;
                Component[] components = buildView.getComponents();
                if (components == null || components.length == 0) {
                    continue;
                }

                for (Component component : components) {
                    if (component instanceof SMTestRunnerResultsForm) {
                        SMTestRunnerResultsForm testForm = (SMTestRunnerResultsForm) component;
                        SMTestProxy root = testForm.getTestsRootNode().getRoot();
                        // A results form without a root or children adds nothing.
                        if (root == null || root.getChildren() == null) {
                            continue;
                        }
                        List<? extends SMTestProxy> children = root.getChildren();
                        for (SMTestProxy child : children) {
                            // The root's children are walked one by one rather than the root
                            // itself, which yields the same leaves unless the root is itself a
                            // leaf.
                            traverseTestProxies(child, allResults);
                        }
                    }
                }
            }
        }
        return allResults;
    }


    /**
     * Depth-first walk: leaves become results and other nodes recurse, so suite and class nodes
     * add no entry themselves.
     */
    private static void traverseTestProxies(@NotNull SMTestProxy proxy, List<TestMethodExecutionResult> results) {
        if (proxy.isLeaf()) {
            // 这是一个测试方法节点
            String errorMessage = proxy.getErrorMessage();

            // 如果是断言报错，尝试收集期望值与实际值
            DiffHyperlink diffViewerProvider = proxy.getDiffViewerProvider();

            // Assertion comparisons append expected and actual values, e.g. "values differ"
            // becomes "values differ\nExpected: 1\nActual: 2"; a null message is formatted as
            // "null".
            if (diffViewerProvider != null) {
                String expected = diffViewerProvider.getLeft();
                String actual = diffViewerProvider.getRight();
                errorMessage = String.format("%s\nExpected: %s\nActual: %s", errorMessage, expected, actual);
            }

            // One result per leaf, carrying its name, magnitude, the possibly extended error text
            // and the stack trace.
            TestMethodExecutionResult result = TestMethodExecutionResult.builder()
                    .testMethodName(proxy.getName())
                    .magnitude(proxy.getMagnitudeInfo())
                    .error(errorMessage)
                    .stacktrace(proxy.getStacktrace())
                    .build();
            results.add(result);
        } else {
            // 这是一个测试类或目录节点，递归遍历其子节点
            for (SMTestProxy child : proxy.getChildren()) {
                traverseTestProxies(child, results);
            }
        }
    }
}
