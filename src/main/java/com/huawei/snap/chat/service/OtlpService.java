/*
 * Records plugin telemetry as OpenTelemetry log records and span events, with one service object
 * per agent session. Callers get an instance keyed by a project's kernel session id, or by a
 * default id, and then call an event method. Most event methods build an attribute set, stamp the
 * context with the session id, the current prompt's trace id and the event name, and pass it to
 * OtlpUtil.logRecord, some on the application executor pool. They then call trace, which adds a
 * span event parented to the latest user prompt. Per-instance mutable state (userPrompt,
 * userApprovalRequested, otlpContext and the cached agent type) links later events to earlier
 * ones, and a daemon scheduler periodically reports API domain switches.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.login.MacAddressUtil;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.otlp.SystemInfoUtil;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.utcore.common.bean.TriConsumer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor is private, so instances are created only through instance(String), which caches
 * them by session id.
 */
public class OtlpService {

    private static final Logger log = LoggerFactory.getLogger(OtlpService.class);

    /**
     * Maps a project to the session id held by its CodeAgentKernelService; instance(Project) and
     * getTraceList use it as the key into otlpServiceMap.
     */
    public static final Function<Project, String> kernelSession = e ->
            CodeAgentKernelService.getInstance(e).getSessionId();

    /**
     * Cache of service objects keyed by session id, built by OtlpUtil.createFixedSizeMap with size
     * 30; computeIfAbsent in instance(String) yields one object per key.
     */
    private static Map<String, OtlpService> otlpServiceMap = OtlpUtil.createFixedSizeMap(30);

    private static final String EVENT_NAME_API_DOMAIN_SWITCH = "api_domain_switch";

    /**
     * Null until startReportApiDomainSwitchCheck creates it; recreated there if it has been shut
     * down.
     */
    private ScheduledExecutorService reportApiDomainSwitchCheckExecutor;

    /**
     * Event name to span type suffix; trace forms the span name as "<component>-<type>", so
     * "user_approval" becomes "<component>-Approval Span", and names not listed fall back to
     * "Session".
     */
    private static Map<String, String> spanType = Map.ofEntries(
            Map.entry("user_prompt_finish", "Turn Span"),
            Map.entry("gen_ai.client.feedback.operation.details", "Turn Span"),
            Map.entry("user_approval", "Approval Span"),
            Map.entry("plugin.activate", "Plugin LifeCycle Span"),
            Map.entry("plugin.deactivate", "Plugin LifeCycle Span"),
            Map.entry("plugin.webview.exception", "Plugin LifeCycle Span"),
            Map.entry("plugin.kernel.load", "Plugin LifeCycle Span"),
            Map.entry("click_button", "Turn Span"),
            Map.entry("user_login", "Plugin LifeCycle Span"),
            Map.entry("plugin.webview.load", "Plugin Life Cycle Span"),
            Map.entry(EVENT_NAME_API_DOMAIN_SWITCH, "Config Switch Span"),
            Map.entry("request_queue_start", "Turn Span"),
            Map.entry("request_queue_end", "Turn Span")
    );

    /**
     * Dispatch table for handle, built per instance because the method references bind this; some
     * handlers report under another name, such as "plugin.webview.load.end" as
     * "plugin.webview.load" and "plugin.user.login" as "user_login".
     */
    public Map<String, TriConsumer<String, OtlpContext, Project>> reportMap = Map.ofEntries(
            Map.entry("plugin.activate", this::pluginActivate),
            Map.entry("plugin.deactivate", this::pluginDeactivate),
            Map.entry("plugin.webview.load", this::pluginWebviewLoad),
            Map.entry("plugin.webview.load.end", this::pluginWebviewLoadEnd),
            Map.entry("plugin.kernel.load", this::pluginKernelLoad),
            Map.entry("plugin.kernel.exception", this::pluginKernelLoadException),
            Map.entry("plugin.webview.exception", this::pluginWebviewException),
            Map.entry("plugin.user.login", this::pluginUserLogin),
            Map.entry("api_domain_switch", this::apiDomainSwitch)
    );

    /**
     * Session ID
     */
    public String sessionId;

    /**
     * Shared context reused by logRecord, userPromptFinish, userApprovalResolved and
     * userPreferences; each call overwrites the values set by the previous one.
     */
    public OtlpContext otlpContext = new OtlpContext();

    /**
     * User approval request context, used to calculate the approval wait duration.
     */
    public OtlpContext userApprovalRequested = new OtlpContext();

    /**
     * User prompt request context, used as the span parent and to calculate the turn duration.
     */
    public OtlpContext userPrompt = new OtlpContext();

    /**
     * Cache the currently selected ai agent type
     */
    public String agentTypeCache = "agent-general";

    /**
     * Asynchronous log reporting function
     */
    public static final Consumer<OtlpContext> logRecordAsync = otlpContext ->
            AppExecutorUtil.getAppExecutorService().submit(() -> OtlpUtil.logRecord(otlpContext));

    private OtlpService(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Events without a project go to the instance under OtlpUtil.DEFAULT_SESSION_ID.
     */
    public static OtlpService instance() {
        return instance(OtlpUtil.DEFAULT_SESSION_ID);
    }

    public static OtlpService instance(Project project) {
        // A null or blank kernel session falls back to the default id, so events from a project
        // whose kernel has no session yet share the default instance.
        String key = OtlpService.kernelSession.apply(project);
        return instance(StringUtils.isBlank(key) ? OtlpUtil.DEFAULT_SESSION_ID : key);
    }

    public static OtlpService instance(String key) {
        // Repeated calls with the same key return the same object, so state such as userPrompt
        // persists across callers.
        return otlpServiceMap.computeIfAbsent(key, OtlpService::new);
    }

    public void logRecord(String eventName, AttributesBuilder builder) {
        // Mutates the caller's builder; context() then stamps otlpContext on this thread, and only
        // the logRecord call runs later on the pool.
        builder.put("service.function", getCurAgentFunction());
        logRecordAsync.accept(context(eventName, builder, otlpContext));
        trace(eventName, otlpContext);
    }

    public void userPrompt(String eventName, OtlpContext otlp) {
        try {
            log.info("userPrompt start - Event name: {}, Session ID: {}", eventName, sessionId);
            Attributes attr = otlp.getAttributes().build();
            String serviceFunction = attr.get(AttributeKey.stringKey("service.function"));
            // For "generate" the prompt's trace id becomes this instance's session id, so later
            // events carry the new session; the map key under which the instance is cached stays
            // unchanged.
            if ("generate".equals(serviceFunction)) {
                otlp.sessionId(otlp.getTraceId());
                sessionId = otlp.getTraceId();
            } else {
                otlp.sessionId(sessionId);
            }
            // Replaces the shared prompt context; later events take their trace id and prompt_id
            // from it, and userPromptFinish measures from its data time.
            userPrompt = otlp;
            userPrompt.eventName(eventName);
            // The prompt's own context becomes the shared userPrompt context, which is then
            // logged and traced here.
            logRecordAsync.accept(userPrompt);
            // For "user_prompt", trace adds the event to the context's own span instead of
            // starting a child span.
            trace(eventName, userPrompt);
        } catch (Exception e) {
            log.error("userPrompt error - Event name: {}, Session ID: {}, Error: {}", eventName, sessionId, e.getMessage(), e);
        }
    }

    public void userPromptFinish(String eventName, AttributesBuilder builder) {
        // Duration since the latest userPrompt; a prompt with data time 1000 ms finishing at 4500
        // ms gives 3500.
        builder.put("total_duration_ms", System.currentTimeMillis() - userPrompt.getDataTime())
                .put("prompt_id", userPrompt.getTraceId())
                .put("ide_type", "jetbrains");
        logRecordAsync.accept(context(eventName, builder, otlpContext));
        trace(eventName, otlpContext);
    }

    /**
     * Uses the caller's context, not otlpContext, copying its attributes and adding queue markers;
     * requestQueueEnd records the end time the same way, and no duration is computed here.
     */
    public void requestQueueStart(String eventName, OtlpContext context) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .put("event.name", eventName)
                .put("event.timestamp", OtlpUtil.formatDateTime())
                .put("queue_type", "infer_api")
                .put("service.function", getCurAgentFunction())
                .put("queue_start_time", OtlpUtil.formatDateTime())
                .put("ide_type", "jetbrains");

        logRecordAsync.accept(context(eventName, builder, context));
        trace(eventName, context);
    }

    public void requestQueueEnd(String eventName, OtlpContext context) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .put("event.name", eventName)
                .put("event.timestamp", OtlpUtil.formatDateTime())
                .put("queue_type", "infer_api")
                .put("service.function", getCurAgentFunction())
                .put("queue_end_time", OtlpUtil.formatDateTime())
                .put("ide_type", "jetbrains");

        logRecordAsync.accept(context(eventName, builder, context));
        trace(eventName, context);
    }

    /**
     * Uses userApprovalRequested, so its data time becomes the start for wait_duration_ms in
     * userApprovalResolved.
     */
    public void userApprovalRequested(String eventName, AttributesBuilder builder) {
        builder.put("prompt_id", userPrompt.getTraceId())
                .put("phase", "requested");
        logRecordAsync.accept(context(eventName, builder, userApprovalRequested));
        trace(eventName, userApprovalRequested);
    }

    public void userApprovalResolved(String eventName, AttributesBuilder builder) {
        // A request with data time 20000 ms resolved at 27500 ms gives 7500; the resolved event
        // then goes out through otlpContext, leaving the request context as it was.
        builder.put("wait_duration_ms", System.currentTimeMillis() - userApprovalRequested.getDataTime());
        builder.put("prompt_id", userPrompt.getTraceId())
                .put("phase", "resolved");
        logRecordAsync.accept(context(eventName, builder, otlpContext));
        trace(eventName, otlpContext);
    }

    /**
     * Returns at once; the work runs on the application executor pool, so the handlers log
     * synchronously on that thread.
     */
    public void handle(String name, OtlpContext context, Project project) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The context's own event name, if set, is used for reporting, but the handler lookup
            // below always uses name.
            String eventName = context.getEventName() == null ? name : context.getEventName();
            // Stamps the session and current prompt trace id before dispatch; some handlers then
            // replace the event name with a fixed one.
            context.sessionId(sessionId)
                    .traceId(userPrompt.getTraceId())
                    .eventName(eventName);
            if (reportMap.get(name) != null) {
                reportMap.get(name).accept(eventName, context, project);
            } else {
                log.error("OtlpService handle error");
            }
        });
    }

    /**
     * Plugin-wide id alone, or with a project "<plugin lifecycle id>/<project lifecycle id>".
     */
    private String getLifecycleId(Project project) {
        return project == null ? OtlpUtil.getPluginLifecycleId()
                : OtlpUtil.getPluginLifecycleId() + "/" + ChatMessageManager.getInstance(project).getProjectLifecycleId();
    }

    /**
     * Merges the caller's attributes with system attributes, IDE and plugin versions and memory
     * figures; later puts replace earlier values for the same key.
     */
    public void pluginActivate(String eventName, OtlpContext context, Project project) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .put("event.source", "CodeAgent Plugin")
                .put("plugin.lifecycle.id", getLifecycleId(project))
                .put("ide.version", PluginInfoUtils.getIdeaVersion())
                .put("plugin.version", PluginInfoUtils.getPluginVersion())
                .put("service.function", getCurAgentFunction())
                .put("kernel.version", "")
                .put("memory", SystemInfoUtil.getTotalMemory())
                .put("memory.ide", SystemInfoUtil.getIdeUsedMemory());

        // Replaces the context's attributes with the event attributes built from the name, session
        // id and merged builder, before logging and tracing.
        context.attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
    }

    public void pluginDeactivate(String eventName, OtlpContext context, Project project) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .put("event.source", "CodeAgent Plugin")
                .put("event.name", "plugin.deactivate")
                .put("service.function", getCurAgentFunction())
                .put("event.timestamp", OtlpUtil.formatDateTime())
                .put("plugin.lifecycle.id", getLifecycleId(project));

        context.attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
    }

    /**
     * Start of a webview load; besides reporting, it stores its attributes so pluginWebviewLoadEnd
     * can compute the elapsed time.
     */
    public void pluginWebviewLoad(String eventName, OtlpContext context, Project project) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .put("event.source", "CodeAgent Plugin")
                .put("plugin.lifecycle.id", getLifecycleId(project))
                .put("start.timestamp", OtlpUtil.dateFormat())
                .put("service.function", getCurAgentFunction())
                .put("fail.reason", "")
                .put("start.timestamp.millis", System.currentTimeMillis());

        context.attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
        // Keyed by session id plus event name, for example "abc" + "plugin.webview.load"; the end
        // handler must build the same key.
        OtlpUtil.getAttribute(sessionId + eventName).putAll(builder.build());
    }

    public void pluginWebviewLoadEnd(String eventName, OtlpContext context, Project project) {
        // Forced so the lookup key matches the one written by pluginWebviewLoad and the end is
        // reported under the start event's name.
        eventName = "plugin.webview.load";
        Attributes attributes = OtlpUtil.getAttribute(sessionId + eventName).build();
        if (attributes == null) {
            return;
        }
        Long startTimestamp = attributes.get(AttributeKey.longKey("start.timestamp.millis"));
        // Without a recorded start nothing is reported.
        if (startTimestamp == null) {
            return;
        }
        // A start at 100000 ms and an end at 135000 ms gives 35000, above the 30000 limit, so the
        // event reports status false with a fail reason.
        long elapsed = context.getDataTime() - startTimestamp;
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .put("event.source", "CodeAgent Plugin")
                .put("plugin.lifecycle.id", getLifecycleId(project))
                .put("start.timestamp", OtlpUtil.dateFormat(startTimestamp))
                .put("end.timestamp", OtlpUtil.dateFormat(context.getDataTime()))
                .put("elapsed_time", elapsed)
                .put("service.function", getCurAgentFunction())
                .put("fail.reason", "")
                .put("status", true);
        // webview failed load for half a minute
        if (elapsed > 30000L) {
            // Later puts replace the status and fail.reason set above.
            builder.put("status", false).put("fail.reason", "The startup time exceeds 30s.");
        }
        context.eventName(eventName).attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
    }

    /**
     * Reported as "user_login" whatever name is passed; network_info is a JSON object holding the
     * local IPv4 address, serialized to a string.
     */
    public void pluginUserLogin(String eventName, OtlpContext context, Project project) {
        eventName = "user_login";
        String version = PluginInfoUtils.getPluginVersion();
        String userId = LoginService.getInstance().getUserId();
        JSONObject object = new JSONObject();
        object.put("ip", MacAddressUtil.getLocalIPv4());
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .put("event.source", "CodeAgent Plugin")
                .put("plugin.lifecycle.id", getLifecycleId(project))
                .put("event.name", "user_login")
                .put("event.timestamp", OtlpUtil.formatDateTime())
                .put("type", "")
                .put("scene", "")
                .put("detail", "")
                .put("elapsed_time", "")
                .put("user_id", userId)
                .put("session_id", sessionId)
                .put("plugin_id", PluginInfoUtils.getPluginId().getIdString())
                .put("plugin_version", version)
                .put("login_time", System.currentTimeMillis())
                .put("zone_type", CodeElfPersistentState.getInstance().region)
                .put("network_info", String.valueOf(object))
                .put("service.function", getCurAgentFunction())
                .put("login_status", "success");

        context.eventName(eventName).attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
    }

    /**
     * Adds memory and CPU use of the kernel process identified by the context's pid;
     * service.function is left blank for kernel events.
     */
    public void pluginKernelLoad(String eventName, OtlpContext context, Project project) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .put("memory.kernel", SystemInfoUtil.getUsedMemoryByPid(context.getPid()))
                .put("cpu.kernel", SystemInfoUtil.getUsedCpuByPid(context.getPid()))
                .put("event.source", "CodeAgent Plugin")
                .put("service.function", "")
                .put("plugin.lifecycle.id", getLifecycleId(project));

        context.attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
    }

    /**
     * Adds session.list and trace.list from getTraceList, covering every open project rather than
     * only this session.
     */
    public void pluginKernelLoadException(String eventName, OtlpContext context, Project project) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .putAll(getTraceList().build())
                .put("event.source", "CodeAgent Plugin")
                .put("service.function", "")
                .put("plugin.lifecycle.id", getLifecycleId(project));

        context.attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
    }

    public void pluginWebviewException(String eventName, OtlpContext context, Project project) {
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .putAll(OtlpUtil.createSystemLogAttributes())
                .put("event.source", "CodeAgent Plugin")
                .put("service.function", "")
                .put("plugin.lifecycle.id", getLifecycleId(project));

        context.attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(context);
        trace(eventName, context);
    }

    /**
     * Fills the given context in place and returns it, always taking the trace id from the current
     * userPrompt.
     */
    private OtlpContext context(String name, AttributesBuilder builder, OtlpContext context) {
        return context.sessionId(sessionId)
                .traceId(userPrompt.getTraceId())
                .eventName(name)
                .attributes(OtlpUtil.createEventAttributes(name, sessionId, builder));
    }

    /**
     * Returns whether the span event was recorded; apiDomainSwitch relies on this to decide
     * whether to clear its report flag.
     */
    private boolean trace(String eventName, OtlpContext context) {
        try {
            String spanName = String.format("%s-%s", OtlpUtil.getServiceComponent(),
                    spanType.getOrDefault(eventName, "Session"));
            SpanBuilder spanBuilder = OtlpUtil.getTracer("codeagent").spanBuilder(spanName);
            // Parent for every new span, so events group under the latest user prompt's trace.
            Context utContext = userPrompt.getOrCreateContext();
            // Both listed events arrive with a span already on their context; every other event
            // gets a new child span that ends right after its single event.
            Span span = "user_prompt".equals(eventName) || EVENT_NAME_API_DOMAIN_SWITCH.equals(eventName)
                    ? context.getSpan() : spanBuilder.setParent(utContext).startSpan();
            span.addEvent(eventName, context.getAttributes().build());
            span.end();
        } catch (Exception e) {
            log.error("OtlpService trace error, {}, {}", eventName, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Collects the session of each open project with a non-blank kernel session, plus the prompt
     * trace id of its cached instance; when no instance is cached the two lists differ in length.
     */
    private AttributesBuilder getTraceList() {
        List<String> list = new ArrayList<>();
        List<String> traceId = new ArrayList<>();
        ProjectManager manager = ProjectManager.getInstance();
        for (Project project : manager.getOpenProjects()) {
            String session = OtlpService.kernelSession.apply(project);
            if (StringUtils.isBlank(session)) {
                continue;
            }
            list.add(session);
            OtlpService otlpService = otlpServiceMap.get(session);
            if (otlpService != null) {
                traceId.add(otlpService.getUserPrompt().getTraceId());
            }
        }
        // Both lists are serialized as JSON arrays of strings.
        return Attributes.builder().put("session.list", JSONObject.toJSONString(list))
                .put("trace.list", JSONObject.toJSONString(traceId));
    }

    /**
     * Reported as service.function by most events; set through updateAgentType or
     * setAgentTypeCache.
     */
    public String getCurAgentFunction() {
        return this.agentTypeCache;
    }

    /**
     * Update the cached agent type
     */
    public void updateAgentType(String agentFunction) {
        this.agentTypeCache = agentFunction;
    }

    /**
     * Has no effect while a scheduler is running; otherwise the first check runs after 60 seconds
     * and each later one 10 seconds after the previous finishes.
     */
    public void startReportApiDomainSwitchCheck() {
        if (reportApiDomainSwitchCheckExecutor == null || reportApiDomainSwitchCheckExecutor.isShutdown()) {
            reportApiDomainSwitchCheckExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "API-Domain-Check");
                // A daemon thread does not keep the JVM running at exit.
                t.setDaemon(true);
                return t;
            });
            reportApiDomainSwitchCheckExecutor.scheduleWithFixedDelay(
                    this::reportApiDomainSwitchCheck,
                    60, 10, TimeUnit.SECONDS
            );
            log.info("ReportApiDomainSwitchCheck monitoring started");
        }
    }

    /**
     * Stops future checks; a later startReportApiDomainSwitchCheck sees the shutdown and creates a
     * new scheduler.
     */
    public void shutdownExecutor() {
        try {
            reportApiDomainSwitchCheckExecutor.shutdown();
            log.info("reportApiDomainSwitchCheckExecutor shutdown!");
        } catch (Exception e) {
            log.warn("reportApiDomainSwitchCheckExecutor shutdown failed", e);
        }
    }

    private void reportApiDomainSwitchCheck() {
        // Reports only while the flag is set; apiDomainSwitch clears it after a successful trace,
        // so a raised flag is retried every 10 seconds until one report is traced.
        if (OkHttpUtil.NEED_REPORT.get()) {
            OtlpContext context = new OtlpContext()
                    .span(String.format("%s-%s", OtlpUtil.getServiceComponent(), spanType.get(EVENT_NAME_API_DOMAIN_SWITCH)));
            // Passes no project; apiDomainSwitch does not use one.
            apiDomainSwitch(EVENT_NAME_API_DOMAIN_SWITCH, context, null);
        }
    }

    public void apiDomainSwitch(String eventName, OtlpContext context, Project project) {
        // Forced so trace takes the branch that uses the context's own span.
        eventName = EVENT_NAME_API_DOMAIN_SWITCH;
        AttributesBuilder builder = Attributes.builder()
                .putAll(context.getAttributes().build())
                .put("domain_type", "SnapEngine")
                .put("domain_value_from", TsBotServiceUtil.getApigUrl())
                .put("domain_value_to", TsBotServiceUtil.getApigUrlBak())
                .put("scenario", "NETWORK_ERROR")
                .put("failures_cnt", 1)
                .put("is_success", OkHttpUtil.SWITCH_SUCCESS.get())
                .put("return_code", 0)
                .put("message", "");

        context.eventName(eventName).attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));

        log.debug("eventName: {} traceId: {}", eventName, context.getTraceId());

        OtlpUtil.logRecord(context);
        boolean isSuccess = trace(eventName, context);
        if (isSuccess) {
            // Cleared only when trace succeeded, so a failed trace leaves the flag for the next
            // scheduled check.
            OkHttpUtil.NEED_REPORT.set(false);
        }
    }

    /**
     * Unlike context(), this sets only the attributes on otlpContext, so the session, trace id and
     * event name stay as set by its previous use.
     */
    public void userPreferences(String eventName, AttributesBuilder builder) {
        builder.putAll(OtlpUtil.createSystemLogAttributes());
        otlpContext.attributes(OtlpUtil.createEventAttributes(eventName, sessionId, builder));
        OtlpUtil.logRecord(otlpContext);
        trace(eventName, otlpContext);
    }

    public OtlpContext getOtlpContext() {
        return otlpContext;
    }

    /**
     * Also read by getTraceList of other instances to collect each session's prompt trace id.
     */
    public OtlpContext getUserPrompt() {
        return userPrompt;
    }

    public String getAgentTypeCache() {
        return agentTypeCache;
    }

    /**
     * Same field that updateAgentType sets.
     */
    public void setAgentTypeCache(String agentTypeCache) {
        this.agentTypeCache = agentTypeCache;
    }
}
