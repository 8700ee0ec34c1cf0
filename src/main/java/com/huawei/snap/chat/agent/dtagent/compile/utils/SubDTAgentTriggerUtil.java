/*
 * Turns a selected Java method or class into a unit-test request and sends it to the DT agent
 * through the chat. Each entry point reads the project's current agent id from ChatMessageManager
 * and returns false unless that agent is accepted. It then takes a method (name plus parameter
 * text) or a class and builds a prompt whose wording depends on the agent id and, in two of the
 * three entry points, on the preferred chat language. sendSubAgentMessage records the PSI method,
 * class and file in the project's WorkFlowContext and then sends a dtagentStart message through
 * Consumers.SEND_MESSAGE. Each entry point returns true only when such a message was sent.
 */
package com.huawei.snap.chat.agent.dtagent.compile.utils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.utcore.common.utils.EventUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 子DT Agent触发工具类
 * 用于处理从CodeAgent打开的代码端作为上下文触发子DT Agent的逻辑
 */
public class SubDTAgentTriggerUtil {

    /**
     * 检查是否从CodeAgent打开方法或类，如果是则自动触发DT Agent
     * 适用于CodeAgent或DTAgent打开代码端作为上下文打开子DT Agent的情况，触发点是编辑器选中代码
     *
     * @param psiElement 选中的元素
     */
    public static boolean isCodeAgentSubAgent(@NotNull PsiElement psiElement) {
        // Entry point for an element picked in the editor. It accepts CodeAgent and DT agent ids
        // through AgentUtil rather than by comparing literal strings.
        Project project = psiElement.getProject();
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        String currentId = chatMessageManager.getCurrentAgentId();
        // 只有当前是CodeAgent或DT Agent时才处理
        if (!AgentUtil.isCodeAgent(currentId)
                && !AgentUtil.isDTAgent(currentId)) {
            return false;
        }
        // The language comes from the persisted chat-language flag. Only an exact match with the
        // Chinese locale gives Chinese wording; anything else gets English.
        String chatLanguage
                = I18nUtil.getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);
        // 获取选中的步骤类 或者方法
        if (psiElement instanceof PsiMethod) {
            PsiMethod selectedMethod = (PsiMethod) psiElement;
            PsiClass containingClass = selectedMethod.getContainingClass();
            if (containingClass != null) {
                // The signature is the method name followed by the source text of its parameter
                // list, so add with (int a, int b) becomes add(int a, int b), which keeps
                // overloads apart.
                String methodSignature = selectedMethod.getName() + selectedMethod.getParameterList().getText();
                String methodPrompt = "";
                // With the DT agent active, the prompt asks directly; under CodeAgent it also
                // names developer-test-agent as the tool to use. Example: DT agent, English, class
                // Calc gives "Please generate unit tests for Calc's add(int a, int b) method".
                if (AgentUtil.isDTAgent(currentId)) {
                    if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                        methodPrompt = String.format("请为 %s 的 %s 方法生成单元测试",
                                containingClass.getName(), methodSignature);
                    } else {
                        methodPrompt = String.format("Please generate unit tests for %s's %s method",
                                containingClass.getName(), methodSignature);
                    }
                } else {
                    if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                        methodPrompt = String.format("请使用 %s 为 %s 的 %s 方法生成单元测试",
                                "developer-test-agent", containingClass.getName(), methodSignature);
                    } else {
                        methodPrompt = String.format("Please use %s to generate unit tests for %s's %s method",
                                "developer-test-agent", containingClass.getName(), methodSignature);
                    }
                }
                // If the containing class is null, nothing is sent and control reaches the final
                // return false.
                sendSubAgentMessage(project, selectedMethod, containingClass,
                        selectedMethod.getContainingFile(), methodPrompt);
                return true;
            }

        } else if (psiElement instanceof PsiClass) {
            PsiClass selectedClass = (PsiClass) psiElement;
            String classPrompt = "";
            // Class prompts cover all public methods and follow the same agent-and-language choice
            // as the method prompts.
            if (AgentUtil.isDTAgent(currentId)) {
                if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                    classPrompt = String.format("请为 %s 的所有public方法生成单元测试", selectedClass.getName());
                } else {
                    classPrompt = String.format("Please generate unit tests for all public methods of %s",
                            selectedClass.getName());
                }
            } else {
                if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                    classPrompt = String.format("请使用 %s 为 %s 的所有public方法生成单元测试",
                            "developer-test-agent", selectedClass.getName());
                } else {
                    classPrompt = String.format("Please use %s to generate unit tests for all public methods of %s",
                            "developer-test-agent", selectedClass.getName());
                }
            }
            // No method is passed, so for a class-level request no source method is stored in the
            // WorkFlowContext.
            sendSubAgentMessage(project, null, selectedClass, selectedClass.getContainingFile(), classPrompt);
            return true;
        }

        return false;
    }

    /**
     * 基于右键时，检查是否从CodeAgent打开方法或类，如果是则自动触发DT Agent
     * 适用于CodeAgent打开代码端作为上下文打开子DT Agent的情况，触发点是右键菜单
     *
     * @param e 事件
     */
    public static boolean isCodeAgentSubAgent(@NotNull AnActionEvent e) {
        // Right-click entry point. Unlike the editor variant, it reacts only to CodeAgent, and its
        // prompts are always in Chinese whatever the chat language.
        Project project = e.getProject();
        if (project == null) {
            return false;
        }

        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        String currentId = chatMessageManager.getCurrentAgentId();

        // 只有当前是CodeAgent时才处理
        if (!AgentUtil.isCodeAgent(currentId)) {
            return false;
        }

        // 获取选中的步骤类 或者方法
        Optional<PsiMethod> selectedMethod = EventUtil.parsePsiMethod(e);
        Optional<PsiClass> selectedClass = EventUtil.parsePsiClass(e);

        // A resolved method takes precedence over a class. Because of the else-if, a method
        // without a containing class ends in false even when a class was also resolved.
        if (selectedMethod.isPresent()) {
            PsiMethod method = selectedMethod.get();
            PsiClass containingClass = method.getContainingClass();
            if (containingClass != null) {
                String methodSignature = method.getName() + method.getParameterList().getText();
                String methodPrompt = String.format("请使用 %s 为 %s 的 %s 方法生成单元测试",
                        "developer-test-agent", containingClass.getName(), methodSignature);
                sendSubAgentMessage(project, method, containingClass, method.getContainingFile(), methodPrompt);
                return true;
            }

        } else if (selectedClass.isPresent()) {
            PsiClass psiClass = selectedClass.get();
            String classPrompt = String.format("请使用 %s 为 %s 的所有public方法生成单元测试",
                    "developer-test-agent", psiClass.getName());
            sendSubAgentMessage(project, null, psiClass, psiClass.getContainingFile(), classPrompt);
            return true;
        }

        return false;
    }

    /**
     * 检查是否从CodeAgent打开方法或类，如果是则自动触发DT Agent
     *
     * @param e 事件
     */
    public static boolean isCodeAgentSubAgentV2(@NotNull AnActionEvent e) {
        // Entry point used by DTAgentUtil.generateDTAction. It compares the agent id with the
        // literal strings CodeAgent and DT-Agent instead of going through AgentUtil.
        Project project = e.getProject();
        if (project == null) {
            return false;
        }

        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        String currentId = chatMessageManager.getCurrentAgentId();

        // 只有当前是CodeAgent或DT Agent时才处理
        if (!Objects.equals(currentId, "CodeAgent") && !Objects.equals(currentId, "DT-Agent")) {
            return false;
        }

        // 获取选中的步骤类 或者方法
        Optional<PsiMethod> selectedMethod = EventUtil.parsePsiMethod(e);
        Optional<PsiClass> selectedClass = EventUtil.parsePsiClass(e);
        String chatLanguage = I18nUtil.getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);
        // One variable carries both method and class prompts. The guard above ensures the id is
        // one of the two literals, and the if blocks below test each one separately, so exactly
        // one of them fills the prompt before it is sent.
        String methodPrompt = "";
        if (selectedMethod.isPresent()) {
            PsiMethod method = selectedMethod.get();
            PsiClass containingClass = method.getContainingClass();
            if (containingClass != null) {
                String methodSignature = method.getName() + method.getParameterList().getText();
                if (Objects.equals(currentId, "CodeAgent")) {
                    if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                        methodPrompt = String.format("请使用 %s 为 %s 的 %s 方法生成单元测试",
                                "developer-test-agent", containingClass.getName(), methodSignature);
                    } else {
                        methodPrompt = String.format("Please use %s to generate unit tests for %s's %s method",
                                "developer-test-agent", containingClass.getName(), methodSignature);
                    }
                }
                if (Objects.equals(currentId, "DT-Agent")) {
                    if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                        methodPrompt = String.format("请为 %s 的 %s 方法生成单元测试",
                                containingClass.getName(), methodSignature);
                    } else {
                        methodPrompt = String.format("Please generate unit tests for the %s's %s method",
                                containingClass.getName(), methodSignature);
                    }
                }
                sendSubAgentMessage(project, method, containingClass, method.getContainingFile(), methodPrompt);
                return true;
            }

        } else if (selectedClass.isPresent()) {
            // As in the other entry points, the class branch runs only when no method was resolved
            // from the event.
            PsiClass psiClass = selectedClass.get();
            if (Objects.equals(currentId, "CodeAgent")) {
                if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                    methodPrompt = String.format("请使用 %s 为 %s 的所有public方法生成单元测试",
                            "developer-test-agent", psiClass.getName());
                } else {
                    methodPrompt = String.format("Please use %s to generate unit tests for all public methods of %s",
                            "developer-test-agent", psiClass.getName());
                }
            }
            if (Objects.equals(currentId, "DT-Agent")) {
                if (ChatLangOptions.CHINESE.getLocale().equals(chatLanguage)) {
                    methodPrompt = String.format("请为 %s 的所有public方法生成单元测试", psiClass.getName());
                } else {
                    methodPrompt = String.format("Please generate unit tests for all public methods of %s",
                            psiClass.getName());
                }
            }

            // Example: DT-Agent active, Chinese chat, class Calc selected sends the prompt asking
            // for unit tests of all public methods of Calc, with no source method recorded.
            sendSubAgentMessage(project, null, psiClass, psiClass.getContainingFile(), methodPrompt);
            return true;
        }

        return false;
    }

    /**
     * 发送子Agent消息
     *
     * @param project       项目
     * @param method        方法
     * @param psiClass      类
     * @param psiFile       文件
     * @param promptText    提示文本
     */
    private static void sendSubAgentMessage(Project project, @Nullable PsiMethod method, @NotNull PsiClass psiClass, @NotNull PsiFile psiFile, String promptText) {

        // The virtual file supplies both the project-relative path and the absolute URL that go
        // into the payload.
        VirtualFile virtualFile = psiFile.getVirtualFile();

        // 创建DTAgent的sourceFilesInfo格式
        JSONObject sourceFileInfo = new JSONObject();
        sourceFileInfo.put("filePath", FileUtil.getRelativeFilePath(virtualFile, project));
        // Requests built here always describe a single file, never a folder.
        sourceFileInfo.put("isFolder", false);
        sourceFileInfo.put("absolutePath", virtualFile.getUrl());
        sourceFileInfo.put("text", promptText);

        // 先初始化 WorkFlowContext，存储 PSI 元素
        WorkFlowContext context = WorkFlowContext.initProject(project);
        if (method != null) {
            context.setSourceMethod(method);
        }
        context.setSourceClass(psiClass);
        context.setSourceFile(psiFile);

        // 构建用户输入格式，触发DTAgent处理
        JSONObject userObject = new JSONObject();
        // The message sent is {"type":"dtagentStart","value":{"filePath":relative
        // path,"isFolder":false,"absolutePath":URL,"text":prompt}}. It is serialised to a string
        // and passed to the consumer together with the project.
        userObject.put("type", "dtagentStart");
        userObject.put("value", sourceFileInfo);

        // 直接发送消息
        Consumers.SEND_MESSAGE.accept(project, userObject.toJSONString());
    }


}
