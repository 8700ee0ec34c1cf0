/*
 * Runs a test method under coverage for one source method and reports the result as text through a
 * callback instead of a return value. The public entry points either find the project from
 * projectPath or take it directly. Arguments are checked in a fixed order: null arguments, JDK,
 * file paths, .java suffix, test class, source class, method signature. Each failed check replies
 * with a message that repeats the matching parameter description. After the checks pass, the
 * method is recorded in the project's WorkFlowContext if none is set there yet. The coverage run
 * then completes asynchronously and fills the same result map before handing it to the consumer.
 */
package com.huawei.snap.chat.agent.codeagent.tools.dt;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.XmlUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.tool.generate.CoverageAnalysisByCallChainTool;
import com.huawei.utcore.java.agent.util.EnvUtil;
import com.huawei.utcore.java.agent.util.PsiClassUtil;
import com.huawei.utcore.java.agent.util.PsiMethodUtil;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * KernelCoverageAnalysisTool
 * 方法覆盖率分析工具
 *
 */
public class KernelCoverageAnalysisTool {

    /**
     * This text, like the other two descriptions, is not checked against the input; it is appended
     * to error replies so the caller learns the expected format.
     */
    private static final String SOURCE_FILE_PATH_DESC = """
            sourceFilePath: The absolute path of the source file corresponding to the test method.
            This parameter MUST be specified as an absolute path. Relative paths are NOT allowed.
            
            Valid examples (absolute paths):
            <valid_examples>
            /home/user/project/src/test/java/com/example/UserServiceTest.java
            
            /Users/alice/workspace/my-app/src/test/java/org/demo/OrderServiceTest.java
            
            C:\\projects\\my-app\\src\\test\\java\\com\\demo\\UserControllerTest.java
            </valid_examples>
            Invalid examples (relative paths — DO NOT use):
            <invalid_examples>
            src/test/java/com/example/UserServiceTest.java
            
            ./src/test/java/com/example/UserServiceTest.java
            
            ../my-app/src/test/java/UserServiceTest.java
            </invalid_examples>
            Validation rule:
            If the path does not start with / (Unix/macOS) or a drive letter such as C:\\ (Windows), it is not an absolute path and MUST be rejected.\
            """;

    private static final String TEST_FILE_PATH_DESC = """
            testFilePath: The absolute path of the unit test file corresponding to the test method.
            This parameter MUST be specified as an absolute path. Relative paths are NOT allowed.
            
            Valid examples (absolute paths):
            <valid_examples>
            /home/user/project/src/test/java/com/example/UserServiceTest.java
            
            /Users/alice/workspace/my-app/src/test/java/org/demo/OrderServiceTest.java
            
            C:\\projects\\my-app\\src\\test\\java\\com\\demo\\UserControllerTest.java
            </valid_examples>
            Invalid examples (relative paths — DO NOT use):
            <invalid_examples>
            src/test/java/com/example/UserServiceTest.java
            
            ./src/test/java/com/example/UserServiceTest.java
            
            ../my-app/src/test/java/UserServiceTest.java
            </invalid_examples>
            Validation rule:
            If the path does not start with / (Unix/macOS) or a drive letter such as C:\\ (Windows), it is not an absolute path and MUST be rejected.\
            """;

    /**
     * Sent with replies about a missing or unresolvable methodSignature; the format it asks for is
     * what PsiMethodUtil.findMethodBySignature receives below.
     */
    private static final String METHOD_SIGNATURE_DESC = """
            methodSignature: Signature of the method to be tested.
            This parameter MUST use a type-only method signature. Parameter names, modifiers, and annotations MUST NOT be included.
            The correct format is: methodName(Type1, Type2, ...)
            
            Correct examples:
            importUser(List<SysUser>, Boolean, String)
            save(User)
            findById(Long)
            updateOrder(Order, Integer)
            process(String, Map<String, Object>)
            
            Incorrect examples (do NOT use):
            importUser(List<SysUser> sysUser, Boolean String isAsync)
            importUser(List<SysUser> users, Boolean isAsync, String source)
            public importUser(List<SysUser>, Boolean, String)
            importUser(final List<SysUser>, Boolean, String)
            importUser(@NotNull List<SysUser>, Boolean, String)
            importUser(List users, Boolean, String)
            
            Validation rule:
            If the signature contains parameter names, access modifiers, annotations, or any tokens other than the method name and parameter types, it is invalid and must be rejected.\
            """;

    /**
     * 按工程路径查找工程后执行覆盖率分析
     *
     * @param arguments 参数
     * @param consumer 工具结果异步输出
     * @param sessionId 会话ID
     */
    public static void execute(JSONObject arguments, Consumer<String> consumer, String sessionId) {
        // This map is separate from the one built by the other overload; it only carries the
        // project-not-found reply.
        Map<String, String> toolResult = new HashMap<>();
        String projectPath = arguments.getString("projectPath");
        // The project is matched from projectPath; a null result ends the call with an error reply
        // and no sessionId key.
        Project project = DTAgentUtil.findMatchProject(projectPath);
        if (project == null) {
            String errorText = "No matching items were found. Please check if the provided project path is correct.";
            toolResult.put("tool_name", "coverageAnalysis");
            toolResult.put("tool_result", errorText);
            consumer.accept(DTAgentUtil.map2String(toolResult));
            return;
        }
        // On a match, everything else is done by the project-based overload.
        execute(project, arguments, consumer, sessionId);
    }

    /**
     * 对指定工程执行覆盖率分析
     *
     * @param project IDEA工程
     * @param arguments 参数
     * @param consumer 工具结果异步输出
     * @param sessionId 会话ID
     */
    public static void execute(Project project, JSONObject arguments, Consumer<String> consumer, String sessionId) {
        // Every reply from this overload is this one map, rendered by DTAgentUtil.map2String;
        // tool_name and the session key are set once here, and each branch adds tool_result.
        Map<String, String> toolResult = new HashMap<>();
        toolResult.put("tool_name", "coverageAnalysis");
        toolResult.put("seesionId", sessionId);
        // 如果输入为空，返回工具描述
        if (Objects.isNull(arguments)) {
            // With no arguments at all, the reply lists all three parameter descriptions so the
            // caller can retry with a full set.
            String errorText = "The parameters of the CoverageAnalysis tool are empty. You must complete the following parameters:\n\n"
                    + SOURCE_FILE_PATH_DESC
                    + "\n\n"
                    + TEST_FILE_PATH_DESC
                    + "\n\n"
                    + METHOD_SIGNATURE_DESC;

            toolResult.put("tool_result", errorText);
            consumer.accept(DTAgentUtil.map2String(toolResult));
            return;
        }

        // The check compares against the exact text EnvUtil.getJdkVersion returns when no JDK is
        // found; any other value passes.
        if (Objects.equals(EnvUtil.getJdkVersion(project),"JDK version not found")) {
            toolResult.put("tool_result", "Invalid JDK, please use other tools.");
            consumer.accept(DTAgentUtil.map2String(toolResult));
            return;
        }

        // 解析参数
        String sourceFilePath = arguments.getString("sourceFilePath");
        // A missing path is answered with the path descriptions before the endsWith call below.
        String testFilePath = arguments.getString("testFilePath");
        // One combined message covers either path missing, and it shows both path descriptions.
        if (sourceFilePath == null || testFilePath == null) {
            String errorText = "The sourceFilePath or testFilePath parameter of the CoverageAnalysis tool is missing. Provide the parameters as required:\n\n"
                    + SOURCE_FILE_PATH_DESC
                    + "\n\n"
                    + TEST_FILE_PATH_DESC;
            toolResult.put("tool_result", errorText);
            consumer.accept(DTAgentUtil.map2String(toolResult));
            return;
        }

        // 只处理java文件的用例
        if (testFilePath.endsWith(".java") && sourceFilePath.endsWith(".java") && CommonUtil.isInIdea()) {
            // A relative path is joined to the project base path; for example, base /home/u/app
            // and src/Foo.java become /home/u/app/src/Foo.java. requireNonNull throws if the
            // project has no base path.
            Path sourcePath = Paths.get(sourceFilePath);
            if (!sourcePath.isAbsolute()) {
                sourceFilePath =
                        Paths.get(Objects.requireNonNull(project.getBasePath()), sourceFilePath).toString();
            }
            Path testPath = Paths.get(testFilePath);
            if (!testPath.isAbsolute()) {
                testFilePath =
                        Paths.get(Objects.requireNonNull(project.getBasePath()), testFilePath).toString();
            }

            String methodSignature = arguments.getString("methodSignature");
            // The test class is resolved before the source class, so when both paths are wrong
            // only the testFilePath error is reported.
            PsiClass psiTestClass = PsiClassUtil.getPsiClassByFilePath(testFilePath, project);
            if (psiTestClass == null) {
                String errorText = "The testFilePath parameter of the CoverageAnalysis tool does not exist or is incorrect. Provide the parameter as required：\n\n"
                        + TEST_FILE_PATH_DESC;
                toolResult.put("tool_result", errorText);
                consumer.accept(DTAgentUtil.map2String(toolResult));
                return;
            }
            PsiClass sourcePsiClass = PsiClassUtil.getPsiClassByFilePath(sourceFilePath, project);
            if (sourcePsiClass == null) {
                String errorText =
                        "The sourceFilePath parameter of the CoverageAnalysis tool does not exist or is incorrect. Provide the parameter as required.\n\n"
                                + SOURCE_FILE_PATH_DESC;
                toolResult.put("tool_result", errorText);
                consumer.accept(DTAgentUtil.map2String(toolResult));
                return;
            }
            // methodSignature is not checked for null here; a null signature goes straight to
            // findMethodBySignature.
            PsiMethod sourcePsiMethod = PsiMethodUtil.findMethodBySignature(sourcePsiClass, methodSignature);
            if (sourcePsiMethod == null) {
                String errorText =
                        "The methodSignature parameter of the CoverageAnalysis tool does not exist or is incorrect. Provide the parameter as required.\n\n"
                                + METHOD_SIGNATURE_DESC;
                toolResult.put("tool_result", errorText);
                consumer.accept(DTAgentUtil.map2String(toolResult));
                return;
            }

            // 仅在上下文中尚未设置时，记录被测方法及其所在类和文件
            WorkFlowContext context = WorkFlowContext.getInstance(project);
            // The first method recorded for a project stays in the context; later calls for other
            // methods leave the stored method, class and file unchanged.
            if (context.getSourceMethod() == null) {
                context.setSourceMethod(sourcePsiMethod);
                // The containing class and file are read from the code model, so each read is
                // wrapped in ReadAction.compute.
                context.setSourceClass(ReadAction.compute(sourcePsiMethod::getContainingClass));
                PsiFile sourceFile = ReadAction.compute(sourcePsiMethod::getContainingFile);
                context.setSourceFile(sourceFile);
            }

            CoverageAnalysisByCallChainTool tool = new CoverageAnalysisByCallChainTool();
            // The test class's containing file is read again so that getMainClass can pick the
            // class the coverage run uses.
            PsiFile testFile = ReadAction.compute(psiTestClass::getContainingFile);
            // If the test file has no main class, an error reply is sent to the consumer.
            com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(testFile).ifPresentOrElse(testClass -> {
                // The project's coverage suites are cleared before each run starts.
                CoverageUtil.clearCoverageSuite(project);
                // runTestMethodCoverage returns a future, so the callbacks below run after execute
                // has already returned; they put tool_result and lineCoverage into the toolResult
                // map captured from this call.
                tool.runTestMethodCoverage(testClass, sourcePsiMethod).thenAccept(coverageAnalysisResult -> {
                    try {
                        // A null result is reported as an error and no XML is produced.
                        if (coverageAnalysisResult == null) {
                            LogUtil.error("CoverageAnalysisToolV2_result is null");
                            String errorText = "The execution result of the method coverage analysis tool is empty. Analyze the error cause.";
                            toolResult.put("tool_result", errorText);
                            consumer.accept(DTAgentUtil.map2String(toolResult));
                            return;
                        }
                        // The full analysis object is serialized to pretty XML and becomes
                        // tool_result.
                        String xmlResult = XmlUtil.objectToXmlPretty(coverageAnalysisResult);
                        LogUtil.info("CoverageAnalysisToolV2_result: {}", xmlResult);
                        toolResult.put("tool_result", xmlResult);
                        BigDecimal lineCoverage = coverageAnalysisResult.getLineCoverage();
                        // A missing line coverage is reported as "0"; otherwise the BigDecimal's
                        // toString is used, e.g. 0.85 becomes "0.85".
                        String value = lineCoverage == null ? "0" : lineCoverage.toString();
                        toolResult.put("lineCoverage", value);
                        consumer.accept(DTAgentUtil.map2String(toolResult));
                    } catch (Exception e) {
                        LogUtil.error("CoverageAnalysisToolV2_error", e);
                        String errorText =
                                "The method coverage analysis tool fails to run. The following error information is displayed:\n\n"
                                        + e;
                        toolResult.put("tool_result", errorText);
                        consumer.accept(DTAgentUtil.map2String(toolResult));
                    }
                }).exceptionally(throwable -> {
                    LogUtil.error("CoverageAnalysisToolV2_error", throwable);
                    // 如果运行异常，返回异常信息
                    String errorText =
                            "The method coverage analysis tool fails to run. The following error information is displayed:\n\n"
                                    + throwable;
                    toolResult.put("tool_result", errorText);
                    consumer.accept(DTAgentUtil.map2String(toolResult));
                    // exceptionally needs a value for the Void stage; null completes it normally.
                    return null;
                });
            }, () -> {
                String errorText = "No main class was found in the test file of the CoverageAnalysis tool. Provide the parameter as required.\n\n"
                        + TEST_FILE_PATH_DESC;
                toolResult.put("tool_result", errorText);
                consumer.accept(DTAgentUtil.map2String(toolResult));
            });
            // This return is reached as soon as the run is scheduled, so the consumer is called
            // later from the callbacks above and not from this method.
            return;
        }
        // Reached when a path is not a .java file or when CommonUtil.isInIdea is false.
        toolResult.put("tool_result", "This tool is only applicable to the Java file");
        consumer.accept(DTAgentUtil.map2String(toolResult));
    }
}
