/*
 * Collects four environment probes (network, shell, user-home writability, kernel package) into a
 * JSON array and wraps it in RETURN_ENVIRONMENT_CHECK messages for the chat webview. Each item
 * carries an id, a localized name, a status of success, warning or danger, a status label, and a
 * list of typed content entries. The automatic path runs off the EDT, requires the webview to be
 * initialized, and sends only when some item is neither success nor warning. Button clicks come
 * back through handleEnvCheckAction, which dispatches by buttonId to a shared handler registry.
 * That registry is seeded at class load with the Git plugin activator, and each reply is a
 * RETURN_ENV_CHECK_ACTION message.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.EnvCheckUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.service.NetworkDiagnosticsService;
import com.huawei.codeelf.common.util.CommonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 环境检测消息构造工具类，负责采集环境数据并构造 RETURN_ENVIRONMENT_CHECK 消息
 *
 */
public class EnvCheckMessageUtil {
    private static final Logger log = LoggerFactory.getLogger(EnvCheckMessageUtil.class);

    /**
     * Status values the webview receives; success and warning both count as passing when deciding
     * whether to auto-send.
     */
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_WARNING = "warning";
    private static final String STATUS_DANGER = "danger";

    /**
     * Values of the "type" field of a content entry, which tell the webview how to render it.
     */
    private static final String CONTENT_TYPE_TEXT = "text";
    private static final String CONTENT_TYPE_LINK = "link";
    private static final String CONTENT_TYPE_BUTTON = "button";
    /**
     * Plugin id that GitPluginActivateHandler looks up, checks and enables.
     */
    private static final String GIT_PLUGIN_ID = "Git4Idea";
    private static final String GIT_ITEM_ID = "git";
    /**
     * Button id bound to GitPluginActivateHandler in the static block; an action carrying this
     * buttonId is routed there.
     */
    private static final String GIT_BUTTON_ID = "activate-git";
    /**
     * Maps buttonId to its handler; a ConcurrentHashMap lets registration and lookup happen from
     * different threads, and registering the same buttonId again replaces the earlier handler.
     */
    private static final Map<String, EnvCheckActionHandler> ACTION_HANDLERS = new ConcurrentHashMap<>();
    private static final AtomicBoolean AUTO_POPUP_TRIGGERED = new AtomicBoolean(false);

    static {
        // Runs at class load, so the Git button handler is in the registry before any action can
        // be dispatched through this class.
        registerActionHandler(GIT_BUTTON_ID, new GitPluginActivateHandler());
    }

    private EnvCheckMessageUtil() {
        // Throwing, rather than just being private, also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 构建 RETURN_ENVIRONMENT_CHECK 消息（全部4个检测项）
     *
     * @return 消息 JSON 字符串
     */
    public static String buildEnvCheckMessage() {
        // Always includes all four items whatever their status. The array is serialized to a
        // string and nested as "value", so the webview receives JSON inside JSON, e.g.
        // {"type":...,"value":"[{\"id\":\"network\",...}]"}.
        JSONArray items = buildEnvCheckItems();

        Map<String, Object> msg = new HashMap<>();
        msg.put("type", ChatMessagePostType.RETURN_ENVIRONMENT_CHECK.getType());
        msg.put("value", JSON.toJSONString(items));
        return JSON.toJSONString(msg);
    }

    /**
     * 条件构建环境检测消息：全部通过（success 或 warning）时返回 null，存在异常项时返回完整消息
     *
     * @return 存在异常项时返回消息 JSON，全部通过时返回 null
     */
    public static String buildEnvCheckMessageIfNeeded() {
        JSONArray items = buildEnvCheckItems();

        log.info("environment check items: {}", JSON.toJSONString(items));

        // The scan stops at the first item whose status is neither success nor warning. With only
        // warnings, such as a slow network, the method returns null and no popup is sent.
        boolean allPassed = true;
        // 检查是否全部通过（所有项目 status == success 或 warning）
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String status = item.getString("status");
            if (!STATUS_SUCCESS.equals(status) && !STATUS_WARNING.equals(status)) {
                allPassed = false;
                break;
            }
        }

        if (allPassed) {
            log.info("environment check all passed, skip auto popup");
            return null;
        }

        // Same envelope as buildEnvCheckMessage, built from the items already collected, so the
        // probes are not run a second time.
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", ChatMessagePostType.RETURN_ENVIRONMENT_CHECK.getType());
        msg.put("value", JSON.toJSONString(items));
        return JSON.toJSONString(msg);
    }

    /**
     * 自动触发环境检测
     * 在 EDT 上调用时调度到后台线程执行，避免阻塞 EDT
     *
     * @param project 项目实例
     */
    public static void triggerAutoEnvCheckIfNeeded(Project project) {
        // On the EDT the probes, including the network check, are submitted to the shared
        // application pool and this method returns at once; on any other thread they run
        // synchronously in the caller.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                doTriggerAutoEnvCheckIfNeeded(project);
            });
        } else {
            doTriggerAutoEnvCheckIfNeeded(project);
        }
    }

    /**
     * 执行自动环境检测的核心逻辑（在后台线程中运行）
     *
     * @param project 项目实例
     */
    private static void doTriggerAutoEnvCheckIfNeeded(Project project) {
        log.info("environment check triggerAutoEnvCheckIfNeeded called, isInit={}", ChatMessageManager.getInstance(project).isInit());

        // Skips when the webview is not yet initialized; in that case no probe runs and nothing is
        // sent.
        if (!ChatMessageManager.getInstance(project).isInit()) {
            log.info("webview not loaded completely, skip");
            return;
        }

        String message = buildEnvCheckMessageIfNeeded();
        log.info("environment check message built: {}", message != null ? "not null, will send" : "null, skip");

        if (message != null) {
            ChatMessageManager.getInstance(project).sendChatMessage(message, false, false);
            log.info("environment check message sent to webview");
        }
    }

    /**
     * 构建环境检测项列表（收集4个检测项）
     * 抽取为私有方法，供全量检测和条件检测复用
     *
     * @return 4个环境检测项的 JSONArray
     */
    private static JSONArray buildEnvCheckItems() {
        // The network probe runs first. A null result is replaced by a disconnected status with
        // latency -1 and the currently detected proxy settings, so buildNetworkItem always
        // receives a value and reports danger.
        EnvCheckUtil.NetworkStatus networkStatus = NetworkDiagnosticsService.getInstance().checkNetworkStatus();
        if (networkStatus == null) {
            log.warn("NetworkDiagnosticsService returned null, fallback to disconnected");
            networkStatus = new EnvCheckUtil.NetworkStatus();
            networkStatus.setConnected(false);
            networkStatus.setLatencyMs(-1L);
            networkStatus.setQuality(EnvCheckUtil.NetworkQuality.DISCONNECTED);
            networkStatus.setProxyConfig(EnvCheckUtil.detectProxyConfig());
        }
        // Item order is fixed as network, shell, user home, kernel, and the webview receives them
        // in that order.
        JSONArray items = new JSONArray();

        // 1. 网络检测
        items.add(buildNetworkItem(networkStatus));

        // 2. Shell 检测
        items.add(buildShellItem(EnvCheckUtil.checkShell()));

        // 3. 用户目录权限检测
        items.add(buildUserHomeItem(EnvCheckUtil.checkUserHomePermission()));

        // 4. 内核包检测
        items.add(buildKernelItem(EnvCheckUtil.checkKernelPackage()));

        return items;
    }

    /**
     * 处理前端ActionButton发来的环境检测动作
     *
     * @param messageValue 前端发送的 JSON 值（包含 itemId、buttonId）
     * @return 返回给前端的消息 JSON 字符串
     */
    public static String handleEnvCheckAction(String messageValue) {
        // These defaults are what the reply carries when parsing fails or no handler matches:
        // empty ids unless already parsed, with success and markAsPassed both false.
        String itemId = "";
        String buttonId = "";
        boolean success = false;
        boolean markAsPassed = false;
        String statusLabel = "";

        try {
            JSONObject actionJson = JSON.parseObject(messageValue);
            itemId = actionJson.getString("itemId");
            buttonId = actionJson.getString("buttonId");

            // The lookup uses buttonId alone; itemId is only passed to the handler and echoed
            // back. An unregistered buttonId gets the "unsupported" label, while a null buttonId
            // throws in the concurrent map lookup and ends in the catch with the "failed" label.
            EnvCheckActionHandler handler = ACTION_HANDLERS.get(buttonId);
            if (handler != null) {
                EnvCheckActionResult result = handler.handle(itemId, buttonId, messageValue);
                success = result.isSuccess();
                markAsPassed = result.isMarkAsPassed();
                statusLabel = result.getStatusLabel();
            } else {
                log.warn("unhandled envCheckAction: itemId={}, buttonId={}", itemId, buttonId);
                statusLabel = I18nBundle.message("env.check.action.unsupported");
            }
        } catch (Exception e) {
            // Any exception from parsing or from a handler is logged and turned into a failed
            // reply instead of propagating, so the caller always gets a message string.
            log.error("handleEnvCheckAction failed: {}", e.getMessage(), e);
            statusLabel = I18nBundle.message("env.check.action.failed");
        }

        // The reply value is a nested JSON string, like the check message. It echoes buttonId and
        // itemId so the webview can match the answer to the clicked button.
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", ChatMessagePostType.RETURN_ENV_CHECK_ACTION.getType());

        JSONObject value = new JSONObject();
        value.put("buttonId", buttonId);
        value.put("itemId", itemId);
        value.put("success", success);
        value.put("markAsPassed", markAsPassed);
        value.put("statusLabel", statusLabel);
        msg.put("value", JSON.toJSONString(value));

        return JSON.toJSONString(msg);
    }

    /**
     * 注册动作处理器
     *
     * @param buttonId 按钮 ID
     * @param handler  处理器
     */
    public static void registerActionHandler(String buttonId, EnvCheckActionHandler handler) {
        // Replaces any handler already registered under the same buttonId; the map's own thread
        // safety covers calls from any thread.
        ACTION_HANDLERS.put(buttonId, handler);
    }

    /**
     * Callback for one webview button; it receives the item id, the button id and the raw message
     * JSON. It must return a non-null result, because handleEnvCheckAction calls the result's
     * getters directly.
     */
    @FunctionalInterface
    public interface EnvCheckActionHandler {
        EnvCheckActionResult handle(String itemId, String buttonId, String msgValue);
    }

    /**
     * Immutable outcome of a button action; success and markAsPassed are passed to the webview
     * unchanged, and a null label is stored as an empty string.
     */
    public static class EnvCheckActionResult {
        private final boolean success;
        private final boolean markAsPassed;
        private final String statusLabel;

        public EnvCheckActionResult(boolean success, boolean markAsPassed, String statusLabel) {
            this.success = success;
            this.markAsPassed = markAsPassed;
            this.statusLabel = StringUtils.defaultString(statusLabel);
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isMarkAsPassed() {
            return markAsPassed;
        }

        public String getStatusLabel() {
            return statusLabel;
        }
    }

    /**
     * Has three outcomes. A missing plugin gives failure. An already enabled plugin gives success
     * and pass without changing anything. A disabled plugin is enabled and then checked again, so
     * the result reflects its actual state afterwards.
     */
    private static class GitPluginActivateHandler implements EnvCheckActionHandler {
        @Override
        public EnvCheckActionResult handle(String itemId, String buttonId, String msgValue) {
            try {
                PluginId id = PluginId.getId(GIT_PLUGIN_ID);
                if (CommonUtil.getPlugin(id) == null) {
                    return new EnvCheckActionResult(false, false, I18nBundle.message("env.check.action.not.installed"));
                }
                if (!CommonUtil.isPluginDisabled(id)) {
                    return new EnvCheckActionResult(true, true, I18nBundle.message("env.check.action.activated"));
                }

                CommonUtil.enablePlugin(GIT_PLUGIN_ID);
                // Success is read back from the plugin state rather than assumed from the enable
                // call.
                boolean success = !CommonUtil.isPluginDisabled(id);
                if (success) {
                    return new EnvCheckActionResult(true, true, I18nBundle.message("env.check.action.activated"));
                }
                return new EnvCheckActionResult(false, false, I18nBundle.message("env.check.action.activate.failed"));
            } catch (Exception e) {
                log.error("activate git plugin failed: {}", e.getMessage(), e);
                return new EnvCheckActionResult(false, false, I18nBundle.message("env.check.action.activate.failed"));
            }
        }
    }

    /**
     * 构建网络检测项
     * 包含延迟、代理配置等详细信息
     *
     * @param networkStatus 网络状态
     * @return JSON 对象
     */
    private static JSONObject buildNetworkItem(EnvCheckUtil.NetworkStatus networkStatus) {
        JSONObject item = new JSONObject();
        item.put("id", "network");
        item.put("name", I18nBundle.message("env.check.item.network.name"));

        JSONArray contents = new JSONArray();

        EnvCheckUtil.NetworkQuality quality = networkStatus.getQuality();

        // Maps quality to status: GOOD is success, DELAY is warning, and any other quality,
        // including DISCONNECTED, is danger. Latency is put into the text only for the first two.
        if (quality == EnvCheckUtil.NetworkQuality.GOOD) {
            // 畅通
            item.put("status", STATUS_SUCCESS);
            item.put("statusLabel", I18nBundle.message("env.check.item.network.status.success"));
            contents.add(buildTextContent(
                    I18nBundle.message("env.check.item.network.connected", networkStatus.getLatencyMs())));
        } else if (quality == EnvCheckUtil.NetworkQuality.DELAY) {
            // 延迟卡顿
            item.put("status", STATUS_WARNING);
            item.put("statusLabel", I18nBundle.message("env.check.item.network.status.delay"));
            contents.add(buildTextContent(
                    I18nBundle.message("env.check.item.network.delay", networkStatus.getLatencyMs())));
        } else {
            // 断开连接
            item.put("status", STATUS_DANGER);
            item.put("statusLabel", I18nBundle.message("env.check.item.network.status.error"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.network.disconnected")));
        }

        // 如果有代理，额外显示代理地址
        EnvCheckUtil.ProxyConfig proxyConfig = networkStatus.getProxyConfig();
        // A proxy line is added after the status line only when an HTTP proxy is in use; for
        // example, a host with port 8080 yields a second text entry containing the host and
        // "8080".
        if (proxyConfig != null && proxyConfig.isUseHttpProxy()) {
            contents.add(buildTextContent(I18nBundle.message("env.check.item.network.proxy",
                    proxyConfig.getProxyHost(), String.valueOf(proxyConfig.getProxyPort()))));
        }

        item.put("contents", contents);
        return item;
    }

    /**
     * 构建 Shell 检测项
     * 根据操作系统和 Shell 可用性确定状态
     *
     * @param shellStatus Shell 状态
     * @return JSON 对象
     */
    private static JSONObject buildShellItem(EnvCheckUtil.PowerShellStatus shellStatus) {
        JSONObject item = new JSONObject();

        // The shell id and displayed name depend only on whether os.name contains "win";
        // availability comes from the probe result.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        boolean isWindows = os.contains("win");

        String shellId = isWindows ? "powershell" : "sh";
        String shellName = isWindows ? "PowerShell" : "/bin/sh";

        item.put("id", shellId);
        item.put("name", I18nBundle.message("env.check.item.shell.name", shellName));

        JSONArray contents = new JSONArray();

        if (shellStatus.isAvailable()) {
            item.put("status", STATUS_SUCCESS);
            item.put("statusLabel", I18nBundle.message("env.check.item.shell.status.success"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.shell.detected",
                    shellStatus.getType(), shellStatus.getVersion())));
        } else {
            // An unavailable shell is danger, not warning, so on its own it makes the automatic
            // check send the popup.
            item.put("status", STATUS_DANGER);
            item.put("statusLabel", I18nBundle.message("env.check.item.shell.status.warning"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.shell.not.detected", shellName)));
        }

        item.put("contents", contents);
        return item;
    }

    /**
     * 构建 Git 检测项（预留，暂不使用）
     *
     * @param gitPluginStatus Git 插件状态
     * @return JSON 对象
     */
    private static JSONObject buildGitItem(EnvCheckUtil.GitPluginStatus gitPluginStatus) {
        JSONObject item = new JSONObject();
        item.put("id", GIT_ITEM_ID);
        item.put("name", I18nBundle.message("env.check.item.git.name", "Git4Idea"));

        JSONArray contents = new JSONArray();

        if (gitPluginStatus.isActivated()) {
            item.put("status", STATUS_SUCCESS);
            item.put("statusLabel", I18nBundle.message("env.check.item.git.status.success"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.git.enabled")));
        } else if (gitPluginStatus.isInstalled()) {
            // 已安装但未激活
            item.put("status", STATUS_WARNING);
            item.put("statusLabel", I18nBundle.message("env.check.item.git.status.warning"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.git.disabled")));
            contents.add(buildButtonContent(
                    I18nBundle.message("env.check.item.git.activate.button"),
                    GIT_BUTTON_ID));
        } else {
            // 未安装
            item.put("status", STATUS_DANGER);
            item.put("statusLabel", I18nBundle.message("env.check.item.git.status.error"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.git.not.installed")));
        }

        item.put("contents", contents);
        return item;
    }

    /**
     * 构建用户目录权限检测项
     *
     * @param userHomePermission 用户目录权限状态
     * @return JSON 对象
     */
    private static JSONObject buildUserHomeItem(EnvCheckUtil.UserHomePermission userHomePermission) {
        JSONObject item = new JSONObject();
        item.put("id", "userHome");
        item.put("name", I18nBundle.message("env.check.item.userhome.name"));

        JSONArray contents = new JSONArray();

        // A writable user home is success, otherwise danger; the probed path is shown in both
        // messages.
        if (userHomePermission.isWritable()) {
            item.put("status", STATUS_SUCCESS);
            item.put("statusLabel", I18nBundle.message("env.check.item.userhome.status.success"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.userhome.writable",
                    userHomePermission.getPath())));
        } else {
            item.put("status", STATUS_DANGER);
            item.put("statusLabel", I18nBundle.message("env.check.item.userhome.status.error"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.userhome.not.writable",
                    userHomePermission.getPath())));
        }

        item.put("contents", contents);
        return item;
    }

    /**
     * 构建内核包检测项
     *
     * @param kernelPackageStatus 内核包状态
     * @return JSON 对象
     */
    private static JSONObject buildKernelItem(EnvCheckUtil.KernelPackageStatus kernelPackageStatus) {
        JSONObject item = new JSONObject();
        item.put("id", "kernel");
        item.put("name", I18nBundle.message("env.check.item.kernel.name"));

        JSONArray contents = new JSONArray();

        // A present kernel package is success, otherwise danger; the probed path is shown in both
        // cases.
        if (kernelPackageStatus.isExists()) {
            item.put("status", STATUS_SUCCESS);
            item.put("statusLabel", I18nBundle.message("env.check.item.kernel.status.success"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.kernel.found",
                    kernelPackageStatus.getPath())));
        } else {
            item.put("status", STATUS_DANGER);
            item.put("statusLabel", I18nBundle.message("env.check.item.kernel.status.error"));
            contents.add(buildTextContent(I18nBundle.message("env.check.item.kernel.not.found",
                    kernelPackageStatus.getPath())));
        }

        item.put("contents", contents);
        return item;
    }

    /**
     * 构建文本类型内容
     *
     * @param text 文本内容
     * @return JSON 对象
     */
    private static JSONObject buildTextContent(String text) {
        // Builds the plain text entry that every item uses for its status detail lines.
        JSONObject content = new JSONObject();
        content.put("type", CONTENT_TYPE_TEXT);
        content.put("text", text);
        return content;
    }

    /**
     * 构建链接类型内容
     *
     * @param linkText 链接文本
     * @param url      链接地址
     * @return JSON 对象
     */
    private static JSONObject buildLinkContent(String linkText, String url) {
        JSONObject content = new JSONObject();
        content.put("type", CONTENT_TYPE_LINK);
        content.put("linkText", linkText);
        content.put("url", url);
        return content;
    }

    /**
     * 构建按钮类型内容
     *
     * @param buttonLabel 按钮标签
     * @param buttonId    按钮 ID
     * @return JSON 对象
     */
    private static JSONObject buildButtonContent(String buttonLabel, String buttonId) {
        // Besides label and id, a button carries the message type and value to send back,
        // ENV_CHECK_ACTION with an empty JSON object, plus awaitResult set to true. The reply to
        // such a message is built by handleEnvCheckAction.
        JSONObject content = new JSONObject();
        content.put("type", CONTENT_TYPE_BUTTON);
        content.put("buttonLabel", buttonLabel);
        content.put("buttonId", buttonId);
        content.put("msgType", ChatMessageGetType.ENV_CHECK_ACTION.getType());
        content.put("msgValue", "{}");
        content.put("awaitResult", true);
        return content;
    }

}
