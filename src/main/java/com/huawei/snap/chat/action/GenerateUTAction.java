/*
 * Backs the context-menu entry that starts unit-test generation for a selected file, directory or
 * text selection, or for a request coming from the chat webview. A language key taken from the
 * event picks a UTActionHandler from handlerMap, and falls back to the "default" entry. The
 * handler does the actual work through processForWebview, processForDir, processForClick or
 * processForSelected. update decides visibility and enablement from the selection, UT or DT
 * availability and configuration, while actionPerformed checks its own guards before dispatching.
 * Both read per-project state in ChatMessageManager: whether a task is running, and whether the
 * call came from the webview, a flag that processForWebview clears after use.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.action.ut.CppUTActionHandler;
import com.huawei.snap.chat.action.ut.GoUTActionHandler;
import com.huawei.snap.chat.action.ut.JavaUTActionHandler;
import com.huawei.snap.chat.action.ut.PythonUTActionHandler;
import com.huawei.snap.chat.action.ut.UTActionHandler;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.aspect.RequireLogin;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.ConfigUtil;
import com.huawei.utcore.java.agent.util.EnvUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 单测生成
 *
 */
@Slf4j
public class GenerateUTAction extends ChatBaseAction {
    /**
     * 语言处理器
     */
    private Map<String, UTActionHandler> handlerMap = new HashMap<>() {
        {
            // The "default" entry is the fallback actionPerformed uses for any language without
            // its own key; if it were removed, getOrDefault would return null and the calls on
            // handler would throw.
            put("default", new UTActionHandler());
            put("java", new JavaUTActionHandler());
            put("python", new PythonUTActionHandler());
            put("go", new GoUTActionHandler());
            // A single CppUTActionHandler instance serves both "cpp" and "c", so both languages
            // share one handler object, including the menu task set on it in actionPerformed.
            final var cppUTActionHandler = new CppUTActionHandler();
            put("cpp", cppUTActionHandler);
            put("c", cppUTActionHandler);
        }
    };

    /**
     * Handler resolved by the latest actionPerformed; processForWebview calls it, so it must be
     * assigned there first.
     */
    private UTActionHandler handler;

    /**
     * Task kind handed to the handler; beforeUpdateMenuTaskEnum sets it to UT at the start of each
     * actionPerformed, and a subclass can override that method to pass another task.
     */
    public MenuTaskEnum menuTaskEnum;

    public void beforeUpdateMenuTaskEnum() {
        menuTaskEnum = MenuTaskEnum.UT;
    }

    public GenerateUTAction() {
        super(I18nBundle.message("generate.ut.action.text"));
        // The arkts, typescript and javascript keys are registered only when ArkTS is supported;
        // otherwise those languages get the default handler.
        if (PluginInfoUtils.supportArkTS()) {
            addArkTSUTActionHandler();
        }
    }

    /**
     * 增加对应的扩展类handler
     */
    private void addArkTSUTActionHandler() {
        try {
            // The handler class is loaded by name through reflection, so this class does not need
            // it at compile time; any reflection failure is logged as a warning and leaves only
            // the built-in handlers in the map.
            UTActionHandler arkTSUTActionHandler = (UTActionHandler) Class.forName("com.huawei.snap.chat.action.ut" +
                            ".ArkTSUTActionHandler")
                    .getDeclaredConstructor().newInstance();
            handlerMap.put("arkts", arkTSUTActionHandler);
            handlerMap.put("typescript", arkTSUTActionHandler);
            handlerMap.put("javascript", arkTSUTActionHandler);
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException
                 | ClassNotFoundException e) {
            log.warn("Failed to get ArkTSUTActionHandler, e={}", e.getMessage());
        }
    }

    /**
     * 右键菜单更新
     *
     * @param e 输入事件行为
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        // Each early return below hides the entry: no project, more than one selected file,
        // neither UT bot nor DT agent available, a directory while directory generation is not
        // "enabled", or a single file chosen in the project view popup.
        Project project = e.getProject();
        if (project == null) {
            e.getPresentation().setVisible(false);
            return;
        }
        VirtualFile[] files = e.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
        if (files != null && files.length > 1) {
            e.getPresentation().setVisible(false);
            return;
        }
        // Hidden only when both checks fail: UT generation is off for the file's extension and no
        // DT agent configuration is cached.
        if (!ChatAvaliableUtil.isUTBotEnable(ChatAvaliableUtil.getExtByActionEvent(e))
                && !DTAgentUtil.checkDTAgentConfigCache(e)) {
            e.getPresentation().setVisible(false);
            return;
        }
        // 是否只选中了一个文件或文件夹
        boolean onlyChooseOne = files != null && files.length == 1;
        // 在配置未打开目录生成的情况下，禁止选中文件夹的情况
        if (onlyChooseOne && files[0].isDirectory()
                && !"enabled".equals(ConfigUtil.getValue("ut.enable.directory.generate"))) {
            // Example: one directory is selected and "ut.enable.directory.generate" is missing or
            // holds anything other than "enabled", so the entry is hidden.
            e.getPresentation().setVisible(false);
            return;
        }
        // 仅在项目树选中一个文件下禁用
        if (onlyChooseOne && !files[0].isDirectory() && "ProjectViewPopup".equals(e.getPlace())) {
            e.getPresentation().setVisible(false);
            return;
        }

        // 当前任务正在进行时，禁用菜单
        if (ChatMessageManager.getInstance(project).isInit() && !ChatMessageManager.getInstance(project).isDone()) {
            // A task that is initialised but not done only greys the entry out, so it stays
            // visible but cannot start a second task.
            e.getPresentation().setEnabled(false);
        }
        if (DTAgentUtil.checkDTAgentConfigCache(e)) {
            // When a DT agent configuration is cached, the same entry is relabelled as DT
            // generation.
            e.getPresentation().setText(I18nBundle.message("generate.dt.action.text"));
        }

        // 非webview进入时，重置预览文本和webview数据
        if (!ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            // Clearing here means a later actionPerformed that did not come from the webview
            // starts without preview text or webview JSON left from an earlier request.
            ChatMessageManager.getInstance(project).resetPreviewTextDetail();
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
        }
    }

    /**
     * Returns true, and so stops actionPerformed, only when the open agent is enabled and no
     * current agent id is set; in that case the user is notified first. In every other case
     * generation continues.
     */
    private boolean agentMode(Project project) {
        if (!CodeAgentKernelService.getInstance(project).isEnableOpenAgent()) {
            return false;
        }
        // 获取当前agentId，为空时提示
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        if (StringUtils.isEmpty(currentAgentId)) {
            NotificationUtil.info(
                    project, PluginInfoUtils.getPluginName(), I18nBundle.message("notification.agent.content"),
                    null);
            return true;
        }
        return false;
    }

    /**
     * 右键菜单运行
     *
     * @param e 输入事件行为
     */
    @RequireLogin
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Resets menuTaskEnum before the handler is picked, so setMenuTaskEnum below receives the
        // current value.
        beforeUpdateMenuTaskEnum();
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        if (agentMode(project)) {
            return;
        }
        // An unknown or null language falls back to the "default" handler.
        handler = handlerMap.getOrDefault(ChatAvaliableUtil.getLanguageByActionEvent(e), handlerMap.get("default"));
        handler.setMenuTaskEnum(menuTaskEnum);

        // 获取JDK版本，判断是否有效
        String jdkVersion = EnvUtil.getJdkVersion(project);
        // EnvUtil reports a missing JDK with this exact text rather than with null, so validity is
        // checked by comparing strings.
        boolean isJdkVersionValid = !"JDK version not found".equals(jdkVersion);

        // 是否从webview进入
        boolean isFromWebView = ChatMessageManager.getInstance(project).isEnterFromWebView();

        // 判断是否选中对应的源集目录 有的话就走后面的生成
        PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
        boolean isSourceDirectory = DTAgentUtil.isSelectedSourceDirectory(e, project, psiElement);

        // IDEA下非webview进入时，JDK无效或未选中源集目录则提示不支持
        if (PluginInfoUtils.isIDEAVersion() && !isFromWebView && !(isJdkVersionValid && isSourceDirectory)) {
            // In the IDEA build, a request not from the webview needs both a valid JDK and a
            // selected source directory; for example, a valid JDK with a selection outside any
            // source set gets the unsupported-project notice.
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.availability.unsupported.project"), null);
            return;
        }
        // Webview requests skip the handler's own file check; for other requests, a false from
        // handler.update ends the action with an unsupported-file notice.
        if (!isFromWebView && !handler.update(e)) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.availability.unsupported.file"), null);
            return;
        }

        // 当前任务正在进行时，不再触发
        if (ChatMessageManager.getInstance(project).isInit() && !ChatMessageManager.getInstance(project).isDone()) {
            // The running-task check is repeated here because update only disables the entry, and
            // the action can still be invoked.
            return;
        }

        // 针对webview进来的请求，就不需要再走下面的IDEA分支了
        handler = handlerMap.getOrDefault(ChatAvaliableUtil.getLanguageByActionEvent(e), handlerMap.get("default"));
        // The webview flag is read fresh from ChatMessageManager here instead of reusing
        // isFromWebView; webview requests stop after processForWebview and never reach
        // checkAvailability.
        if (ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            processForWebview(e, project);
            return;
        }

        // 检查当前环境是否可生成
        if (!handler.checkAvailability(e, project)) {
            return;
        }
        // Settings are serialised to JSON only for this log line, after the availability check has
        // passed.
        log.info("[UT] Settings State: {}", JSON.toJSONString(UTBotSettingsState.getInstance()));
        // 如果是目录的情况，走目录类型生成逻辑
        VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        // A directory in the data context goes to processForDir before any text selection is
        // looked at.
        if (virtualFile != null && virtualFile.isDirectory()) {
            handler.processForDir(e, project, virtualFile);
            return;
        }
        // 获取选择文本内容，如果为空，走无选择情况，否则是选择情况
        String selectedText = getSelectText(e);
        // With no selected text the handler works from the clicked element; with a selection, the
        // context text detail is stored as preview first so it is in place when processForSelected
        // runs.
        if (StringUtil.isEmpty(selectedText)) {
            handler.processForClick(e, project);
        } else {
            ChatMessageManager.getInstance(project).setPreviewTextDetail(getContextTextDetail(e));
            handler.processForSelected(e, project);
        }
    }

    protected void processForWebview(@NotNull AnActionEvent e, @NotNull Project project) {
        handler.processForWebview(e, project);

        // Clearing the flag after the handler runs makes later update and actionPerformed calls
        // treat events as ordinary menu clicks until the webview sets the flag again.
        ChatMessageManager.getInstance(project).setEnterFromWebView(false);
    }
}
