/*
 * Prepares request parameters for generating Go unit tests and writes the generated tests back
 * into the project. getFuncAndMethods turns declarations into display labels, each mapped to its
 * parameter strings, and getContexts wraps a file's text as a context entry. setValueMap and
 * setDTMessage copy selected keys from an incoming JSON message into a value map;
 * setTaskParameters turns that map into task keys, and addGoContextToTaskParameters then merges in
 * the context from GoContextService, using the file path and method name already placed in the
 * task. countGoFunctionsAndMethods parses a snippet to count its declarations. writeUtToFile
 * creates or appends to a _test.go file, adds a package clause where one is missing, and opens the
 * file with the caret at its end.
 */
package com.huawei.utcore.go.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.goide.psi.GoFile;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.goide.psi.GoMethodDeclaration;
import com.goide.psi.GoReceiver;
import com.goide.psi.GoSignature;
import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.MapUtil;
import com.huawei.utcore.go.agent.service.GoContextService;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DataPreprocessUtils {
    /**
     * Shared key for the source file path in the value map and in the merged context map, so its
     * text must match both setValueMap's lookups and the GoUtPromptParam field name.
     */
    public static final String ORIGIN_FILE_KEY = "filePath";
    /**
     * Key under which addExtraParameter stores the derived _test.go path.
     */
    public static final String TEST_FILE_KEY = "testFilePath";

    /**
     * 获取当前文件下所有的函数或方法
     *
     * @param project project
     * @param path    path
     * @return map
     */
    public static Map<String, List<String>> getFuncAndMethods(Project project, String path) {
        // Loads the declarations through GoParseUtils, then builds labels with the list-based
        // overload.
        List<GoFunctionOrMethodDeclaration> funcAndMethods = GoParseUtils.getFuncAndMethodsByFilePath(project, path);
        return getFuncAndMethods(funcAndMethods);
    }

    /**
     * Example: function Add whose parameters extract as ["a int", "b int"] gets the key "Add(a
     * int, b int)" mapped to that list, while a function without parameters gets "Add()" and an
     * empty list. LinkedHashMap keeps declaration order, and an identical label appearing later
     * overwrites the earlier entry.
     */
    public static Map<String, List<String>> getFuncAndMethods(List<GoFunctionOrMethodDeclaration> functionsAndMethods) {
        // 使用 Map 存储声明名称和参数信息
        Map<String, List<String>> declarationMap = new LinkedHashMap<>();

        for (GoFunctionOrMethodDeclaration declaration : functionsAndMethods) {
            String name = declaration.getName();
            // Declarations with a null or empty name are skipped entirely.
            if (StringUtils.isEmpty(name)) {
                continue;
            }

            // The receiver prefix is added only when both the receiver and its type exist, so
            // plain functions, and methods whose receiver type is missing, keep their bare name.
            if (declaration instanceof GoMethodDeclaration method) {
                GoReceiver receiver = method.getReceiver();
                if (receiver != null && receiver.getType() != null) {
                    String receiverType = GoParseUtils.getReceiverTypeName(receiver);
                    name = "(" + receiverType + ") " + name;
                }
            }

            // "()" stays as the suffix when the signature is missing or yields no parameters.
            String parameters = "()";
            List<String> paramsList = new ArrayList<>();
            GoSignature signature = declaration.getSignature();
            if (signature != null) {
                paramsList = GoParseUtils.extractParametersAsString(signature);
                if (!paramsList.isEmpty()) {
                    parameters = "(" + String.join(", ", paramsList) + ")";
                }
            }

            name = name + parameters;
            declarationMap.put(name, paramsList);
        }

        return declarationMap;
    }

    /**
     * The file text is read in a read action and is "" when the file cannot be resolved;
     * in_workspace is always true.
     */
    public static Map<String, Object> getContexts(Project project, String path) {
        Map<String, Object> contexts = new HashMap<>();
        contexts.put("file_path", path);
        contexts.put("type", "file");
        contexts.put("in_workspace", true);
        contexts.put("content", ReadAction.compute(() -> getFileContent(project, path)));
        return contexts;
    }

    private static String getFileContent(Project project, String path) {
        GoFile goFile = GoParseUtils.getGoFileByFilePath(project, path);
        return goFile != null ? goFile.getText() : "";
    }

    /**
     * 云端UT请求参数
     *
     * @param valueMap          valueMap
     * @param jsonObjectMessage 入参
     */
    public static void setValueMap(Map<String, Object> valueMap, JSONObject jsonObjectMessage) {
        // Each key is copied only when present, so values already in valueMap for missing keys are
        // kept.
        if (jsonObjectMessage.containsKey("contexts")) {
            valueMap.put("contexts", jsonObjectMessage.get("contexts"));
        }
        if (jsonObjectMessage.containsKey("fixTime")) {
            valueMap.put("fixTime", jsonObjectMessage.get("fixTime"));
        }
        if (jsonObjectMessage.containsKey("testFileContent")) {
            valueMap.put("testFileContent", jsonObjectMessage.get("testFileContent"));
        }
        if (jsonObjectMessage.containsKey("errorMsg")) {
            valueMap.put("errorMsg", jsonObjectMessage.get("errorMsg"));
        }
        if (jsonObjectMessage.containsKey("oriTestFileContent")) {
            valueMap.put("oriTestFileContent", jsonObjectMessage.get("oriTestFileContent"));
        }
        // The incoming menuTask value is ignored; any present menuTask becomes the fixed task name
        // "dt-generate".
        if (jsonObjectMessage.containsKey("menuTask")) {
            valueMap.put("menuTask", "dt-generate");
        }

        if (jsonObjectMessage.containsKey("filePath")) {
            valueMap.put(ORIGIN_FILE_KEY, jsonObjectMessage.get(ORIGIN_FILE_KEY));
        }
        if (jsonObjectMessage.containsKey("dtDotParam")) {
            valueMap.put("dtDotParam", jsonObjectMessage.get("dtDotParam"));
        }
        if (jsonObjectMessage.containsKey("cropTestFileContent")) {
            valueMap.put("cropTestFileContent", jsonObjectMessage.getString("cropTestFileContent"));
        }
        // dtMessage is handled last, so a filePath inside it overrides the top-level filePath
        // copied above.
        if (jsonObjectMessage.containsKey("dtMessage")) {
            JSONObject dtMessage = jsonObjectMessage.getJSONObject("dtMessage");
            valueMap.put("dtMessage", dtMessage);
            setDTMessage(valueMap, dtMessage);
        }
    }

    /**
     * All fields are copied as strings except tableDriven, which is read as a Boolean.
     */
    private static void setDTMessage(Map<String, Object> valueMap, JSONObject dtMessage) {
        if (dtMessage.containsKey("filePath")) {
            valueMap.put(ORIGIN_FILE_KEY, dtMessage.getString(ORIGIN_FILE_KEY));
        }
        if (dtMessage.containsKey("methodName")) {
            valueMap.put("methodName", dtMessage.getString("methodName"));
        }
        if (dtMessage.containsKey("paramTypes")) {
            valueMap.put("paramTypes", dtMessage.getString("paramTypes"));
        }
        if (dtMessage.containsKey("needPlan")) {
            valueMap.put("needPlan", dtMessage.getString("needPlan"));
        }
        if (dtMessage.containsKey("crossMock")) {
            valueMap.put("crossMock", dtMessage.getString("crossMock"));
        }
        if (dtMessage.containsKey("testFramework")) {
            valueMap.put("testFramework", dtMessage.getString("testFramework"));
        }
        if (dtMessage.containsKey("mockFramework")) {
            valueMap.put("mockFramework", dtMessage.getString("mockFramework"));
        }
        if (dtMessage.containsKey("tableDriven")) {
            valueMap.put("tableDriven", dtMessage.getBoolean("tableDriven"));
        }
    }

    /**
     * 拼接DT请求参数
     *
     * @param taskParameters 要拼接的参数
     * @param valueMap       valueMap
     */
    public static void setTaskParameters(Map<String, Object> taskParameters, Map<String, Object> valueMap) {
        Object reAnswer = valueMap.get("reAnswer");
        // When reAnswer is true, taskParameters is left completely untouched.
        if (reAnswer instanceof Boolean && (Boolean) reAnswer) {
            return;
        }
        if (valueMap.get("contexts") != null) {
            taskParameters.put("contexts", valueMap.get("contexts"));
        }

        // The parameter types are sent under two keys: parameter_types here and
        // parameters_definitions_str below.
        String paramType = "";
        if (valueMap.containsKey("paramTypes")) {
            paramType = valueMap.getOrDefault("paramTypes", "").toString();
        }
        taskParameters.put("method_parameters_field_list", "");
        taskParameters.put("parameter_types", paramType);
        taskParameters.put("source_method_name", valueMap.getOrDefault("methodName", ""));
        taskParameters.put("file_path", valueMap.getOrDefault(ORIGIN_FILE_KEY, ""));
        if (valueMap.containsKey("needPlan")) {
            taskParameters.put("need_plan", valueMap.get("needPlan"));
        }
        // This must stay after the file_path assignment above: when fixTime is present the path is
        // cleared to "" and replaces the value set from ORIGIN_FILE_KEY.
        if (valueMap.containsKey("fixTime")) {
            taskParameters.put("file_path", "");
        }

        taskParameters.put("parameters_definitions_str", valueMap.getOrDefault("paramTypes", ""));
        if (valueMap.containsKey("testFramework")) {
            taskParameters.put("test_framework", valueMap.get("testFramework"));
        }
        // test_mock defaults to "" while the mockFramework key below defaults to a fixed label, so
        // the two keys can differ when no mock framework was given.
        taskParameters.put("test_mock", valueMap.getOrDefault("mockFramework", ""));
        taskParameters.put("ori_test_file_content", valueMap.getOrDefault("oriTestFileContent", ""));
        taskParameters.put("fixed_test_file_content", valueMap.getOrDefault("testFileContent", ""));
        taskParameters.put("error_msg", valueMap.getOrDefault("errorMsg", ""));
        taskParameters.put("fix_time", valueMap.getOrDefault("fixTime", ""));
        taskParameters.put("language", "Go");
        taskParameters.put("dtDotParam", valueMap.getOrDefault("dtDotParam", ""));
        // The fix-attempt limit is fixed at 2 and the tableDriven flag defaults to true.
        taskParameters.put("max_fix_time", 2);
        taskParameters.put("dtMessage", valueMap.getOrDefault("dtMessage", ""));
        taskParameters.put("ide", IdeNameEnum.GOLAND.getName());
        taskParameters.put("crop_test_file_content", valueMap.getOrDefault("cropTestFileContent", ""));
        taskParameters.put("exist_document", false);
        taskParameters.put("mockFramework", valueMap.getOrDefault("mockFramework", "禁用Mock"));
        taskParameters.put("tableDriven", valueMap.getOrDefault("tableDriven", true));
    }

    /**
     * 获取并填充Go上下文
     *
     * @param project        项目
     * @param taskParameters 要拼接的参数
     */
    public static void addGoContextToTaskParameters(Project project, Map<String, Object> taskParameters) {
        // Reads keys written by setTaskParameters, so it must run after that method has filled
        // taskParameters.
        String filePath = MapUtil.getString(taskParameters, "file_path");
        String funcOrMethodName = MapUtil.getString(taskParameters, "source_method_name");
        // Fallback: parameter_types is split on single spaces, and only an exactly two-token value
        // supplies the name, for example "func Add" gives "Add"; any other token count leaves the
        // name as it was.
        if (StringUtils.isEmpty(funcOrMethodName)) {
            String methodName = MapUtil.getString(taskParameters, "parameter_types");
            String[] tokens = methodName.split(" ");
            if (tokens.length == 2) {
                funcOrMethodName = tokens[1];
            }
        }
        Map<String, Object> context = GoContextService.getInstance().getGoContextToMap(project, filePath, funcOrMethodName);
        // A null context means no declaration matched, and taskParameters is then left unchanged.
        if (context == null) {
            LogUtil.warn("The Context is null, go utgen may not be installed.");
            return;
        }
        addExtraParameter(context);
        // Context entries overwrite task entries that have the same key.
        taskParameters.putAll(context);
    }

    /**
     * Example: a context filePath of "src/a/x.go" adds testFilePath "src/a/x_test.go"; a blank or
     * missing path adds nothing.
     */
    private static void addExtraParameter(Map<String, Object> context) {
        String filePath = MapUtil.getString(context, ORIGIN_FILE_KEY);
        if (StringUtils.isNotBlank(filePath)) {
            filePath = filePath.replace(".go", "_test.go");
            context.put(TEST_FILE_KEY, filePath);
        }
    }

    /**
     * 获取Go函数/方法数目
     *
     * @param project          项目
     * @param context          上下文
     * @param content          go文件内容
     * @return Go函数/方法数目
     */
    public static int countGoFunctionsAndMethods(Project project, JSONObject context, String content) {
        // The snippet has no package clause, so the test file's package (see getPackageName) is
        // prepended so it can be parsed as a Go file.
        String testFilePath = context.getJSONObject("arguments").getString("path");
        // The test file path comes from context.arguments.path, so the context must carry that
        // nested object.
        String packageName = getPackageName(project, testFilePath);
        content = String.format("package %s\n\n", packageName) + content;
        // A separate effectively final copy is needed because the lambda below cannot capture the
        // reassigned content variable.
        String finalContent = content;
        // The count covers every function and method declaration in the parsed snippet, plain
        // functions and methods alike.
        return ReadAction.compute(() -> {
            // 创建 GoFile 对象
            GoFile goFile = GoParseUtils.createGoFileFromText(project, finalContent);

            // 获取所有函数和方法
            return GoParseUtils.getAllFunctionsAndMethods(goFile).size();
        });
    }

    /**
     * 写入全量UT生成的结果到_test.go文件中 <br>
     * 1. 如果当前目录下有_test.go文件则将内容追加进去<br>
     * 2. 如果没有则创建_test.go文件，将内容和package信息写入<br>
     *
     * @param project project
     * @param path    path
     * @param content content 经过处理后的全量UT生成结果
     */
    public static void writeUtToFile(Project project, String path, String content) {
        String basePath = project.getBasePath();
        String testFilePath;
        // A path that contains the base path is taken as already absolute; otherwise it is joined
        // to it, so base "/home/p" with "pkg/x_test.go" gives "/home/p/pkg/x_test.go".
        if (path.contains(basePath)) {
            testFilePath = path;
        } else {
            testFilePath = basePath + "/" + path;
        }
        VirtualFile goTestFile = GoFileUtils.searchGoTestFile(testFilePath);
        if (goTestFile == null) {
            // A new test file gets a package clause of the test file's package (see getPackageName).
            content = addPackageName(project, path, content);
            goTestFile = GoFileUtils.createGoTestFile(testFilePath, content);
        } else {
            // An existing file gets the content appended at its end instead of being replaced.
            appendToFile(project, goTestFile, path, content);
        }

        // The caret is moved only after the file is opened, so the editor shows the newly written
        // end of the file.
        EditorUtils.openFileAutomatically(project, goTestFile);
        EditorUtils.moveCaretToFileEnd(project, goTestFile);
    }

    /**
     * 将内容追加到文件末尾
     *
     * @param project project
     * @param goTestFile _test.go文件
     * @param path path
     * @param content content
     */
    private static void appendToFile(Project project, VirtualFile goTestFile, String path, String content) {
        Document document = FileDocumentManager.getInstance().getDocument(goTestFile);
        // Without a document nothing is written, and writeUtToFile still opens the file.
        if (document == null) {
            LogUtil.warn("Failed to get document.");
            return;
        }
        // Existing files that have no package clause line get one prepended to the appended
        // content.
        if (!Pattern.compile("^package\\s", Pattern.MULTILINE).matcher(document.getText()).find()) {
            // MULTILINE lets ^ match at the start of any line, so a package clause below leading
            // comments counts as present; the pattern also needs whitespace after "package".
            content = addPackageName(project, path, content);
        }
        PsiFile goPsiFile = PsiManager.getInstance(project).findFile(goTestFile);
        // If the PSI file is not a GoFile, the method returns before the two newlines are inserted
        // and before the content is written.
        if (!(goPsiFile instanceof GoFile)) {
            return;
        }
        GoFile goFile = (GoFile) goPsiFile;

        // 获取插入的位置
        int endOffset = getInsertOffset(project, document, goFile);

        // 写入Go文件
        EditorUtils.writeContentToIdeFile(project, document, endOffset, content);
    }

    /**
     * Example: "src/util/x_test.go" beside "src/util/x.go" of package util gives "package util"
     * followed by a blank line before the content.
     */
    private static String addPackageName(Project project, String path, String content) {
        // The package is looked up for the path as given, which the caller passes as the test file
        // path.
        String packageName = getPackageName(project, path);
        String pkgPrefix = String.format("package %s\n\n", packageName);
        content = pkgPrefix + content;
        return content;
    }

    public static String getPackageName(Project project, String path) {
        // The package of the Go source beside the test file (e.g. "main" in a command directory).
        String sourcePackage = ReadAction.compute(() -> {
            // The source path is found by replacing "_test.go" with ".go", for example
            // "pkg/x_test.go" becomes "pkg/x.go".
            GoFile sourceFile = GoParseUtils.getGoFileByFilePath(project, path.replace("_test.go", ".go"));
            return sourceFile == null ? null : sourceFile.getPackageName();
        });
        if (StringUtils.isNotEmpty(sourcePackage)) {
            return sourcePackage;
        }
        String packageName = "";
        // Only "/" separates segments; for example "cmd/tool/main_test.go" with no resolvable
        // source gives "tool".
        String[] pathSegments = path.split("/");
        // With no such source, the parent directory is used; a path with no "/" yields an empty
        // package name.
        if (pathSegments.length > 1) {
            packageName = pathSegments[pathSegments.length - 2];
        }
        return packageName;
    }

    /**
     * Example: a file whose PSI text ends at offset 120 gets "\n\n" at 120, and 122 is returned as
     * the place to insert the content.
     */
    private static int getInsertOffset(Project project, Document document, GoFile goTestFile) {
        // 添加换行位置
        int insertOffset = goTestFile.getTextRange().getEndOffset();
        String newline = "\n\n";
        EditorUtils.writeContentToIdeFile(project, document, insertOffset, newline);
        // 更新偏移量
        insertOffset += newline.length();

        return insertOffset;
    }
}
