/*
 * Validates a coverage tool call (source file, test file, method signature) and resolves it to PSI
 * classes and a method. It then runs coverage for the test file's main class against that method
 * and reports back to the model through the global callbacks. Each validation failure sends the
 * model an error text that embeds the matching parameter descriptions, and returns null. Once the
 * run starts, execute returns "" at once. The result arrives later in the future's handlers: a
 * short coverage summary goes to sendMessage, and the full XML result goes to the model.
 */
package com.huawei.utcore.java.agent.tool.subagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.XmlUtil;
import com.huawei.utcore.java.agent.bean.DTGlobalCallback;
import com.huawei.utcore.java.agent.tool.generate.CoverageAnalysisByCallChainTool;
import com.huawei.utcore.java.agent.util.PsiClassUtil;
import com.huawei.utcore.java.agent.util.PsiMethodUtil;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.BiConsumer;

public class CoverageAnalysisToolV2 {

    /**
     * Instructions meant for the model, appended to error replies at several points; nothing in
     * this class enforces the absolute-path rule they state. Inside the text block "\\" yields a
     * single backslash, so the Windows example reads C:\projects\...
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
        If the path does not start with / (Unix/macOS) or a drive letter such as C:\\ (Windows), it is not an absolute path and MUST be rejected.""";

    /**
     * Same text as the source path description except for the parameter name. It is reused for an
     * empty argument object, a missing path, an unknown test file and a test file with no main
     * class.
     */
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
        If the path does not start with / (Unix/macOS) or a drive letter such as C:\\ (Windows), it is not an absolute path and MUST be rejected.""";

    /**
     * Describes the format the model must give; the signature string is passed unchanged to
     * findMethodBySignature, which decides whether it matches.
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
        If the signature contains parameter names, access modifiers, annotations, or any tokens other than the method name and parameter types, it is invalid and must be rejected.""";

    /**
     * A null return means the call was rejected before any run and the model has already been sent
     * the reason. An empty string means a coverage run was scheduled and its answer will come
     * later.
     */
    public static String execute(Project project, JSONObject messageObj, JSONObject toolResult) {
        // Both callbacks are taken from the global holder at call time. The three-argument one
        // answers the model for messageObj; sendMessage is used only for the coverage summary.
        TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync = DTGlobalCallback.getCodeAgentSendModelRequestAsync();
        BiConsumer<Project, String> sendMessage = DTGlobalCallback.getSendMessage();

        // 获取参数
        JSONObject arguments = toolResult.getJSONObject("arguments");
        // With no arguments object at all, every parameter description is sent, since none of the
        // three values can be read.
        if (Objects.isNull(arguments)) {
            String errorText = "The parameters of the CoverageAnalysis tool are empty. You must complete the following parameters:\n\n" + SOURCE_FILE_PATH_DESC + "\n\n" + TEST_FILE_PATH_DESC + "\n\n" + METHOD_SIGNATURE_DESC;
            codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
            return null;
        }
        // Fastjson's getString yields null for an absent key, which the following check catches.
        String sourceFilePath = arguments.getString("sourceFilePath");
        String testFilePath = arguments.getString("testFilePath");
        // A missing path is answered with the path descriptions.
        if (sourceFilePath == null || testFilePath == null) {
            String errorText = "The sourceFilePath or testFilePath parameter of the CoverageAnalysis tool is missing. Provide the parameters as required:\n\n" + SOURCE_FILE_PATH_DESC + "\n\n" + TEST_FILE_PATH_DESC;
            codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
            return null;
        }
        // Despite the descriptions demanding absolute paths, relative ones are accepted here and
        // resolved against the project base path.
        Path sourcePath = Paths.get(sourceFilePath);
        if (!sourcePath.isAbsolute()) {
            // Example: base path /home/u/app and "src/Foo.java" become /home/u/app/src/Foo.java.
            // requireNonNull throws if the project has no base path, and nothing here catches it.
            sourceFilePath = Paths.get(Objects.requireNonNull(project.getBasePath()), sourceFilePath).toString();
        }
        Path testPath = Paths.get(testFilePath);
        if (!testPath.isAbsolute()) {
            testFilePath = Paths.get(Objects.requireNonNull(project.getBasePath()), testFilePath).toString();
        }
        // The signature is not null-checked here; a missing or malformed value only surfaces when
        // no method is found below.
        String methodSignature = arguments.getString("methodSignature");

        // 获取测试类和被测类
        PsiClass psiTestClass = PsiClassUtil.getPsiClassByFilePath(testFilePath, project);
        if (psiTestClass == null) {
            String errorText = "The testFilePath parameter of the CoverageAnalysis tool does not exist or is incorrect. Provide the parameter as required：\n\n" + TEST_FILE_PATH_DESC;
            codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
            return null;
        }
        PsiClass sourcePsiClass = PsiClassUtil.getPsiClassByFilePath(sourceFilePath, project);
        if (sourcePsiClass == null) {
            String errorText = "The sourceFilePath parameter of the CoverageAnalysis tool does not exist or is incorrect. Provide the parameter as required.\n\n" + SOURCE_FILE_PATH_DESC;
            codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
            return null;
        }

        // 获取被测方法
        PsiMethod sourcePsiMethod = PsiMethodUtil.findMethodBySignature(sourcePsiClass, methodSignature);
        if (sourcePsiMethod == null) {
            String errorText = "The methodSignature parameter of the CoverageAnalysis tool does not exist or is incorrect. Provide the parameter as required.\n\n" + METHOD_SIGNATURE_DESC;
            codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
            return null;
        }

        // 调用覆盖率分析工具, callback处理覆盖率分析结果
        CoverageAnalysisByCallChainTool tool = new CoverageAnalysisByCallChainTool();
        // Reading the containing file of a PSI element needs read access, hence
        // ReadAction.compute.
        PsiFile testFile = ReadAction.compute(psiTestClass::getContainingFile);
        // If the test file has no main class an error is sent to the model.
        com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(testFile).ifPresentOrElse(testClass -> {
            // The project's coverage suite is cleared before every run this tool starts.
            CoverageUtil.clearCoverageSuite(project);
            // runTestMethodCoverage returns a future. The consumer runs when it completes, and a
            // failure thrown inside the consumer body is handled by its own try block.
            tool.runTestMethodCoverage(testClass, sourcePsiMethod).thenAccept(coverageAnalysisResult -> {
                try {
                    // A null result is logged and reported as an empty run so the model can react
                    // instead of waiting.
                    if (coverageAnalysisResult == null) {
                        LogUtil.error("CoverageAnalysisToolV2_result is null");
                        String errorText = "The execution result of the method coverage analysis tool is empty. Analyze the error cause.";
                        codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
                        return;
                    }
                    // The same XML text is logged and later sent to the model as the full answer.
                    String xmlResult = XmlUtil.objectToXmlPretty(coverageAnalysisResult);
                    LogUtil.info("CoverageAnalysisToolV2_result: {}", xmlResult);
                    assert coverageAnalysisResult != null;

                    // Example message:
                    // {"type":"addCoverageAnalysisOutput","value":"{\"lineCoverage\":...}"}; the
                    // value is itself a JSON string, not a nested object.
                    JSONObject userJsonObject = new JSONObject();
                    userJsonObject.put("type", "addCoverageAnalysisOutput");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("lineCoverage", coverageAnalysisResult.getLineCoverage());
                    jsonObject.put("coveredLineNum", coverageAnalysisResult.getCoveredLineNum());
                    jsonObject.put("totalLineNum", coverageAnalysisResult.getTotalLineNum());
                    userJsonObject.put("value", jsonObject.toJSONString());
                    // The summary is posted before the model request, so it is sent even if the
                    // model request then throws into the catch.
                    sendMessage.accept(project, JSON.toJSONString(userJsonObject));
                    codeAgentSendModelRequestAsync.accept(project, messageObj, xmlResult);
                } catch (Exception e) {
                    LogUtil.error("CoverageAnalysisToolV2_error", e);
                    // The exception's toString, class name and message, is what the model sees.
                    String errorText = "The method coverage analysis tool fails to run. The following error information is displayed:\n\n" + e;
                    codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
                }
            }).exceptionally(throwable -> {
                LogUtil.error("CoverageAnalysisToolV2_error", throwable);
                String errorText = "The method coverage analysis tool fails to run. The following error information is displayed:\n\n" + throwable;
                codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
                return null;
            });
        }, () -> {
            // Sent when the test file holds no main class; no coverage run is started in that
            // case.
            String errorText = "No main class was found in the test file of the CoverageAnalysis tool. Provide the parameter as required.\n\n" + TEST_FILE_PATH_DESC;
            codeAgentSendModelRequestAsync.accept(project, messageObj, errorText);
        });
        // Returned whether or not a main class was found; in both cases the model has been or will
        // be answered through the callback.
        return "";
    }
}
