/*
 * Looks up one Go function or method by name in a file and turns it into prompt parameters for
 * unit-test generation. getGoContext loads the file's PSI and its declarations under read actions
 * and picks the first declaration with a matching name. It then parses file-level and
 * function-level context together in a single read action and passes both to
 * GoUtPromptParamService, which assembles the GoUtPromptParam. getGoContextToMap converts that
 * object into a generic map by round-tripping it through JSON. Both public methods return null
 * when no declaration matches the name.
 */
package com.huawei.utcore.go.agent.service;

import com.goide.psi.GoFile;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.go.agent.model.GoUtPromptParam;
import com.huawei.utcore.go.agent.model.ast.GoFileContext;
import com.huawei.utcore.go.agent.model.ast.GoFuncContext;
import com.huawei.utcore.go.agent.util.GoParseUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 用于提供获取go上下文的服务
 */
public class GoContextService {
    private static final Logger LOG = Logger.getInstance(GoContextService.class);

    /**
     * The constructor is private, so callers use getInstance, which asks the application's service
     * container for the shared instance.
     */
    private GoContextService() {
    }

    public static GoContextService getInstance() {
        return ApplicationManager.getApplication().getService(GoContextService.class);
    }

    /**
     * 获取上下文，并转换为Map类型
     *
     * @param project            项目
     * @param filePath           文件路径
     * @param funcOrMethodName   方法名
     * @return 云端提示词参数转换成的Map
     */
    public Map<String, Object> getGoContextToMap(Project project, String filePath, String funcOrMethodName) {
        // A null here means no declaration carried the requested name, and that null is passed
        // straight on to the caller.
        GoUtPromptParam goUtPromptParam = getGoContext(project, filePath, funcOrMethodName);
        if (goUtPromptParam == null) {
            return null;
        }

        // Serializing and then parsing back as a raw Map produces nested maps and lists whose keys
        // are the JSON field names Gson writes for GoUtPromptParam.
        String toJson = Constant.GSON.toJson(goUtPromptParam);

        return Constant.GSON.fromJson(toJson, Map.class);
    }

    /**
     * 获取上下文
     *
     * @param project            项目
     * @param filePath           文件路径
     * @param funcOrMethodName   方法名
     * @return GoUtPromptParam云端提示词
     */
    public GoUtPromptParam getGoContext(Project project, String filePath, String funcOrMethodName) {
        // PSI may only be read inside a read action, so each lookup is wrapped in
        // ReadAction.compute.
        GoFile goFile = ReadAction.compute(() -> GoParseUtils.getGoFileByFilePath(project, filePath));

        List<GoFunctionOrMethodDeclaration> functionsAndMethods =
                ReadAction.compute(() -> GoParseUtils.getAllFunctionsAndMethods(goFile));
        // Each name is read in its own short read action, and findFirst makes the earliest
        // declaration in list order win when several share a name, for example methods on
        // different receivers.
        Optional<GoFunctionOrMethodDeclaration> targetDeclaration =
                functionsAndMethods.stream().filter(element -> funcOrMethodName.equals(ReadAction.compute(element::getName)))
                        .findFirst();

        if (targetDeclaration.isEmpty()) {
            return null;
        }

        // targetDeclaration was checked above, so get() cannot fail here.
        GoFunctionOrMethodDeclaration declaration = targetDeclaration.get();

        // 获取SSA中间形式
        Pair<GoFileContext, GoFuncContext> context = getSSAContext(goFile, declaration);
        LOG.info("Successfully retrieved function context.");

        // 获取云端提示词
        GoUtPromptParamService promptParamService = GoUtPromptParamService.getInstance();
        GoUtPromptParam promptParam =
                promptParamService.getGoUtPromptParam(project, context.getFirst(), context.getSecond());
        LOG.info("Prompt parameters acquired.");
        return promptParam;
    }

    /**
     * 获取函数/方法的SSA中间形式
     *
     * @param goFile      Go文件
     * @param declaration 函数/方法声明
     * @return Pair<文件上下文, 函数/方法上下文>
     */
    private Pair<GoFileContext, GoFuncContext> getSSAContext(GoFile goFile, GoFunctionOrMethodDeclaration declaration) {
        // Both contexts are parsed inside one read action so that they describe the same PSI
        // snapshot of the file.
        return ReadAction.compute(() -> {
            GoAstParseService goAstParseService = GoAstParseService.getInstance();
            GoFileContext goFileContext = goAstParseService.parseGoFileContext(goFile);
            GoFuncContext goFuncContext = goAstParseService.parseGoFuncContext(declaration);
            return Pair.create(goFileContext, goFuncContext);
        });
    }
}
