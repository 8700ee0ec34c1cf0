/*
 * Post-processes unit tests generated by the language model before they are shown in chat, with
 * one instance cached per project. A caller sets the target element (Java method, C++ function or
 * JavaScript/ArkTS function), asks shouldRenderAfterPostProcess whether post-processing applies,
 * which also records the method name, and then calls postProcess. postProcess marks the UT stage
 * as optimizing and parses the Markdown answer later on the UI thread. It sends the code blocks it
 * finds to combineLLMWithSA, which picks the Java, C++ or reflectively loaded ArkTS post-processor
 * by language and wraps the result back in a fence. The static convertThinking2Answer is a
 * separate hook that turns thinking stages into plain answer text.
 */
package com.huawei.snap.chat.postprocess;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.GenerateStatusEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.ut.CppUTGenerate;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TaskTypeEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ut后处理工具
 *
 */
@Data
public class UTPostProcessUtil {
    private static final Logger log = LoggerFactory.getLogger(UTPostProcessUtil.class);
    /**
     * Keyed by project, so every caller in the same project shares one instance and its
     * target-element fields.
     */
    private static final ConcurrentHashMap<Project, UTPostProcessUtil> INSTANCE_MAP = new ConcurrentHashMap<>();

    private Project project;

    private PsiMethod psiMethod;
    /**
     * Set by callers before postProcess; postProcess clears cppFunction and javaScriptFunction
     * once its deferred work ends, but only if they were not replaced meanwhile.
     */
    private PsiElement cppFunction;
    private PsiElement javaScriptFunction;

    /**
     * Looked up by name on first use and then cached, so the ArkTS classes are needed only when
     * ArkTS support is present.
     */
    Class<?> arkTSContextUtilClazz;
    Method parseMethodName;

    Class<?> arkTsPostProcessUtilClazz;
    Method postProcessMethod;

    /**
     * Written by shouldRenderAfterPostProcess and read by postProcess for logging.
     */
    private String methodName;

    /**
     * Defaults handed to the Java post-processor in combineLLMWithSA.
     */
    private TestFrameworkEnum testFramework = TestFrameworkEnum.JUNIT5;
    private MockFrameworkEnum mockFramework = MockFrameworkEnum.MOCKITO;

    private UTPostProcessUtil(Project project) {
        this.project = project;
    }

    /**
     * getInstance
     *
     * @param project project
     * @return instance
     */
    public static UTPostProcessUtil getInstance(@NotNull Project project) {
        // computeIfAbsent creates at most one instance per project, even when calls race.
        return INSTANCE_MAP.computeIfAbsent(project, value -> new UTPostProcessUtil(project));
    }

    /**
     * 内部版本的Java UT生成中，把thinking阶段的内容转为回答文本展示
     *
     * @param response response
     * @param body     body
     */
    public static void convertThinking2Answer(ChatStreamResponse response, QuestionBodyData body) {
        if (!VersionUtil.isInternal()) {
            return;
        }
        if (!"ut-generate".equals(body.getTask())) {
            return;
        }
        // A missing "language" key becomes the string "null" through String.valueOf, so it fails
        // the check instead of throwing.
        if (!"java".equalsIgnoreCase(String.valueOf(body.getTaskParameters().get("language")))) {
            return;
        }
        List<Stage> stages = response.getStages();
        if (stages == null) {
            return;
        }
        stages.forEach(stage -> {
            List<Stage> innerStages = stage.getStages();
            if (innerStages == null) {
                return;
            }
            // Each inner value overwrites the text, so the last inner stage wins; outer stages A
            // and B holding inner values "x" and then "y" leave the text "y".
            innerStages.forEach(innerStage -> response.setText(innerStage.getValue()));
        });
        // Clearing stages and type leaves the response carrying only the copied text.
        response.setStages(null);
        response.setType(null);
    }

    /**
     * 适用于Java、ArkTS/JavaScript、Cpp的UT后处理
     *
     * @param language        language
     * @param menuTask        menuTask
     * @return boolean
     */
    public boolean shouldRenderAfterPostProcess(String language, String menuTask) {
        if (StringUtils.isEmpty(language)) {
            log.info("the language is null");
            return false;
        }
        switch (language) {
            case "java":
                // PSI must be read under a read action; the name is refreshed before the plugin
                // check, so it is set even when the method returns false.
                methodName = psiMethod != null ? ReadAction.compute(() -> psiMethod.getName()) : "";
                return ChatAvaliableUtil.hasJavaPlugin() && psiMethod != null;
            case "javascript":
            case "typescript":
            case "arkts":
                return isArktsRenderAfterProcess();
            case "cpp":
                return isCppRenderAfterProcess(menuTask);
            default:
                // Unknown languages clear the name so a stale one is not logged later.
                methodName = "";
                log.error("AfterPostProcess error, the language is {}", language);
                return false;
        }
    }

    private boolean isArktsRenderAfterProcess() {
        try {
            // Without ArkTS support or a target function no reflection is attempted.
            if (!PluginInfoUtils.supportArkTS() || javaScriptFunction == null) {
                return false;
            }
            if (arkTSContextUtilClazz == null) {
                arkTSContextUtilClazz = Class.forName("com.huawei.code.hos.util.ArkTSContextUtil");
            }
            if (parseMethodName == null) {
                parseMethodName = arkTSContextUtilClazz.getMethod("parseMethodName", PsiElement.class);
            }
            // If the reflective call fails, the lambda returns "", so toString yields an empty
            // name while the method still returns true.
            methodName = ReadAction.compute(() -> {
                try {
                    return parseMethodName.invoke(arkTSContextUtilClazz, javaScriptFunction);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    log.error("Failed to get methodName, e={}", e.getMessage());
                    return "";
                }
            }).toString();
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log.error("Failed to get ArkTSContextUtil, e={}", e.getMessage());
            return false;
        }
    }

    /**
     * UT生成后处理
     *
     * @param parameters      parameters
     * @param chatMessageManager         chatMessageManager
     * @param callBack        callBack
     */
    public void postProcess(ChatInStreamParameters parameters, ChatMessageManager chatMessageManager,
                            Consumer<ChatInStreamParameters> callBack) {
        // The callback writes the processed text back into the latest message before passing the
        // parameters on.
        this.postProcess(parameters.language, parameters.lastestChatMessage.getValue(), parameters.latestStages,
            chatMessageManager, code -> {
                parameters.lastestChatMessage.setValue(code);
                callBack.accept(parameters);
            });
    }

    /**
     * 后处理
     *
     * @param language           language
     * @param llmText            llmText
     * @param stages             stages
     * @param chatMessageManager chatMessageManager
     * @param callBack           callBack
     */
    private void postProcess(String language, String llmText, List<Stage> stages,
                             ChatMessageManager chatMessageManager, Consumer<String> callBack) {
        // The stage update runs right away on the caller's thread, before the deferred parsing.
        chatMessageManager.updateStage(stages, MenuTaskEnum.UT, GenerateStatusEnum.UT_OPTIMIZING);
        // The fields are copied because the shared instance may get new targets before the
        // deferred task runs; the task works only on these copies.
        PsiMethod runPsiMethod = psiMethod;
        PsiElement runCppFunction = cppFunction;
        PsiElement runJsFunction = javaScriptFunction;
        String runMethodName = methodName;
        // invokeLater defers the work to the UI thread, so this method returns before the callback
        // fires.
        ApplicationManager.getApplication().invokeLater(() -> {
            log.info("[UT Generate][Post Process] Post process UT for method '{}'", runMethodName);
            log.info("[UT Generate][Post Process] LLM generated result: {}", llmText);
            try {
                Parser parser = Parser.builder().build();
                Node docNode = parser.parse(llmText);
                // ArkTS只处理包含"describe("的代码块
                FencedCodeBlockVisitor codeBlockVisitor = new FencedCodeBlockVisitor(code -> {
                    callBack.accept(combineLLMWithSA(language, code, chatMessageManager.getTaskType(), runPsiMethod,
                        runJsFunction, runCppFunction));
                }, "arkts".equals(language) ? "describe(" : "");
                docNode.accept(codeBlockVisitor);
                // If the answer has no fenced code block, the raw model text is passed through
                // unchanged.
                if (!codeBlockVisitor.isHasCodeBlock()) {
                    callBack.accept(llmText);
                }
            } catch (Exception e) {
                String msg = String.format(Locale.ROOT, "[UT Generate][Post Process] Failed to post process UT: %s",
                    runPsiMethod == null ? "psiMethod is null" : runPsiMethod.getName());
                LogUtil.error(msg, e);
                callBack.accept(llmText);
            } finally {
                // A field is cleared only when it still holds the element this run used; a newer
                // target set meanwhile is kept. psiMethod is never cleared here.
                if (javaScriptFunction == runJsFunction) {
                    javaScriptFunction = null;
                }
                if (cppFunction == runCppFunction) {
                    cppFunction = null;
                }
            }
        });
    }

    /**
     * 混合SA和LLM的结果
     *
     * @param language         language
     * @param code             code
     * @param taskType         taskType
     * @return 合并后的代码块
     */
    private String combineLLMWithSA(String language, String code, String taskType, PsiMethod psiMethod,
                                    PsiElement javaScriptFunction, PsiElement cppFunction) {
        // An unknown language leaves this empty, so the result is an empty fence.
        String combinedCode = "";
        switch (language) {
            case "java":
                // Without a Java method the model code is kept as is.
                combinedCode = psiMethod == null ? code :
                    com.huawei.utcore.java.utils.PostProcessUtil.postProcess(code, psiMethod, testFramework,
                        mockFramework);
                break;
            case "javascript":
            case "typescript":
            case "arkts":
                combinedCode = arktsPostProcess(code, javaScriptFunction);
                break;
            case "cpp":
                // The task type decides the C++ path: HarmonyOS tasks first refactor the code
                // through CppUTGenerate, plain UT tasks go straight to the post-processor, and any
                // other or unknown type keeps the code unchanged.
                TaskTypeEnum taskTypeEnum = getTaskTypeEnum(taskType);
                if (taskTypeEnum == TaskTypeEnum.UT_GENERATE) {
                    combinedCode = CppPostProcessUtil.postProcess(code, cppFunction, taskTypeEnum);
                } else if (taskTypeEnum == TaskTypeEnum.UT_GENERATE_HARMONY) {
                    combinedCode =
                        CppPostProcessUtil.postProcess(CppUTGenerate.getRefactoredCode(cppFunction.getProject(), code),
                            cppFunction, taskTypeEnum);
                } else {
                    combinedCode = code;
                }
                break;
            default:
                log.error("[UT Generate][Post Process] The language {} is error", language);
                break;
        }
        log.info("[UT Generate][Post Process] Finished to combine LLM with SA.");
        // Re-fences the code with the language tag; for example, language "cpp" and code "T" give
        // "``` cpp\nT\n```".
        return "``` " + language + "\n" + combinedCode + "\n```";
    }


    /**
     * 获取任务类型
     *
     * @param taskType taskType
     * @return TaskTypeEnum
     */
    private TaskTypeEnum getTaskTypeEnum(String taskType) {
        // Exact string match against each enum's type value; taskType must not be null.
        if (taskType.equals(TaskTypeEnum.UT_GENERATE_HARMONY.getType())) {
            return TaskTypeEnum.UT_GENERATE_HARMONY;
        }
        if (taskType.equals(TaskTypeEnum.UT_GENERATE.getType())) {
            return TaskTypeEnum.UT_GENERATE;
        }
        // Any other value gives null, which combineLLMWithSA treats as "leave the code unchanged".
        return null;
    }

    /**
     * arktspostprocess
     *
     * @param llmGeneratedText llmGeneratedText
     * @param srcFunction      srcFunction
     * @return string
     */
    private String arktsPostProcess(String llmGeneratedText, PsiElement srcFunction) {
        // Without ArkTS support the generated text is returned unchanged.
        if (!PluginInfoUtils.supportArkTS()) {
            return llmGeneratedText;
        }
        try {
            if (arkTsPostProcessUtilClazz == null) {
                arkTsPostProcessUtilClazz = Class.forName("com.huawei.utcore.arkts.utils.ArkTsPostProcessUtil");
            }
            if (postProcessMethod == null) {
                postProcessMethod =
                    arkTsPostProcessUtilClazz.getMethod("postProcess", String.class, PsiElement.class);
            }
            // The class object is passed as the receiver. Any reflection failure, including an
            // exception thrown by the target, returns the input text unchanged.
            return (String) postProcessMethod.invoke(arkTsPostProcessUtilClazz, llmGeneratedText, srcFunction);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 IllegalAccessException ignored) {
            return llmGeneratedText;
        }
    }

    private boolean isCppRenderAfterProcess(String menuTask) {
        // Applies only to UT menu tasks with the C++ plugin enabled, and returns true only when a
        // C++ function has been set.
        if (MenuTaskEnum.isUT(menuTask) && CommonUtil.hasEnableCppPlugin()) {
            methodName = CppLanguageSupport.getCppFunctionName(cppFunction);
            return cppFunction != null;
        } else {
            methodName = "";
            return false;
        }
    }
}
