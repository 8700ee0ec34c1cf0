/*
 * Tracks the health of one project's webview from messages the page sends, and reports detected
 * faults as OpenTelemetry events. A message goes through handleMessage, which parses it as JSON
 * and sends it by its "type" to one handler. Handlers update shared timestamps and blank-screen
 * counters, and some schedule or cancel timeout tasks on the application scheduler. A recurring
 * heartbeat check and the one-shot DCL, load and first-frame timers read the same fields from
 * scheduler threads. Every fault goes through reportFault, which records the last fault type, sets
 * the active flag and attaches the recent error context. init must run before any message that
 * schedules work, because the executor is only assigned there.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.otlp.service.ErrorCacheItem;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.sdk.trace.IdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebviewTrackerService {

    private static final Logger log = LoggerFactory.getLogger(WebviewTrackerService.class);
    // 错误环形缓冲区的保存时间窗口（毫秒）
    private static final int ERROR_BUFFER_DURATION = 120000;
    // 心跳检查间隔（毫秒）
    private static final int HEARTBEAT_CHECK_PERIOD = 5 * 1000;
    // DCL（DOMContentLoaded）超时时间（毫秒）
    private static final int DCL_TIMEOUT = 10 * 1000;
    // Load超时时间（毫秒）
    private static final int LOAD_TIMEOUT = 10 * 1000;
    // 首帧异常检测超时时间（毫秒）
    private static final int FR_TIMEOUT = 30 * 1000;
    // 空白窗口时长（毫秒）
    private static final int BLANK_WINDOW = 15 * 1000;
    // 空白检测连续可疑次数阈值
    private static final int BLANK_CONSECUTIVE_COUNT = 3;
    // 页面假死阈值（毫秒）
    private static final int HANG_THRESHOLD = 15 * 1000;
    // 页面崩溃阈值（毫秒）
    private static final int CRASH_THRESHOLD = 30 * 1000;
    // 页面销毁时崩溃检测阈值（毫秒）
    private static final int CRASH_THRESHOLD_ONDISPOSE = 10 * 1000;
    // RAF停顿阈值（毫秒）
    private static final int RAF_STALL_THRESHOLD = 1000;
    // 事件循环停滞阈值（毫秒）
    private static final int EVENTLOOP_LAG_THRESHOLD = 2000;
    // 休眠检测阈值，若定时器间隔超过该值，认为发生了系统休眠（毫秒）
    private static final int SLEEP_DETECT_THRESHOLD = 15 * 1000;
    /**
     * Despite its name, this list selects which error messages are reported: an error whose
     * message contains any entry becomes a fault, while all other errors are only buffered.
     */
    private static final List<String> JS_ERROR_BLACKLIST = Arrays.asList(
            "RangeError: Maximum call stack size exceeded"
    );

    // 会话ID
    public String sessionId;
    // 当前项目
    public Project project;

    /**
     * Base for the "elapsed_time" attribute on every report; inheritFrom overwrites it so a
     * continued session keeps the first start time.
     */
    private long startTs = System.currentTimeMillis();
    // 加载相关时间戳
    // DCL（DOMContentLoaded）时间戳
    private Long dclTs;
    // 页面加载完成时间戳（Load事件）
    private Long loadTs;
    // 最后一次心跳时间戳（用于 startHeartbeatCheck）
    private Long lastHeartbeatTs;
    // 最后一次 RequestAnimationFrame 停顿上报时间戳（与 rafStall 相关）
    private Long lastRafTs;
    // 上一次心跳检查的时间，用于 startHeartbeatCheck 中判断系统休眠
    // 使用 volatile 保证多线程检查时的可见性
    private volatile Long lastCheckTs;

    // 空白检测相关
    // 空白窗口开始时间戳（用于 handleBlankDetection）
    private Long blankWindowStartTs;
    // 连续可疑空白次数计数（用于 handleBlankDetection）
    private int consecutiveSuspectCount = 0;
    // 是否已经触发过空白异常上报（用于 handleBlankDetection 判断是否为首次上报，否则只做逻辑更新）
    private boolean blankTriggered;
    // 空白持续时长（毫秒）（用于 handleBlankDetection 汇报细节和持续更新）
    private long blankDurationMs = 0;
    // 空白状态更新次数（用于 handleBlankDetection 持续更新时累加计数）
    private int blankUpdateCount = 0;
    // 是否已收到有效渲染结果（用于 handleBlankDetection 判断是否正常渲染或停止空白检测）
    private boolean hasRenderOk;

    // 异常上报标志
    // 记录是否触发过页面崩溃/卡死异常。使用 AtomicBoolean 因为可能在多线程环境中更新。
    private AtomicBoolean crashOrHangTriggered;

    // 记录上一个检测到的故障类型
    private String faultLastType;
    // 记录是否有故障被激活
    private AtomicBoolean faultActive;
    // 存储最近的错误上下文 (按 ERROR_BUFFER_DURATION 限制)
    private Queue<ErrorCacheItem> errorRingBuffer;

    // 定时任务执行器
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Handles kept so that repeated init calls, the DCL and load handlers and destroy can check or
     * cancel the scheduled work.
     */
    private Future<?> checkHeartbeatTask;
    private Future<?> dclTimeoutTask;
    private Future<?> loadTimeoutTask;
    private Future<?> frTimeoutTask;

    // 存储每个 project（通过 locationHash 标识）的 WebviewTrackerService 实例
    private static Map<String, WebviewTrackerService> webviewTrackerMap = OtlpUtil.createFixedSizeMap(30);


    /**
     * Handlers return a String, which the BiConsumer view discards. Three error kinds share one
     * handler, and the message's "type" field is still passed on as the reported fault type.
     */
    private final Map<String, BiConsumer<JSONObject, Long>> functionMap = Map.of(
            "DOMContentLoaded", this::domContentLoaded,
            "load", this::load,
            "heartbeat", this::heartbeat,
            "rafStall", this::rafStall,
            "eventloopLag", this::eventloopLag,
            "resourceError", this::unhandledRejection,
            "jsRuntimeError", this::unhandledRejection,
            "unhandledRejection", this::unhandledRejection,
            "webviewVisiable", this::webviewVisiable,
            "WebviewLog", this::webviewLog
    );


    /**
     * 获取或创建 WebviewTrackerService 实例
     *
     * @param project 当前项目
     * @return WebviewTrackerService 实例
     */
    public static WebviewTrackerService instance(Project project) {
        // Instances are keyed by the project's location hash, so every caller for the same project
        // shares one tracker while it stays in the map.
        return webviewTrackerMap.computeIfAbsent(project.getLocationHash(), k -> new WebviewTrackerService(project));
    }

    /**
     * 构造函数：生成会话ID，初始化故障标志和错误缓冲区。
     *
     * @param project 当前项目
     */
    public WebviewTrackerService(Project project) {
        this.project = project;
        // 初始化时生成会话ID
        this.sessionId = IdGenerator.random().generateTraceId();
        this.crashOrHangTriggered = new AtomicBoolean(false);
        this.faultActive = new AtomicBoolean(false);
        this.errorRingBuffer = new ConcurrentLinkedQueue<>();
    }

    /**
     * Safe to call more than once: the heartbeat task is not scheduled again while it is still
     * running, but each call with loaded set to true starts new DCL and load timers.
     */
    public void init(boolean loaded) {
        // A missing executor, or one that has been shut down, is replaced by the shared
        // application scheduler before any tasks are scheduled.
        if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = AppExecutorUtil.getAppScheduledExecutorService();
        }
        // The DCL and load timers start only when the caller says a page load is under way.
        if (loaded) {
            this.initLoadFailureDetection();
        }
        this.startHeartbeatCheck();
    }

    /**
     * 从源session继承数据到当前session
     *
     * @param sourceSession 源session
     */
    public void inheritFrom(WebviewTrackerService sourceSession) {
        // Copies detection state but not sessionId, project or the scheduled tasks, so this
        // instance keeps its own identity and must still be initialised on its own.
        this.startTs = sourceSession.startTs;

        this.dclTs = sourceSession.dclTs;
        this.loadTs = sourceSession.loadTs;
        this.lastHeartbeatTs = sourceSession.lastHeartbeatTs;
        this.lastRafTs = sourceSession.lastRafTs;

        this.blankWindowStartTs = sourceSession.blankWindowStartTs;
        this.consecutiveSuspectCount = sourceSession.consecutiveSuspectCount;
        this.blankTriggered = sourceSession.blankTriggered;
        this.blankDurationMs = sourceSession.blankDurationMs;
        this.blankUpdateCount = sourceSession.blankUpdateCount;
        this.hasRenderOk = sourceSession.hasRenderOk;

        // The atomic flags are copied by value into this instance's own AtomicBoolean objects, so
        // the two sessions do not share flag objects afterwards.
        this.crashOrHangTriggered.set(sourceSession.crashOrHangTriggered.get());

        this.faultLastType = sourceSession.faultLastType;
        this.faultActive.set(sourceSession.faultActive.get());

        // The error entries are copied into a new queue, so later pruning or clearing on either
        // session leaves the other unchanged.
        this.errorRingBuffer = new ConcurrentLinkedQueue<>(sourceSession.errorRingBuffer);

        log.info("project.getBasePath()={} --- Session " + this.sessionId + " inherited data from " + sourceSession.sessionId +
                ", error buffer size: {}", project.getBasePath(), this.errorRingBuffer.size());
    }

    /**
     * 启动加载失败检测（DCL/load）
     */
    private void initLoadFailureDetection() {
        // 检测DCL事件是否超时
        this.dclTimeoutTask = scheduledExecutorService.schedule(() -> {
            // A null dclTs after 10 s means no DOMContentLoaded message arrived; domContentLoaded
            // also tries to cancel this task.
            if (dclTs == null) {
                reportFault("dcl_timeout", buildFaultData("dcl_timeout", DCL_TIMEOUT));
            }
        }, DCL_TIMEOUT, TimeUnit.MILLISECONDS);

        // 检测Load事件是否超时
        this.loadTimeoutTask = scheduledExecutorService.schedule(() -> {
            if (loadTs == null) {
                reportFault("load_timeout", buildFaultData("load_timeout", LOAD_TIMEOUT));
            }
        }, LOAD_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * 构建故障数据
     */
    private Map<String, Object> buildFaultData(String faultType, long timeout) {
        // The same errorRingBuffer object is put into the map; reportFault later replaces it with
        // the pruned buffer before serializing.
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", this.sessionId);
        data.put("startTs", this.startTs);
        data.put("timeout", timeout);
        data.put("faultLastType", this.faultLastType);
        data.put("faultActive", this.faultActive.get());
        data.put("errorContext", this.errorRingBuffer);
        return data;
    }

    /**
     * 启动心跳检测：定时检测心跳时间戳，若超时则上报假死或崩溃异常。
     * 每隔 HEARTBEAT_CHECK_PERIOD 毫秒检查一次
     */
    private void startHeartbeatCheck() {
        // Scheduling only when there is no task or the last one finished keeps a single heartbeat
        // check per instance.
        if (this.checkHeartbeatTask == null || this.checkHeartbeatTask.isDone()) {
            this.checkHeartbeatTask = this.scheduledExecutorService.scheduleWithFixedDelay(() -> {
                // With no heartbeat yet, or after a crash report or a hidden webview has cleared
                // the timestamp, nothing is checked until the next heartbeat message.
                if (null == lastHeartbeatTs || !project.isOpen()) {
                    return;
                }
                // If the gap since the previous check exceeds 15 s, the check treats the machine
                // as having been suspended. Example: checks at 0 s and 40 s give a 40 s gap, so
                // the heartbeat time is reset to now instead of reporting a 40 s hang or crash.
                long now = System.currentTimeMillis();
                // 检查是否发生休眠：如果两次定时任务之间的间隔超过阈值，认为发生了休眠
                if (lastCheckTs != null && (now - lastCheckTs) > SLEEP_DETECT_THRESHOLD) {
                    log.info("project.getBasePath()={} --- heartbeat check skipped due to system suspend, interval={}ms",
                            project.getBasePath(), (now - lastCheckTs));
                    lastHeartbeatTs = now;
                    lastCheckTs = now;
                    return;
                }
                // Recorded only after the suspend test, so the next run measures the real gap
                // between checks.
                lastCheckTs = now;

                // Example with the 5 s period: a heartbeat 20 s ago logs a warning and reports a
                // hang (above 15 s) but no crash (not above 30 s); at 35 s a crash is reported
                // too.
                long timeSinceLastHeartbeat = now - lastHeartbeatTs;
                if (timeSinceLastHeartbeat <= HEARTBEAT_CHECK_PERIOD) {
                    return;
                }
                Map<String, Object> data = new HashMap<>();
                data.put("sessionId", sessionId);
                data.put("lastHeartbeatTs", lastHeartbeatTs);
                data.put("detectTs", now);
                data.put("duration", timeSinceLastHeartbeat);
                data.put("faultLastType", faultLastType);
                data.put("faultActive", faultActive.get());
                data.put("errorContext", errorRingBuffer);

                log.warn("project.getBasePath()={} --- no render_ok, {}", project.getBasePath(), JSONObject.toJSONString(data));
                // The hang report fires once, because the flag is set here and this check never
                // clears it.
                if (timeSinceLastHeartbeat > HANG_THRESHOLD && !crashOrHangTriggered.get()) {
                    log.warn("project.getBasePath()={} --- startHeartbeatCheck hang, {}", project.getBasePath(),
                            JSONObject.toJSONString(data));
                    crashOrHangTriggered.set(true);
                    reportFault("hang", data);
                }
                // A crash is not reported again while it is still the last fault type. Clearing
                // lastHeartbeatTs makes later runs return early until a new heartbeat arrives.
                if (timeSinceLastHeartbeat > CRASH_THRESHOLD && !"crash".equals(faultLastType)) {
                    log.warn("project.getBasePath()={} --- startHeartbeatCheck crash, {}", project.getBasePath(),
                            JSONObject.toJSONString(data));
                    lastHeartbeatTs = null;
                    reportFault("crash", data);
                }
            }, 0, HEARTBEAT_CHECK_PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 检测WebView页面在销毁时是否已经崩溃
     */
    public void checkCrashOnDidDispose() {
        // No heartbeat seen, or the value was already cleared, means there is nothing to judge at
        // dispose time.
        if (null == this.lastHeartbeatTs) {
            return;
        }
        // This uses a shorter 10 s threshold than the periodic crash check. Example: a last
        // heartbeat 12 s before disposal produces a crash_on_dispose report.
        long now = System.currentTimeMillis();
        long timeSinceLastHeartbeat = now - this.lastHeartbeatTs;

        // 心跳未超过阈值，页面未崩溃
        if (timeSinceLastHeartbeat <= CRASH_THRESHOLD_ONDISPOSE) {
            return;
        }
        // 心跳超过阈值，上报销毁时崩溃
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", sessionId);
        data.put("lastHeartbeatTs", lastHeartbeatTs);
        data.put("detectTs", now);
        data.put("duration", timeSinceLastHeartbeat);
        data.put("faultLastType", faultLastType);
        data.put("faultActive", faultActive.get());
        data.put("errorContext", errorRingBuffer);

        reportFault("crash_on_dispose", data);
    }

    /**
     * 启动首帧故障检测：在15s、20s、30s后检查是否仍未正常渲染。
     */
    private void initFirstFrameFailureDetection() {
        // 30s后检测首帧是否失败
        this.frTimeoutTask = scheduledExecutorService.schedule(
                () -> {
                    // Each of the three checks is skipped once a real render was seen, a blank
                    // screen was already reported, or a hang was already reported.
                    if (this.hasRenderOk || this.blankTriggered || crashOrHangTriggered.get()) {
                        return;
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("sessionId", sessionId);
                    data.put("loadTs", loadTs);
                    data.put("timeout", FR_TIMEOUT);
                    data.put("faultLastType", faultLastType);
                    data.put("faultActive", faultActive.get());
                    data.put("errorContext", errorRingBuffer);

                    reportFault("first_frame_failure", data);
                },
                FR_TIMEOUT,
                TimeUnit.MILLISECONDS
        );

        // 20s后检测首帧是否失败
        this.scheduledExecutorService.schedule(() -> {
            // The 20 s and 15 s checks are not stored in a field, so destroy cannot cancel them.
            // Their data still carries the 30 s FR_TIMEOUT value.
            if (this.hasRenderOk || this.blankTriggered || this.crashOrHangTriggered.get()) {
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("sessionId", sessionId);
            data.put("loadTs", loadTs);
            data.put("timeout", FR_TIMEOUT);
            data.put("faultLastType", faultLastType);
            data.put("faultActive", faultActive.get());
            data.put("errorContext", errorRingBuffer);
            reportFault("first_frame_failure_20", data);
        }, 20 * 1000, TimeUnit.MILLISECONDS);

        // 15s后检测首帧是否失败
        this.scheduledExecutorService.schedule(() -> {
            if (this.hasRenderOk || this.blankTriggered || this.crashOrHangTriggered.get()) {
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("sessionId", sessionId);
            data.put("loadTs", loadTs);
            data.put("timeout", FR_TIMEOUT);
            data.put("faultLastType", faultLastType);
            data.put("faultActive", faultActive.get());
            data.put("errorContext", errorRingBuffer);
            reportFault("first_frame_failure_15", data);
        }, 15 * 1000, TimeUnit.MILLISECONDS);
    }


    /**
     * 处理空白帧检测。
     *
     * @param result 检测结果
     */
    private void handleBlankDetection(String result, long currentTs, List<String> hitReasons) {
        if (this.crashOrHangTriggered.get()) {
            return;
        }
        // Any result other than "suspect_blank", including unknown strings, counts as a good
        // render and resets the window.
        if ("suspect_blank".equals(result)) {
            // The first suspect frame opens a 15 s window measured from its own timestamp.
            if (this.blankWindowStartTs == null) {
                this.blankWindowStartTs = currentTs;
            }
            // 检查当前时间是否在空白窗口内
            boolean isInWindow = (currentTs - this.blankWindowStartTs) <= BLANK_WINDOW;

            if (isInWindow) {
                this.consecutiveSuspectCount++;
                // Example: suspect frames at 0 s, 5 s and 10 s give count 3 and duration 10000 ms,
                // and trigger the first report. Later suspect frames in the same window only log
                // updates.
                if (this.consecutiveSuspectCount >= BLANK_CONSECUTIVE_COUNT) {
                    // 持续更新空白状态
                    this.blankDurationMs = currentTs - this.blankWindowStartTs;
                    this.blankUpdateCount++;

                    if (!this.blankTriggered) {
                        this.blankTriggered = true;
                        // 首次上报
                        Map<String, Object> data = new HashMap<>();
                        data.put("sessionId", this.sessionId);
                        data.put("startTs", this.blankWindowStartTs);
                        data.put("detectTs", currentTs);
                        data.put("durationMs", this.blankDurationMs);
                        data.put("consecutiveCount", this.consecutiveSuspectCount);
                        data.put("updateCount", this.blankUpdateCount);
                        if (hitReasons != null) {
                            data.put("hitReasons", hitReasons);
                        }
                        data.put("faultLastType", faultLastType);
                        data.put("faultActive", faultActive.get());
                        data.put("errorContext", errorRingBuffer);

                        reportFault("blank_screen", data);
                    }
                    // 如果已经触发过，不再重复上报，只记录持续状态
                    else {
                        Map<String, Object> logData = new HashMap<>();
                        logData.put("sessionId", this.sessionId);
                        logData.put("durationMs", this.blankDurationMs);
                        logData.put("updateCount", this.blankUpdateCount);
                        logData.put("hitReasons", hitReasons);

                        log.info("project.getBasePath()={} --- webviewEventTracking report: type is blank_screen_update, with data: {}", project.getBasePath(), logData);
                    }
                }
            } else {
                // A suspect frame after the window has ended starts a new window that counts it as
                // the first hit. Example: window start 0 s and a frame at 16 s give start 16 s and
                // count 1.
                this.blankWindowStartTs = currentTs;
                this.consecutiveSuspectCount = 1;
            }
        } else {
            // hasRenderOk stays true from here on; it silences the first-frame checks but does not
            // clear blankTriggered.
            this.hasRenderOk = true;
            this.blankWindowStartTs = null;
            this.consecutiveSuspectCount = 0;
        }
    }

    /**
     * 将错误信息添加到环形缓冲区，并移除过期的错误项.
     */
    private Queue<ErrorCacheItem> maintainErrorBuffer(ErrorCacheItem errorItem) {
        // Passing null only prunes, which is how reportFault refreshes the context.
        if (errorItem != null) {
            this.errorRingBuffer.add(errorItem);
        }

        // 移除过期的错误项
        long now = System.currentTimeMillis();
        // Entries are dropped from the head while they are more than 120 s older than the wall
        // clock. Example: an entry stamped 0 and now at 130000 is removed. Because only the head
        // is examined, pruning stops at the first entry that is still fresh.
        while (!this.errorRingBuffer.isEmpty() &&
                (now - this.errorRingBuffer.peek().getTimestamp() > ERROR_BUFFER_DURATION)) {
            this.errorRingBuffer.poll();
        }
        return this.errorRingBuffer;
    }

    /**
     * 处理DOMContentLoaded事件
     *
     * @param value       包含DCL事件数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String domContentLoaded(JSONObject value, Long currentTs) {
        // Setting dclTs before cancelling means a timer that is already running still sees the
        // event and reports nothing.
        this.dclTs = currentTs;
        // 取消DCL超时检测
        if (this.dclTimeoutTask != null && !this.dclTimeoutTask.isDone()) {
            // The task may already be running, so cancel(true) also interrupts it.
            this.dclTimeoutTask.cancel(true);
        }
        return "";
    }

    /**
     * 处理Load事件
     *
     * @param value       包含Load事件数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String load(JSONObject value, Long currentTs) {
        // Each load message cancels the load timer and schedules a fresh set of first-frame
        // checks. frTimeoutTask keeps only the newest 30 s task.
        this.loadTs = currentTs;
        // 取消Load超时检测
        if (this.loadTimeoutTask != null && !this.loadTimeoutTask.isDone()) {
            this.loadTimeoutTask.cancel(true);
        }
        // 启动首帧故障检测
        this.initFirstFrameFailureDetection();
        return "";
    }

    /**
     * 处理心跳事件，检测空白屏
     *
     * @param value       包含心跳事件数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String heartbeat(JSONObject value, Long currentTs) {
        // Any heartbeat, with or without a render result, refreshes the liveness time read by the
        // heartbeat check and by checkCrashOnDidDispose.
        this.lastHeartbeatTs = currentTs;
        String result = value.getString("result");
        if (result != null) {
            // hitReasons is cast straight from the JSON value; a message without it passes an
            // empty list, so the blank report always carries a list.
            List<String> hitReasons = value.containsKey("hitReasons") ? (List<String>) value.get("hitReasons")
                    : new ArrayList<>();
            this.handleBlankDetection(result, currentTs, hitReasons);
        }
        return "";
    }

    /**
     * 处理RAF停顿检测
     *
     * @param value       包含RAF停顿事件数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String rafStall(JSONObject value, Long currentTs) {
        this.lastRafTs = currentTs;
        // Example: a stallMs of 1500 exceeds the 1000 ms threshold and is reported; a missing
        // value or 800 is ignored.
        Double stallMs = value.getDouble("stallMs");
        if (stallMs != null && stallMs > RAF_STALL_THRESHOLD) {
            Map<String, Object> data = new HashMap<>();
            data.put("sessionId", this.sessionId);
            data.put("detectTs", currentTs);
            data.put("stallMs", stallMs);
            data.put("faultLastType", faultLastType);
            data.put("faultActive", faultActive.get());
            data.put("errorContext", errorRingBuffer);

            this.reportFault("rafStall", data);
        }
        return "";
    }

    /**
     * 处理事件循环停滞检测
     *
     * @param value       包含事件循环停滞事件数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String eventloopLag(JSONObject value, Long currentTs) {
        // Example: a lagMs of 2500 is reported with the page's DOM element count; a lagMs of 2000
        // or less is not reported.
        Double lagMs = value.getDouble("lagMs");
        if (lagMs != null && lagMs > EVENTLOOP_LAG_THRESHOLD) {
            Map<String, Object> data = new HashMap<>();
            data.put("sessionId", this.sessionId);
            data.put("detectTs", currentTs);
            data.put("lagMs", lagMs);
            // 包含DOM元素数量
            data.put("domElementCount", value.get("domElementCount"));
            data.put("faultLastType", faultLastType);
            data.put("faultActive", faultActive.get());
            data.put("errorContext", errorRingBuffer);

            this.reportFault("eventloopLag", data);
        }
        return "";
    }

    /**
     * 处理未捕获的异常（资源错误、JS运行时错误、未处理的Promise拒绝）。
     *
     * @param value       包含WebView事件数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String unhandledRejection(JSONObject value, Long currentTs) {
        // Every error is logged, whether or not it is later reported.
        log.error("project.getBasePath()={} --- unhandledRejection, value: {}", project.getBasePath(), value.toJSONString());
        String type = value.getString("type");
        // The payload is cast to a map; a non-map "data" value throws, and handleMessage catches
        // it.
        Map<String, Object> errorData = value.get("data") != null ? (Map<String, Object>) value.get("data") : null;
        // 仅上报消息命中 JS_ERROR_BLACKLIST 的异常
        if (errorData != null && errorData.containsKey("message")) {
            String errorMessage = (String) errorData.get("message");
            // reportFault runs before the error is added, so the serialized report's context does
            // not include the error that caused it.
            if (errorMessage != null && JS_ERROR_BLACKLIST.stream().anyMatch(errorMessage::contains)) {
                Map<String, Object> faultData = new HashMap<>();
                faultData.put("sessionId", this.sessionId);
                faultData.put("detectTs", currentTs);
                faultData.put("date", errorData);
                faultData.put("faultLastType", faultLastType);
                faultData.put("faultActive", faultActive.get());
                faultData.put("errorContext", errorRingBuffer);

                this.reportFault(type, faultData);
            }
        }
        // Every error, matched or not, enters the buffer and becomes context for later faults.
        this.maintainErrorBuffer(new ErrorCacheItem(type, errorData, currentTs));
        return "";
    }

    /**
     * webview不可见时重置心跳与故障状态，并清空错误缓冲区
     *
     * @param value     包含webviewVisible数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String webviewVisiable(JSONObject value, Long currentTs) {
        // Only an explicit false takes effect; true or a missing field leaves all state unchanged.
        Boolean visible = value.getBoolean("visible");
        if (Boolean.FALSE.equals(visible)) {
            log.info("project.getBasePath()={} --- webviewEventTracking Event: webviewVisiable, {}", project.getBasePath(), visible);
            // Clearing the heartbeat time stops the periodic check from reporting while the page
            // is hidden. The next heartbeat starts measuring again.
            this.lastHeartbeatTs = null;
            this.faultActive.set(false);
            this.errorRingBuffer.clear();
        }
        return "";
    }

    /**
     * 处理来自Web端的消息
     *
     * @param msg 来自Web端的原始消息字符串
     */
    public void handleMessage(String msg) {
        try {
            // 解析JSON消息
            JSONObject messageValue = JSONObject.parseObject(msg);
            // 使用前端传递的时间戳，如果不存在则使用当前时间
            Long currentTs = messageValue.getLong("timeStamp");
            // A front-end timestamp is compared with the local System.currentTimeMillis elsewhere,
            // so both clocks are assumed to agree.
            currentTs = currentTs == null ? System.currentTimeMillis() : currentTs;

            // 使用Map来分发事件，避免长串的if-else判断
            functionMap.get(messageValue.getString("type")).accept(messageValue, currentTs);
        } catch (Exception e) {
            // Parse errors, handler exceptions and types with no mapped handler all end here and
            // are only logged.
            log.info("project.getBasePath()={} --- handleMessage error {}", project.getBasePath(), e.getMessage());
        }
    }

    /**
     * 释放调度器资源。
     */
    public void destroy() {
        // Nothing can have been scheduled before init assigned the executor.
        if (scheduledExecutorService != null) {
            // This executor comes from AppExecutorUtil and is the application-wide scheduler, so
            // only this tracker's own tasks are cancelled and the executor keeps running.
            cancelTask(this.checkHeartbeatTask);
            cancelTask(this.dclTimeoutTask);
            cancelTask(this.loadTimeoutTask);
            cancelTask(this.frTimeoutTask);
        }
    }

    private static void cancelTask(Future<?> task) {
        if (task != null && !task.isDone()) {
            // cancel(false) lets a check that is already running finish instead of interrupting
            // it.
            task.cancel(false);
        }
    }

    /**
     * 统一上报故障入口：记录上一个故障类型，激活故障标志并调用 OTLP 进行上报。
     *
     * @param faultType   故障类型
     * @param data        故障相关数据（含错误上下文）
     */
    private void reportFault(String faultType, Map<String, Object> data) {
        // Every report updates faultLastType and faultActive, so later payloads and the crash
        // check see the newest fault type.
        this.faultLastType = faultType;
        this.faultActive.set(true);
        // The errorContext entry is replaced with the freshly pruned buffer, so reports never
        // carry entries older than 120 s at report time.
        data.put("errorContext", this.maintainErrorBuffer(null));
        log.info("project.getBasePath()={} --- webviewEventTracking report: type is " + faultType + ", with data: {}",
                project.getBasePath(), JSONObject.toJSONString(data));
        // The payload is serialized into the "detail" attribute at this point, so later changes to
        // the buffer do not alter a report already built.
        AttributesBuilder builder = Attributes.builder()
                .put("type", faultType)
                .put("scene", "")
                .put("detail", JSONObject.toJSONString(data))
                // 计算发生时间：当前时间戳 - startTs
                .put("elapsed_time", System.currentTimeMillis() - this.startTs);
        // Every fault kind is sent under the same event name; the "type" attribute tells them
        // apart.
        OtlpService.instance(this.project).handle("plugin.webview.exception", new OtlpContext().attributes(builder), this.project);
    }


    /**
     * 处理WebView日志事件
     *
     * @param value       包含WebView日志事件数据的JSON对象
     * @param currentTs 当前时间戳
     */
    private String webviewLog(JSONObject value, Long currentTs) {
        // Page log messages are only written at debug level and do not change any detection state.
        log.debug("project.getBasePath()={} --- webviewLog value: {}", project.getBasePath(), value);
        return "";
    }

    /**
     * Replaces the identifier used in later reports; data already sent keeps the old id.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
