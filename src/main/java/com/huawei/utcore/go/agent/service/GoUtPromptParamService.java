/*
 * Builds the prompt parameters for one Go function from its parsed file and function context, and
 * also holds a thread-safe map of parameters stored under string keys. getGoUtPromptParam creates
 * a fresh GoUtPromptParam on every call and fills it with repository and branch from GitUtils, a
 * package path relative to the project root, the file path, imports, function name, body and
 * receiver. The dependency text is made by joining constant texts, struct texts and the bodies of
 * called functions, in that order. putValue and getValue work only on the map, and
 * getGoUtPromptParam never writes to it.
 */
package com.huawei.utcore.go.agent.service;

import com.huawei.utcore.go.agent.model.GoUtPromptParam;
import com.huawei.utcore.go.agent.model.ast.GoConst;
import com.huawei.utcore.go.agent.model.ast.GoFileContext;
import com.huawei.utcore.go.agent.model.ast.GoFuncContext;
import com.huawei.utcore.go.agent.model.ast.GoStruct;
import com.huawei.utcore.go.agent.util.GitUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 存储与管理云端UT参数
 */
public class GoUtPromptParamService {
    private static final Logger LOG = Logger.getInstance(GoUtPromptParamService.class);
    /**
     * Being an application service, one map is shared by every caller; ConcurrentHashMap rejects
     * null keys and null values with a NullPointerException.
     */
    private final ConcurrentHashMap<String , GoUtPromptParam> promptParamMap = new ConcurrentHashMap<>();

    private GoUtPromptParamService() {
    }

    public static GoUtPromptParamService getInstance() {
        return ApplicationManager.getApplication().getService(GoUtPromptParamService.class);
    }

    /**
     * A second put under the same key replaces the earlier value.
     */
    public void putValue(String key, GoUtPromptParam value) {
        promptParamMap.put(key, value);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public GoUtPromptParam getValue(String key) {
        return promptParamMap.get(key);
    }

    /**
     * Both Git lookups use the file context's path, so repository and branch describe the file
     * that holds the function.
     */
    public GoUtPromptParam getGoUtPromptParam(Project project, GoFileContext goFileContext, GoFuncContext goFuncContext) {
        GoUtPromptParam goUtPromptParam = new GoUtPromptParam();
        goUtPromptParam.setCodeRep(GitUtils.getGitCodeRepositoryNameForFile(project, goFileContext.getFilePath()));
        goUtPromptParam.setBranch(GitUtils.getGitBranchForFile(project, goFileContext.getFilePath()));
        goUtPromptParam.setPackagePath(getRelativePackagePath(project, goFileContext));
        goUtPromptParam.setFilePath(goFileContext.getFilePath());
        goUtPromptParam.setImports(goFileContext.getImports());
        goUtPromptParam.setFuncName(goFuncContext.getFuncName());
        goUtPromptParam.setFuncContent(goFuncContext.getFuncContent());
        goUtPromptParam.setDependency(getDependency(goFuncContext));
        goUtPromptParam.setReceiver(goFuncContext.getReceiver());
        return goUtPromptParam;
    }

    /**
     * 获取Go文件相对于项目根目录的包路径
     *
     * @param project       项目对象
     * @param goFileContext Go文件上下文
     * @return 相对包路径
     */
    private String getRelativePackagePath(Project project, GoFileContext goFileContext) {
        String basePath = project.getBasePath();
        String filePath = goFileContext.getFilePath();

        if (basePath == null) {
            LOG.warn("Base path is null.");
            return "";
        }

        // 将项目根目录和文件路径转换为Path对象
        Path projectBasePath = Paths.get(basePath);
        Path goFilePath = Paths.get(filePath);

        // 计算相对于项目根目录的包路径
        Path relativePath = projectBasePath.relativize(goFilePath);

        if (relativePath.getParent() == null) {
            LOG.warn("Fail to get relative path.");
            return "";
        }

        // 返回相对包路径，并将路径分隔符替换为"/"
        return relativePath.getParent().toString().replace("\\", "/");
    }

    /**
     * Example: one constant, one struct and one called function give three entries joined by "\n";
     * with no dependencies at all the result is an empty string.
     */
    private String getDependency(GoFuncContext goFuncContext) {
        List<String> dependencies = new LinkedList<>();
        addGoConst(dependencies, goFuncContext);
        addGoStruct(dependencies, goFuncContext);
        addCalledFunctionsAndMethods(dependencies, goFuncContext);
        return String.join("\n", dependencies);
    }

    /**
     * 添加常量定义信息
     *
     * @param dependencies  依赖列表
     * @param goFuncContext 当前函数的上下文
     */
    private void addGoConst(List<String> dependencies, GoFuncContext goFuncContext) {
        // Each constant's source text is added verbatim, in the order the function context lists
        // them.
        List<GoConst> constDefinitions = goFuncContext.getConstDefinitions();
        for (GoConst e : constDefinitions) {
            dependencies.add(e.getText());
        }
    }

    /**
     * 添加结构体依赖信息
     *
     * @param dependencies  依赖列表
     * @param goFuncContext 当前函数的上下文
     */
    private void addGoStruct(List<String> dependencies, GoFuncContext goFuncContext) {
        // Struct definitions are added as raw text after all constants.
        List<GoStruct> goStructs = goFuncContext.getStructs();
        for (GoStruct e : goStructs) {
            dependencies.add(e.getText());
        }
    }

    /**
     * 添加调用的函数/方法依赖信息
     *
     * @param dependencies  依赖列表
     * @param goFuncContext 当前函数的上下文
     */
    private void addCalledFunctionsAndMethods(List<String> dependencies, GoFuncContext goFuncContext) {
        // Only each called function's own body is added; that function's own constants, structs or
        // calls are not followed.
        List<GoFuncContext> functionsAndMethods = goFuncContext.getCalledFunctionsAndMethods();
        for (GoFuncContext e : functionsAndMethods) {
            dependencies.add(e.getFuncContent());
        }
    }
}
