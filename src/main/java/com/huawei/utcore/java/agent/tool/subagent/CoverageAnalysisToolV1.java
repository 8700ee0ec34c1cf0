/*
 * Runs one unit test file under coverage for a single source method and reports the outcome to the
 * model through callbacks obtained from DTGlobalCallback. execute reads the tool-call arguments,
 * resolves both file paths, looks up the test class, the source class and the target method, and
 * stops at the first failed check. On each failure it sends the model an error text with the
 * relevant parameter description. Once validation passes, it clears the previous coverage suite
 * and starts the run asynchronously. The report then arrives later as XML to the model and as a
 * line-coverage message through sendMessage.
 */
package com.huawei.utcore.java.agent.tool.subagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.XmlUtil;
import com.huawei.utcore.java.agent.bean.DTGlobalCallback;
import com.huawei.utcore.java.agent.tool.CoverageAnalysisUtil;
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

/**
 * CoverageAnalysis(覆盖率工具), 提供输入参数: 1. 源码文件路径 2. 单测文件路径 3. 待测方法签名
 */
public class CoverageAnalysisToolV1 {
    /**
     * Only ever used as message text appended to error replies, so the model can see the expected
     * format for the source path; nothing in this class parses it.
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
     * Same wording as the source-path text but naming testFilePath; if the path rules shown to the
     * model change, both strings need the same edit.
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
     * Sent when the arguments object is absent or when the method lookup in the source class finds
     * nothing.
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
     * Returns null when validation stops the call and "" otherwise, including when no main class
     * is found. jsonOrigin is passed unchanged with every reply to agentSendModelRequestAsync.
     * toolResultObj must be non-null, since getJSONObject is called on it directly.
     */
    public static String execute(final Project project, final JSONObject jsonOrigin, JSONObject toolResultObj) {
        // agentSendModelRequestAsync: 携带模型返回结果, 继续发送到大模型
        final TriConsumer<Project, JSONObject, String> agentSendModelRequestAsync =
                DTGlobalCallback.getCodeAgentSendModelRequestAsync();
        // Used only on the success path, to push the line-coverage summary alongside the model
        // request.
        final BiConsumer<Project, String> sendMessage = DTGlobalCallback.getSendMessage();

        // 1. 获取函数传入的参数
        JSONObject arguments = toolResultObj.getJSONObject("arguments");
        // With no arguments object none of the three values can be read, so all three descriptions
        // are sent together in one reply.
        if (Objects.isNull(arguments)) {
            String errs = "The parameters of the CoverageAnalysis tool are empty. You must complete the "
                    + "following parameters:\n\n"
                    + SOURCE_FILE_PATH_DESC + "\n\n"
                    + TEST_FILE_PATH_DESC + "\n\n"
                    + METHOD_SIGNATURE_DESC;
            agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
            return null;
        }
        // 2. 校验 模型返回的函数参数: 源码 单测 及 单测方法存在
        String sourceFilePath = arguments.getString("sourceFilePath");
        // fastjson's getString yields null for an absent key, which the following check turns into
        // a reply instead of a NullPointerException in Paths.get.
        String testFilePath = arguments.getString("testFilePath");
        // A null sourceFilePath or testFilePath is answered with the path descriptions, like the
        // other parameter checks.
        if (sourceFilePath == null || testFilePath == null) {
            String errs = "The sourceFilePath or testFilePath parameter of the CoverageAnalysis tool is missing. "
                    + "Provide the parameters as required:\n\n"
                    + SOURCE_FILE_PATH_DESC + "\n\n"
                    + TEST_FILE_PATH_DESC;
            agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
            return null;
        }
        Path sourcePath = Paths.get(sourceFilePath);
        // A relative path is joined to the project base path instead of being refused; for example
        // "src/test/FooTest.java" with base "/home/p" becomes "/home/p/src/test/FooTest.java".
        // requireNonNull throws if the project has no base path.
        if (!sourcePath.isAbsolute()) {
            // 相对路径按项目根目录解析
            sourceFilePath = Paths.get(Objects.requireNonNull(project.getBasePath()), sourceFilePath).toString();
        }
        Path testPath = Paths.get(testFilePath);
        if (!testPath.isAbsolute()) {
            testFilePath = Paths.get(Objects.requireNonNull(project.getBasePath()), testFilePath).toString();
        }
        // Not null-checked here; a missing or unmatched signature surfaces through the method
        // lookup below.
        String methodSignature = arguments.getString("methodSignature");
        // 3. 单测文件校验
        PsiClass psiTestClass = PsiClassUtil.getPsiClassByFilePath(testFilePath, project);
        // The test class is checked before the source class, so if both paths are wrong the model
        // is told about testFilePath first.
        if (psiTestClass == null) {
            String errs = "The testFilePath parameter of the CoverageAnalysis tool does not exist or is incorrect. "
                    + "Provide the parameter as required：\n\n"
                    + TEST_FILE_PATH_DESC;
            agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
            return null;
        }
        // 4. 源码文件校验
        PsiClass sourcePsiClass = PsiClassUtil.getPsiClassByFilePath(sourceFilePath, project);
        if (sourcePsiClass == null) {
            String errs = "The sourceFilePath parameter of the CoverageAnalysis tool does not exist or is incorrect. "
                    + "Provide the parameter as required.\n\n" + SOURCE_FILE_PATH_DESC;
            agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
            return null;
        }
        // 5. 待测源码方法校验
        PsiMethod sourcePsiMethod = PsiMethodUtil.findMethodBySignature(sourcePsiClass, methodSignature);
        // The method must be declared in the class resolved from sourceFilePath, matched by the
        // type-only signature format described in METHOD_SIGNATURE_DESC.
        if (sourcePsiMethod == null) {
            String errs = "The methodSignature parameter of the CoverageAnalysis tool does not exist or is "
                    + "incorrect. Provide the parameter as required.\n\n" + METHOD_SIGNATURE_DESC;
            agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
            return null;
        }
        // 6. 运行单测方法并统计待测方法覆盖率
        CoverageAnalysisUtil tool = new CoverageAnalysisUtil();
        // PSI reads need the read lock, so the containing file is fetched inside
        // ReadAction.compute rather than on whatever thread calls execute.
        PsiFile testFile = ReadAction.compute(psiTestClass::getContainingFile);
        // If the test file has no main class, nothing runs and an error is sent to the model.
        com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(testFile).ifPresentOrElse(testClass -> {
            // 开始覆盖率统计前, 清空上次数据
            CoverageUtil.clearCoverageSuite(project);
            // 异步计算测试方法运行时的覆盖率
            tool.runTestMethodCoverage(testClass, sourcePsiMethod).thenAccept(coverageAnalysisResult -> {
                // Any exception in building the report or in either callback is caught here and
                // turned into an error reply, so it never reaches the exceptionally handler below.
                try {
                    // 7.1 覆盖率结果为空
                    if (coverageAnalysisResult == null) {
                        // A null result is logged and reported to the model as an empty result
                        // rather than passed on to the XML conversion.
                        LogUtil.error("CoverageAnalysisTool_result is null");
                        String errs = "The execution result of the method coverage analysis tool is empty. Analyze "
                                + "the error cause.";
                        agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
                        return;
                    }
                    // 运行结束, 方法覆盖率通知大模型
                    String xmlResult = XmlUtil.objectToXmlPretty(coverageAnalysisResult);
                    // The full XML report is logged before anything is sent, so it is available
                    // even if a callback later throws.
                    LogUtil.info("CoverageAnalysisTool_result: {}", xmlResult);
                    assert coverageAnalysisResult != null;
                    // Produces
                    // {"type":"addCoverageAnalysisOutput","value":"{\"lineCoverage\":...}"}; value
                    // is a JSON string nested inside the outer object, not an object.
                    JSONObject userJsonObject = new JSONObject();
                    userJsonObject.put("type", "addCoverageAnalysisOutput");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("lineCoverage", coverageAnalysisResult.getLineCoverage());
                    userJsonObject.put("value", jsonObject.toJSONString());
                    // The coverage summary goes out through sendMessage before the model request,
                    // and it carries only lineCoverage, while the model receives the whole XML
                    // report.
                    sendMessage.accept(project, JSON.toJSONString(userJsonObject));
                    // The XML text itself is the tool result handed back to the model to continue
                    // the conversation.
                    agentSendModelRequestAsync.accept(project, jsonOrigin, xmlResult);
                } catch (Exception e) {
                    LogUtil.error("CoverageAnalysisTool_error", e);
                    String errs =
                            "The method coverage analysis tool fails to run. The following error information "
                                    + "is displayed:\n\n" + e;
                    agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
                }
            }).exceptionally(throwable -> {
                // 7.2 运行时报错
                LogUtil.error("CoverageAnalysisTool_error", throwable);
                // Reached when the coverage future or the thenAccept stage completes
                // exceptionally. Under CompletableFuture rules the throwable is usually a
                // CompletionException wrapping the real cause, and that wrapper is what the
                // message text shows.
                String errs = "The method coverage analysis tool fails to run. The following error information "
                        + "is displayed:\n\n" + throwable;
                agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
                return null;
            });
        }, () -> {
            // Taken when getMainClass finds no class in the test file. Coverage is not cleared and
            // nothing runs in this case, yet execute still returns "" rather than null.
            String errs = "No main class was found in the test file of the CoverageAnalysis tool. "
                    + "Provide the parameter as required.\n\n" + TEST_FILE_PATH_DESC;
            agentSendModelRequestAsync.accept(project, jsonOrigin, errs);
        });
        // Returned as soon as the run is started, before coverage finishes; the actual result
        // reaches the model only through the callbacks above.
        return "";
    }
}
