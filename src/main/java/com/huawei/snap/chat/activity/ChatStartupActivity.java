/*
 * Runs once for each opened project at startup and sets up the plugin's per-project and
 * application-wide services in a fixed order inside runActivity. Quick steps run inline. Skill,
 * task, token-usage, MCP-scheduler and sandbox setup are handed to the application executor so
 * that startup does not wait on them. Internal builds also start single-thread schedulers that
 * poll the policy centre at minute intervals read from CommonBundle, with a bounded retry chain
 * when a poll fails. A per-project Timer watches the Git branch, and the static gitBranchInfo
 * remembers the last branch for each base path. A branch change, and every push task that
 * CodeBaseIndexManager publishes, is sent to the chat UI as a status message.
 */
package com.huawei.snap.chat.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.listener.EnvConfigUtil;
import com.huawei.codeelf.common.listener.MyPluginStateListener;
import com.huawei.codeelf.common.model.ActionIdEnum;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.state.UpdateCodeAgentTaskState;
import com.huawei.codeelf.common.util.CodeGenerationConstants;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.codemate.codecore.preprocessing.xl.RecentChangeExtractor;
import com.huawei.codemate.localcore.extension.ExtensionPointService;
import com.huawei.codemate.localcore.extension.PromptMasterLocalService;
import com.huawei.localcore.common.xl.XlCacheSwitch;
import com.huawei.snap.chat.action.GenerateHarmonyUTAction;
import com.huawei.snap.chat.action.HarmonyAddCommentAction;
import com.huawei.snap.chat.action.HarmonyExplainCodeAction;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.listener.ProjectTrustStateListener;
import com.huawei.snap.chat.mcp.HcMcpServerUtil;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.service.SideBarSettingPayloadService;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.task.TaskProjectService;
import com.huawei.snap.chat.task.TaskService;
import com.huawei.snap.chat.ui.PopupUiManager;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.MigrationUtil;
import com.huawei.snap.chat.util.PlatformUtils;
import com.huawei.snap.chat.util.TokenUsageUtil;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.codebasecore.model.CodeBasePushTask;
import com.huawei.snap.codebasecore.model.CodeBaseSettingPageInfo;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.ide.plugins.PluginStateManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StartupActivity
 */
public class ChatStartupActivity implements StartupActivity.DumbAware {
    private static final Logger log = LoggerFactory.getLogger(ChatStartupActivity.class);

    /**
     * Shared by every project in this JVM and keyed by project base path, holding the branch name
     * last seen there. It is created lazily by checkGitBranchChange, which runs on the per-project
     * Timer threads.
     */
    private static JSONObject gitBranchInfo;

    static {
        // 检查环境变量配置
        EnvConfigUtil.checkOSEnv();

        // 注册插件状态监听器
        PluginStateManager.addStateListener(new MyPluginStateListener());
    }

    /**
     * As a DumbAware activity this may be called while indexes are still being built. The steps
     * run in the order written, and a runtime exception from any inline step skips every step
     * after it.
     */
    @Override
    public void runActivity(@NotNull Project project) {
        // 迁移数据
        if (VersionUtil.isInternal()) {
            // Migration runs before any other step of this method, and only on internal builds.
            MigrationUtil.migrationUserData();
            MigrationUtil.migrationProjectData(project);
        }

        // 上报插件启动信息
        OtlpService.instance(project).handle("plugin.activate", new OtlpContext(), project);

        // 初始化插件的默认语言国际化
        ChatMessageService.getInstance().setDefaultLocale(project);

        // 提示 2025.2.3 用户尝试关闭jcef out-of-process fix 开关
        String fullVersion = PluginInfoUtils.getFullVersion();
        // This is a prefix match on the full version string. Any matching version gets the notice
        // as an error notification each time a project opens.
        if (fullVersion.startsWith("2025.2.3")) {
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(), I18nBundle.message("jcef.out.of.process.render.info", new Object[]{PluginInfoUtils.getPluginName()}), null);
        }

        setDebounce();

        // 关闭编辑器弹框
        UiUtils.invokeOnEdt(() -> PopupUiManager.getInstance().closeEditorPopupUi());

        // 内部版本初始化一些内容
        if (VersionUtil.isInternal()) {
            PromptMasterLocalService.setEnable(true);
        }

        ExtensionPointService.initExtensionService();

        // Each startup switches the recent-change extractor off. enableRecentChangeExtractor is
        // the counterpart that turns it on and also starts its background task.
        disableRecentChangeExtractor(project);

        DTAgentUtil.dtStartupActivity();

        // 设置环境变量
        com.huawei.localcore.common.util.PluginInfoUtils.setIntegrationEnv(VersionUtil.getReleaseType());
        // The fully qualified name separates the localcore PluginInfoUtils, which is being set
        // here, from the imported one that supplies the value.
        com.huawei.localcore.common.util.PluginInfoUtils.setSupportArkTs(PluginInfoUtils.supportArkTS());

        // 设置读取本地缓存状态
        String xlCacheSwitch = PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.XlContextEnableSwitch");
        // The equals check is called on the literal, so it is null-safe. A setting that was never
        // saved comes back as null and leaves the cache service off.
        XlCacheSwitch.setServiceStatus("true".equals(xlCacheSwitch));

        // 自动化测试打点
        BatchUTDottingUtil.checkAndDotForBatchUT(project);
        // 注册Action
        registerActions();

        // 刷新语言后缀名白名单
        SettingsUtil.readLanguageExtensionConfig();

        // 刷新状态栏登录状态
        LoginStatusChangedHandler.getWidget(project).ifPresent(StatusWidget::setStatus);

        // 内部版本初始化策略中心数据
        if (VersionUtil.isInternal()) {
            // Each of these two calls creates its own scheduler, which fires at once and then
            // repeats. A bundle interval that is not an integer makes Integer.parseInt throw out
            // of runActivity, which skips the remaining startup steps.
            refreshBetaConfigs();
            refreshReleaseNoteDetail();
        }

        // 检查当前分支
        checkGitBranch(project);

        // 监听codebase执行情况
        codebaseProgressListening(project);

        // 初始化侧边栏设置
        SideBarSettingPayloadService.getInstance().init();

        // The listener is registered before the trust check, and the MCP server load below runs
        // only for a project that is already trusted at startup.
        ProjectTrustStateListener.register();

        if (TrustedProjects.isTrusted(project)) {
            McpProjectService.getInstance(project).loadServersAsync();
        }

        executeCodeBasePushIndex(project);

        // 异步加载Skill服务
        loadSkillServiceAsync(project);

        // 异步加载Task服务
        loadTaskServiceAsync(project);

        // 更新沙箱命令
        updateSandboxCommand(project);

        // Only HC builds load the MCP scheduler and token usage. Both are queued on the
        // application executor, so runActivity returns before either finishes.
        if (VersionUtil.isHc()) {
            // 异步加载MCP服务器
            loadMCPServersAsync(project);
            loadTokenUsageAsync(project);
        }
    }

    private void loadTokenUsageAsync(@NotNull Project project) {
        log.info("[loadTokenUsageAsync] servers load start");
        // The task is only queued here. Exceptions thrown inside it are caught and logged, so they
        // never reach runActivity.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                TokenUsageUtil.getTokenUsage(project);
            } catch (Exception e) {
                log.error("[loadTokenUsageAsync] failed to load servers: ", e);
            }
        });
        // This line is written as soon as the task is queued. A failure in getTokenUsage shows up
        // only through the error log inside the task.
        log.info("[loadTokenUsageAsync] servers load success");
    }

    /**
     * 异步加载MCP服务器
     * HC版本下，在后台线程加载MCP服务器，避免阻塞插件启动
     * @param project IntelliJ Project实例
     */
    private void loadMCPServersAsync(@NotNull Project project) {
        log.info("[loadMCPServersAsync] servers load start");
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                //加载调度服务
                HcMcpServerUtil.getXCenterScheduler(project);
            } catch (Exception e) {
                log.error("[loadMCPServersAsync] failed to load servers: ", e);
            }
        });
        // Like the start line, this is logged right after submission, not after
        // getXCenterScheduler has run.
        log.info("[loadMCPServersAsync] servers load success");
    }

    /**
     * 异步初始化[专家能力-task能力]
     * 在后台线程池中异步初始化TaskProjectService和TaskService，避免阻塞主启动流程，异常会被捕获并记录日志
     *
     * @param project IntelliJ Project实例，用于获取项目路径和初始化上下文
     */
    private void loadTaskServiceAsync(@NotNull Project project) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The three steps run in sequence: project service init, then initTask, then the
            // .gitignore check. An exception in one skips the rest, and only its message is
            // logged, without a stack trace.
            try {
                //初始化项目级Task服务
                TaskProjectService.getInstance(project).init();
                //初始化[专家能力-task能力]插件
                TaskService.getInstance(project).initTask();
                //检查并生成.gitignore文件
                checkGitIgnore(project);
            } catch (Exception e) {
                log.error("[loadTaskServiceAsync] failed to load task tool: {}", e.getMessage());
            }
        });
    }

    /**
     * 异步加载Skill服务
     * 使用ApplicationManager的线程池在后台加载Skill服务，避免阻塞插件启动过程，异常会被捕获并记录日志
     *
     * @param project IntelliJ Project实例
     */
    private void loadSkillServiceAsync(@NotNull Project project) {
        log.info("[loadSkillServiceAsync] skill load start");
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // 启动Skill服务
                SkillApplicationService.getInstance().start();
            } catch (Exception e) {
                log.error("[loadSkillServiceAsync] failed to load skill: ", e);
            }
        });
        log.info("[loadSkillServiceAsync] skill load success");
    }

    private void checkGitIgnore(Project project) {
        VirtualFile baseDir = project.getBaseDir();
        if (baseDir == null) {
            log.error("checkGitIgnore baseDir is null");
            return;
        }

        // The persistent map is keyed by the base directory path. Any recorded value, true or
        // false, skips the whole check. Only a successful write below records true, so a project
        // is handled at most once even if its .gitignore is deleted later.
        Boolean hasWriteGitignore = CodeElfPersistentState.getInstance().codemateDirGitignoreWriteStatusMap.get(baseDir.getPath());
        if (hasWriteGitignore != null) {
            return;
        }

        Path path = Paths.get(project.getBasePath())
                .resolve(VersionUtil.getProjectLevelRootName());

        // The method never creates the plugin's project-level directory; it writes a .gitignore
        // only into one that already exists.
        if (Files.notExists(path)) {
            log.info("checkGitIgnore {} is not exist.", path);
            return;
        }

        Path gitignorePath = path.resolve(".gitignore");
        // An existing .gitignore is left untouched, and nothing is recorded in the map, so this
        // check runs again on the next startup.
        if (Files.exists(gitignorePath)) {
            log.info("{}/.gitignore already exist.", gitignorePath);
            return;
        }

        // Creating and writing a VirtualFile changes the VFS, so it has to happen inside a write
        // action; the command wrapper also registers it with undo.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                VirtualFile pluginFileDir = FileUtils.getFileByPath(path.toString(), project);
                VirtualFile gitIgnoreFileByCreate = pluginFileDir.createChildData(this, ".gitignore");
                gitIgnoreFileByCreate.setCharset(StandardCharsets.UTF_8);
                // A single "*" pattern makes Git ignore every file in the plugin directory, the
                // .gitignore included.
                gitIgnoreFileByCreate.setBinaryContent("*".getBytes(StandardCharsets.UTF_8));
                CodeElfPersistentState.getInstance().codemateDirGitignoreWriteStatusMap.put(project.getBaseDir().getPath(), true);
            } catch (IOException e) {
                log.error("Failed to create and write content to .gitignore: {}", e.getMessage());
            }
        });
    }

    /**
     * 启用最近文件监听功能
     * @param project 当前项目
     */
    private void enableRecentChangeExtractor(@NotNull Project project) {
        // The enable flag is set before the background task starts, so the task sees the extractor
        // as enabled from its first run.
        RecentChangeExtractor.setEnable(true);
        RecentChangeExtractor.getInstance(project).startBackGroundTask();
    }

    private void disableRecentChangeExtractor(@NotNull Project project) {
        RecentChangeExtractor.setEnable(false);
    }

    /**
     * 注册所有的action
     */
    private void registerActions() {
        registerHarmonyAction();
    }

    /**
     * 注册harmonyOs菜单的action
     */
    private void registerHarmonyAction() {
        // All actions below are added to the group that is registered under HARMONY_GROUP_ID.
        DefaultActionGroup group = (DefaultActionGroup) ActionManager.getInstance().getAction(ActionIdEnum.HARMONY_GROUP_ID.getType());
        // 解析代码
        if (VersionUtil.isHcs() && ActionManager.getInstance().getAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType()) == null) {
            HarmonyExplainCodeAction harmonyExplainCodeAction = new HarmonyExplainCodeAction();
            ActionManager.getInstance().registerAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType(), harmonyExplainCodeAction);
            group.add(harmonyExplainCodeAction);
        }
        // 生成注释
        if (VersionUtil.isHcs() && ActionManager.getInstance().getAction(ActionIdEnum.HARMONY_COMMENT_ID.getType()) == null) {
            HarmonyAddCommentAction harmonyAddCommentAction = new HarmonyAddCommentAction();
            ActionManager.getInstance().registerAction(ActionIdEnum.HARMONY_COMMENT_ID.getType(), harmonyAddCommentAction);
            group.add(harmonyAddCommentAction);
        }
        // 内部版本且支持ArkTS时，通过反射注册XTS与UX代码生成action
        try {
            // These two actions are created by reflection from class names. Any reflection failure
            // is caught below and logged, and it also skips the registrations that follow it in
            // the try block, including the HCS block after it.
            if (VersionUtil.isInternal() && PluginInfoUtils.supportArkTS()) {
                // 生成XTS用例
                if (ActionManager.getInstance().getAction(ActionIdEnum.GENERATE_XTS_ACTION_ID.getType()) == null) {
                    AnAction xtsGenerateAction = (AnAction) (Class.forName("com.huawei.snap.chat.action.GenerateXTSAction").getDeclaredConstructor().newInstance());
                    ActionManager.getInstance().registerAction(ActionIdEnum.GENERATE_XTS_ACTION_ID.getType(), xtsGenerateAction);
                    group.add(xtsGenerateAction);
                }
                // ux代码生成
                if (ActionManager.getInstance().getAction(ActionIdEnum.GENERATE_UX_ACTION_ID.getType()) == null) {
                    AnAction uxAction = (AnAction) (Class.forName(ActionIdEnum.GENERATE_UX_ACTION_ID.getType()).getDeclaredConstructor().newInstance());
                    ActionManager.getInstance().registerAction(ActionIdEnum.GENERATE_UX_ACTION_ID.getType(), uxAction);
                    group.add(uxAction);
                }
            }
            // On HCS builds the explain and comment IDs are usually taken already by the checks
            // above, so this call then adds only the unit-test action. On a trace with both flags
            // true, only GENERATE_HARMONY_UT_ACTION is new.
            if (VersionUtil.isHcs() && PluginInfoUtils.supportDevEco()) {
                registerHcsDevEcoAction(group);
            }
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException |
                 ClassNotFoundException e) {
            log.error("Failed to register Action: ", e);
        }
    }

    /**
     * This is a static helper that uses the same check-then-register pattern for three actions.
     * Each action is both registered with ActionManager and appended to the given group.
     */
    private static void registerHcsDevEcoAction(DefaultActionGroup group) {
        // 解析代码
        if (ActionManager.getInstance().getAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType()) == null) {
            HarmonyExplainCodeAction harmonyExplainCodeAction = new HarmonyExplainCodeAction();
            ActionManager.getInstance().registerAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType(), harmonyExplainCodeAction);
            group.add(harmonyExplainCodeAction);
        }
        // 生成注释
        if (ActionManager.getInstance().getAction(ActionIdEnum.HARMONY_COMMENT_ID.getType()) == null) {
            HarmonyAddCommentAction harmonyAddCommentAction = new HarmonyAddCommentAction();
            ActionManager.getInstance().registerAction(ActionIdEnum.HARMONY_COMMENT_ID.getType(), harmonyAddCommentAction);
            group.add(harmonyAddCommentAction);
        }
        // 单元测试生成
        if (ActionManager.getInstance().getAction(ActionIdEnum.GENERATE_HARMONY_UT_ACTION.getType()) == null) {
            GenerateHarmonyUTAction generateHarmonyUTAction = new GenerateHarmonyUTAction();
            ActionManager.getInstance().registerAction(ActionIdEnum.GENERATE_HARMONY_UT_ACTION.getType(), generateHarmonyUTAction);
            group.add(generateHarmonyUTAction);
        }
    }


    /*
     * 内部版本 策略中心相应逻辑
     */

    /**
     * 定时刷新策略中心的数据
     */
    private static void refreshBetaConfigs() {
        // The initial delay is 0, so the first request fires immediately. requestPolicyBundle
        // catches its own exceptions, so a failed request does not cancel later periodic runs,
        // which scheduleAtFixedRate would do if a run threw.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        // 按配置的分钟间隔请求数据
        scheduler.scheduleAtFixedRate(() -> requestPolicyBundle(),
                0,
                Integer.parseInt(CommonBundle.message("beta.configs.saved.time")), TimeUnit.MINUTES);
    }

    private static void refreshReleaseNoteDetail() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The release-note call is not wrapped here. An exception escaping it ends further runs of
        // this schedule, as scheduleAtFixedRate does for any task that throws.
        scheduler.scheduleAtFixedRate(() -> PolicyCenterService.getReleaseNoteDetail(false),
                0,
                Integer.parseInt(CommonBundle.message("release.notes.saved.time")), TimeUnit.MINUTES);
    }

    /**
     * 策略中心请求数据
     */
    private static void requestPolicyBundle() {
        try {
            // Each failed periodic request starts its own independent retry chain of up to three
            // attempts, alongside the regular schedule.
            PolicyCenterService.getPolicyBundle();
        } catch (Exception e) {
            log.error("Initial request failed, scheduling retry", e);
            retryRequestBundle(3);
        }
    }

    /**
     * 请求失败后，按配置的分钟间隔重新访问，直到最大访问次数
     * @param maxRequestNum 请求最大次数
     */
    private static void retryRequestBundle(int maxRequestNum) {
        // The counter is an AtomicInteger because the anonymous Runnable captures it and needs a
        // mutable holder that is effectively final. Each retry chain owns its own scheduler and
        // shuts it down when done.
        AtomicInteger retryCount = new AtomicInteger(0);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                // This guard covers a run that starts with the count already at the maximum. The
                // catch branch below normally shuts the scheduler down first.
                if (retryCount.get() >= maxRequestNum) {
                    log.error("Max retry attempts ({}) reached. Giving up.", maxRequestNum);
                    scheduler.shutdown();
                    return;
                }

                try {
                    log.info("Retry attempt {}", retryCount.get() + 1);
                    PolicyCenterService.getPolicyBundle();
                    log.info("Retry succeeded on attempt {}", retryCount.get() + 1);
                    scheduler.shutdown();
                } catch (Exception e) {
                    // Trace with maxRequestNum 3: failures raise the count to 1, 2 and then 3, and
                    // at 3 the scheduler is shut down. A success on any attempt shuts it down at
                    // once.
                    retryCount.incrementAndGet();
                    log.error("Retry attempt {} failed", retryCount.get(), e);

                    if (retryCount.get() >= maxRequestNum) {
                        log.error("All retry attempts exhausted. Final failure.");
                        scheduler.shutdown();
                    }
                }
            }
        };

        int retryRequestTime = Integer.parseInt(CommonBundle.message("beta.configs.retry.request.time"));
        // The initial delay and the period are both the bundle value, so even the first retry
        // waits a full interval.
        scheduler.scheduleAtFixedRate(retryTask, retryRequestTime, retryRequestTime, TimeUnit.MINUTES);

    }


    private void setDebounce() {
        Debounce.initDebounce(CodeGenerationConstants.DEBOUNCE_MAX, 75);
    }

    /**
     * Public and static so that callers can restart branch watching for a project. Any earlier
     * timer is disposed before a new one replaces it, so each project has at most one running
     * timer.
     */
    public static void checkGitBranch(Project project) {
        CodeBaseIndexManager.getInstance(project).disposeForCheckGitBranch();
        CodeBaseIndexManager.getInstance(project).checkGitBranchTimer = new Timer();
        // Timer.schedule with a period uses fixed delay. The first check runs after 10 seconds,
        // then each later one 5 seconds after the previous one began, all on the Timer's single
        // background thread.
        CodeBaseIndexManager.getInstance(project).checkGitBranchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkGitBranchChange(project);
            }
        }, 10000L, 5000L);
    }

    private static void checkGitBranchChange(Project project) {

        //获取当前分支信息
        List<GitInfo> gitInfoList = GitUtils.getGitInfoList(project);

        // Only the first repository in the list is watched. A null or empty list, or a null first
        // entry, skips this tick.
        if (ObjectUtils.isEmpty(gitInfoList) || ObjectUtils.isEmpty(gitInfoList.get(0))) {
            return;
        }

        GitInfo gitInfo = gitInfoList.get(0);
        String branch = gitInfo.getCurrentBranchName();

        //初始化分支缓存
        if (ObjectUtils.isEmpty(gitBranchInfo)) {
            gitBranchInfo = new JSONObject();
        }

        //开始初始化 本次会话中存入分支信息
        if (ObjectUtils.isEmpty(gitBranchInfo.getString(project.getBasePath()))) {
            gitBranchInfo.put(project.getBasePath(), branch);
        }

        //分支是否有变化
        if (branch.equals(gitBranchInfo.getString(project.getBasePath()))) {
            return;
        } else {
            log.info("start check out git branch for codebase");
            // The status is refreshed before it is sent, so the chat message carries the state
            // after the branch switch.
            CodeBaseIndexManager.getInstance(project).refreshStatus();
            sendCodebaseStatus(project, CodeBaseIndexManager.getInstance(project).codebasePushTask);
            // Internal builds re-run the push index for the new branch; other builds only create a
            // status task.
            if (VersionUtil.isInternal()) {
                executeCodeBasePushIndex(project);
            } else {
                CodeBaseIndexManager.getInstance(project).createCodebaseStatusTask();
            }
            // The new branch is recorded only after the refresh calls have returned.
            gitBranchInfo.put(project.getBasePath(), branch);
            log.info("end check out git branch for codebase");
        }
    }

    private static void executeCodeBasePushIndex(@NotNull Project project) {
        ChatMessageService.getInstance().executeCodeBasePushIndex(project, true);
    }

    private static void codebaseProgressListening(Project project) {
        // One subscription is made per startup, and every push task the subject publishes is
        // forwarded to the chat as a status message.
        CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.subscribe(pushTask -> {
            sendCodebaseStatus(project, pushTask);
        });
    }

    private static void sendCodebaseStatus(Project project, CodeBasePushTask codeBasePushTask) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_REMOTE_VECTOR_STORE_STATUS.getType());
        // Internal builds ignore the pushed task and send the remote vector store status, fetched
        // with both extra arguments null. Other builds serialise the pushed task itself.
        if(VersionUtil.isInternal()) {
            CodeBaseSettingPageInfo settingPageInfo = CodeBaseService.getInstance().checkRemoteVectorStoreStatus(project, null, null);
            chatMessage.setValue(JSONObject.toJSONString(settingPageInfo));
        } else {
            chatMessage.setValue(JSONObject.toJSONString(codeBasePushTask));
        }
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 为CodeAgent开启沙箱命令自动审批，并记录已更新状态
     */
    private void updateSandboxCommand(@NotNull Project project) {
        // This is a one-time step tracked in UpdateCodeAgentTaskState, and it runs on the
        // application executor. A null state makes requireNonNull throw, which the catch below
        // logs.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                Map<String, Boolean> updateCodeAgentTaskState = Objects.requireNonNull(UpdateCodeAgentTaskState.getInstance().getState()).state;
                // A null or empty stored map is replaced by a new HashMap. That map is linked to
                // the persisted state only by the assignment at the end.
                if (ObjectUtils.isEmpty(updateCodeAgentTaskState)) {
                    updateCodeAgentTaskState = new HashMap<>();
                }

                // The isNotEmpty check guards the unboxing. Trace: with an empty map the update
                // proceeds, with a stored false it proceeds, and with a stored true it returns.
                if (ObjectUtils.isNotEmpty(updateCodeAgentTaskState.get("updateSandboxCommand")) && updateCodeAgentTaskState.get("updateSandboxCommand")) {
                    return;
                }

                // Intel Macs return before the flag is set, so this check runs again on every
                // startup there.
                boolean isMacX86 = PlatformUtils.isMac() && !PlatformUtils.isArm64();
                if (isMacX86) {
                    return;
                }

                JSONObject updateSandboxCommand = new JSONObject();
                updateSandboxCommand.put("type", "sandboxCommand");
                updateSandboxCommand.put("value", true);
                updateSandboxCommand.put("agentId", "CodeAgent");
                // The auto-approval payload asks AgentService to turn on sandbox commands for
                // CodeAgent.
                AgentService.getInstance(project).updateAutoApproval(JSONObject.toJSONString(updateSandboxCommand));
                updateCodeAgentTaskState.put("updateSandboxCommand", true);
                // Writing the map back persists the flag, even when the map was newly created
                // above.
                UpdateCodeAgentTaskState.getInstance().getState().state = updateCodeAgentTaskState;
            } catch (Exception e) {
                log.error("An exception occurred when update sandbox command.", e);
            }
        });
    }

}
