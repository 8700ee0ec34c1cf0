/*
 * Dispatches JSON messages from the chat webview into the shared Workflow helpers. flow picks a
 * handler by the message's "type" field. startAgent checks the source file's module and the
 * running IDE, then fills the project's WorkFlowContext with callbacks before starting the agent.
 * The fix methods defer their work to the UI event queue. The two checkDTAgentConfigCache
 * overloads decide, from an action event or from a PSI element, whether the agent can be offered
 * for the current selection.
 */
package com.huawei.snap.chat.agent.dtagent.compile.workflow;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Functions;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.ConfigUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.go.agent.GoWorkFlow;
import com.huawei.utcore.java.agent.bean.DTMessage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.Workflow;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTAgentWorkflow {
    private static final Logger log = LoggerFactory.getLogger(DTAgentWorkflow.class);

    /**
     * Only the public-method and user fix-and-compile types are routed here; a message of any
     * other type, or with no type, is ignored without a log or a reply.
     */
    public static void flow(JSONObject jsonObjectMessage, Project project) {
        String messageType = jsonObjectMessage.getString("type");
        if (ChatMessageGetType.GET_PUBLIC_METHOD.getType().equals(messageType)) {
            startAgent(jsonObjectMessage, project);
        } else if (ChatMessageGetType.FIX_AND_COMPILE_BY_USER.getType().equals(messageType)) {
            fixAndCompileByUser(jsonObjectMessage, project);
        }
    }

    public static void startAgent(JSONObject jsonObjectMessage, Project project) {
        LogUtil.info("get public method");
        // Expects a nested "dtMessage" object holding "filePath", which is resolved to a PSI file
        // and then to its module.
        JSONObject dtMessage = jsonObjectMessage.getJSONObject("dtMessage");
        String filePath = dtMessage.getString("filePath");
        PsiFile sourceFile = FileUtils.getPsiFile(filePath, project);
        com.intellij.openapi.module.Module module = ProjectUtil.getModule(sourceFile);
        // A file with no module ends the request without any notice to the user.
        if (module == null) {
            return;
        }
        if (!Workflow.isMavenProject(module)) {
            // The notice language follows the IDE's locale: "zh" gives Chinese and every other
            // value gives English. It is set on the utcore i18n helper before the bundle lookup,
            // so the message resolves in that locale.
            String localeLanguage = I18nUtil.getLocaleLanguage();
            Locale locale = "zh".equals(localeLanguage) ? Locale.CHINESE : Locale.ENGLISH;
            com.huawei.utcore.common.utils.I18nUtil.setUtLanguage(locale);
            CommonUtil.notificationInfo(I18nBundle.message("ut.not.maven.project"), project);
            return;
        }
        // GoLand is checked before IntelliJ; in any other IDE neither branch runs and the request
        // ends silently.
        if (com.huawei.codeelf.common.util.CommonUtil.isInGoLand()) {
            GoWorkFlow.sendGoFuncOrMethodMsg(jsonObjectMessage, project, Consumers.CREATE_SESSION, Consumers.SEND_MESSAGE);
        } else if (com.huawei.codeelf.common.util.CommonUtil.isInIntellij()) {
            // The context is initialised and fetched for this project, and every callback and flag
            // is set on it before Workflow.startAgent is called, so the agent run starts with a
            // fully populated context.
            WorkFlowContext.initProject(project);
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            workFlowContext.setChatId(Functions.CHAT_ID);
            workFlowContext.setUserDepart(Functions.DEPART);
            workFlowContext.setAskPlan(Consumers.ASK_PLAN);
            workFlowContext.setCreateSession(Consumers.CREATE_SESSION);
            workFlowContext.setSendMessage(Consumers.SEND_MESSAGE);
            workFlowContext.setAddQuestion(Consumers.ADD_QUESTION);
            workFlowContext.setShowDiff(Consumers.SHOW_DIFF);
            workFlowContext.setProcedureMessage(Consumers.PROCEDURE_MESSAGE);
            workFlowContext.setIsInit(Functions.IS_INIT);
            workFlowContext.setCreateListener(Consumers.CREATE_LISTENER);
            workFlowContext.setDiffAccept(Consumers.DIFF_ACCEPT);
            workFlowContext.setFinalAccept(Consumers.FINAL_ACCEPT);
            workFlowContext.setDotRequest(Consumers.DOT_REQUEST);
            Workflow.startAgent(jsonObjectMessage, project);
        }
    }

    public static void fixAndCompileByUser(JSONObject jsonObjectMessage, Project project) {
        LogUtil.info("fix and compile");
        // invokeLater queues the fix on the application's event thread and returns at once, so the
        // caller never waits for the compile.
        ApplicationManager.getApplication().invokeLater(() -> {
            Workflow.fixAndCompileByUser(jsonObjectMessage, project);
        });
    }


    /**
     * Same deferral as fixAndCompileByUser, but it starts from an already parsed DTMessage; the
     * log text is identical to that method's.
     */
    public static void localFixAfterRefuse(DTMessage dtMessage, Project project) {
        LogUtil.info("fix and compile");
        ApplicationManager.getApplication().invokeLater(() -> {
            Workflow.localFixAfterRefuse(dtMessage, project);

        });
    }

    /**
     * Expects a "value" object with a "config" string. The config is saved first and the rules are
     * then sent back, so the webview shows what was just written.
     */
    public static void updateDTAgentRulesConfig(JSONObject jsonObjectMessage, Project project) {
        JSONObject messageValue = jsonObjectMessage.getJSONObject("value");
        String config = messageValue.getString("config");
        Workflow.updateDTAgentRulesConfig(config, project);
        Workflow.sendDTAgentRulesToWebView(project, Consumers.SEND_MESSAGE);
    }

    public static void getDTAgentRulesConfig(Project project) {
        Workflow.sendDTAgentRulesToWebView(project, Consumers.SEND_MESSAGE);
    }


    /**
     * Returns true only when files are selected, the cache check passes for the last selected
     * model id, the event's file extension is Java, and checkDTGPT passes. A further condition
     * rejects a directory when "ut.enable.directory.generate" is "enabled". For example, a
     * directory with that setting at "enabled" gives false, while the same directory with any
     * other value passes this last term.
     */
    public static boolean checkDTAgentConfigCache(@NotNull AnActionEvent e) {
        String lastSelectModelId = PropertiesComponent.getInstance().getValue("lastSelectModelId");
        VirtualFile[] files = e.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
        if (files == null || files.length == 0) {
            return false;
        }
        return Workflow.checkDTAgentConfigCache(lastSelectModelId)
                && Language.JAVA.getValue().equals(ChatAvaliableUtil.getExtByActionEvent(e))
                && DTAgentUtil.checkDTGPT()
                && !(files[0].isDirectory() && "enabled".equals(ConfigUtil.getValue("ut.enable.directory.generate")));
    }

    /**
     * This overload reads the project and the containing file inside ReadAction. The emptiness and
     * directory checks apply to the editor's selected files rather than to the element itself, and
     * a directory is rejected regardless of configuration.
     */
    public static boolean checkDTAgentConfigCache(@NotNull PsiElement psiElement) {
        String lastSelectModelId = 
                PropertiesComponent.getInstance().getValue("lastSelectModelId");
        Project project = ReadAction.compute(psiElement::getProject);
        VirtualFile[] files = FileEditorManager.getInstance(project).getSelectedFiles();
        if (files.length == 0) {
            return false;
        }
        final PsiFile file = ReadAction.compute(psiElement::getContainingFile);
        // The runtime class name must match exactly, so a subclass of the Java file implementation
        // does not pass.
        final String fileName = file.getClass().getName();
        return fileName.equals("com.intellij.psi.impl.source.PsiJavaFileImpl")
                && DTAgentUtil.checkDTGPT() && !files[0].isDirectory()
                && Workflow.checkDTAgentConfigCache(lastSelectModelId);
    }

    /**
     * Both extract methods forward only the nested "dtMessage" object; note that they pass it to
     * Workflow in opposite argument orders.
     */
    public static void extractFailedUtFile(Project project, JSONObject message) {
        JSONObject dtMessage = message.getJSONObject("dtMessage");
        Workflow.extractFailedUtFile(dtMessage, project);
    }

    public static void extractUncoveredCodeLines(Project project, JSONObject message) {
        JSONObject dtMessage = message.getJSONObject("dtMessage");
        Workflow.extractUncoveredCodeLines(project, dtMessage);
    }
}
