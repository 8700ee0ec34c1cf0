/*
 * Sets up and drives OpenTelemetry export of log records and spans over OTLP/HTTP, using static
 * state shared by the whole plugin. createOpenTelemetry reads the user identity, builds a resource
 * of service attributes, and creates batching log and span providers whose exporters get freshly
 * signed auth headers from DynamicAuthHeadersSupplier on each request. The log providers are held
 * in static fields and reached through getLogRecordBuilder, which builds the SDK lazily when it is
 * missing. The logRecord overloads add trace context to a log record and emit it; the update and
 * set methods change the resource values, which only take effect when the SDK is rebuilt. Helpers
 * provide attribute sets, timestamps, a bounded attribute cache and the TLS setup.
 */
package com.huawei.codeelf.common.otlp;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;
import com.intellij.openapi.project.ProjectManager;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.logs.LogLimits;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.IdGenerator;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * OpenTelemetry utility class with auto-refresh Authorization header support
 * <p>
 * Usage example:
 * <pre>
 * OtlpUtil.init(owner, serviceName, serviceVersion, component);
 * </pre>
 */
public class OtlpUtil {

    private static final Logger log = LoggerFactory.getLogger(OtlpUtil.class);

    /**
     * Default session ID
     */
    public static final String DEFAULT_SESSION_ID = "default_" + UUID.randomUUID().toString().replaceAll("-", "");

    /**
     * Lifecycle ID
     */
    private static String pluginLifecycleId = UUID.randomUUID().toString();

    /**
     * Owner of release
     */
    private static String processOwner;

    /**
     * User domainId
     */
    private static String domainId;

    /**
     * Service name
     */
    private static String serviceName = "CodeAgent3.0";

    /**
     * Service version
     */
    private static String serviceVersion = PluginInfoUtils.getPluginVersion();

    /**
     * Service component library
     */
    private static String serviceComponent = "JetBrains";

    /**
     * OpenTelemetry SDK
     */
    private static OpenTelemetrySdk openTelemetry;

    /**
     * Held outside the SDK object because the SDK is built only with the tracer provider; every
     * log path goes through this field, and a rebuild replaces both fields.
     */
    private static SdkLoggerProvider loggerProvider;
    private static SdkTracerProvider tracerProvider;

    /**
     * Session attributes cache
     */
    private static Map<String, AttributesBuilder> attributesMap = createFixedSizeMap(100);

    /**
     * Initialize OpenTelemetry with custom configuration
     *
     * @param processOwner Owner of release
     */
    public static void init(String processOwner, String serviceName, String serviceVersion, String serviceComponent) {
        log.info("OTLP init start - serviceVersion: {}, serviceName: {}, serviceComponent: {}, endpoint: {}",
                serviceVersion, serviceName, serviceComponent, EnvUtils.getPropertyBySite(EnvPropertiesKey.MAMMOTH_OPENTELEMETRY_URL));

        // The four values are stored before the build so the resource created below picks them up;
        // processOwner may still be replaced by setUserInfo during the build.
        setProcessOwner(processOwner);
        setServiceName(serviceName);
        setServiceVersion(serviceVersion);
        setServiceComponent(serviceComponent);
        try {
            openTelemetry = createOpenTelemetry();
            log.info("OTLP init completed successfully");
        } catch (Exception e) {
            // A failed build is only logged, so openTelemetry keeps its earlier value, and when
            // that is null the next getOpenTelemetry call tries the build again.
            log.error("OTLP init failed - Error: {}", e.getMessage(), e);
        }
    }

    public static OpenTelemetrySdk getOpenTelemetry() {
        if (Objects.isNull(openTelemetry)) {
            // Built lazily on first use when init has not run or its build failed.
            openTelemetry = createOpenTelemetry();
        }
        return openTelemetry;
    }

    private static OpenTelemetrySdk createOpenTelemetry() {
        // set user info first
        setUserInfo();

        // Create Resource (common attributes)
        Resource resource = Resource.getDefault()
                .merge(Resource.create(Attributes.builder()
                        .put("process.owner", processOwner)
                        .put("service.name", serviceName)
                        .put("service.version", serviceVersion)
                        .put("service.component", serviceComponent)
                        .put("domainId", domainId)
                        .build()));

        // Both exporters share one SSL context and trust manager built from the JVM default trust
        // store.
        SSLContext sslContext = createDefaultSSLContext();
        X509TrustManager trustManager = createDefaultTrustManager();

        // Build Log exporter with dynamic auth headers
        String logsUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.MAMMOTH_OPENTELEMETRY_URL) + "/v1/logs";
        OtlpHttpLogRecordExporter logExporter = OtlpHttpLogRecordExporter.builder()
                .setEndpoint(logsUrl)
                .setHeaders(new DynamicAuthHeadersSupplier(logsUrl))
                .setSslContext(sslContext, trustManager) // Use custom SSL context and trust manager
                .build();

        // Build BatchLogRecordProcessor
        BatchLogRecordProcessor logProcessor = BatchLogRecordProcessor.builder(logExporter)
                .setMaxExportBatchSize(512)
                .setMaxQueueSize(2048)
                .setExporterTimeout(Duration.ofSeconds(60))
                .setScheduleDelay(Duration.ofSeconds(20))
                .build();

        // Log limits are built but not applied to the logger provider
        LogLimits.builder()
                .setMaxNumberOfAttributes(128)
                .setMaxAttributeValueLength(1024)
                .build();

        loggerProvider = SdkLoggerProvider.builder()
                .setResource(resource)
                .addLogRecordProcessor(logProcessor)
                .build();

        // Create Trace Exporter with dynamic auth headers
        String tracesUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.MAMMOTH_OPENTELEMETRY_URL) + "/v1/traces";
        OtlpHttpSpanExporter spanExporter = OtlpHttpSpanExporter.builder()
                .setEndpoint(tracesUrl)
                .setHeaders(new DynamicAuthHeadersSupplier(tracesUrl))
                .setSslContext(sslContext, trustManager) // Use custom SSL context and trust manager
                .build();

        // Spans wait up to 60 seconds between exports, in batches of up to 512 and with at most
        // 2048 queued.
        BatchSpanProcessor spanProcessor = BatchSpanProcessor.builder(spanExporter)
                .setMaxExportBatchSize(512)
                .setMaxQueueSize(2048)
                .setScheduleDelay(Duration.ofSeconds(60))
                .setExporterTimeout(Duration.ofSeconds(30))
                .build();
        tracerProvider = SdkTracerProvider.builder()
                .setResource(resource)
                .addSpanProcessor(spanProcessor)
                .build();

        log.info("OpenTelemetrySdk init end, logs url: {}, trace url: {}",
                logsUrl, tracesUrl);

        // The returned SDK carries only the tracer provider; logs use the static loggerProvider
        // set above.
        return OpenTelemetrySdk.builder().setTracerProvider(tracerProvider).build();
    }

    public static SpanContext context(String traceId, String spanId) {
        // A null or malformed ID is replaced with a random one, so context(null, null) yields a
        // fresh trace of 32 hex digits and a span of 16 hex digits.
        traceId = TraceId.isValid(traceId) ? traceId : IdGenerator.random().generateTraceId();
        spanId = SpanId.isValid(spanId) ? spanId : IdGenerator.random().generateSpanId();
        // Marked as sampled so records and child spans tied to this context are kept rather than
        // filtered out.
        return SpanContext.create(traceId, spanId, TraceFlags.getSampled(), TraceState.getDefault());
    }

    public static Tracer getTracer(String name) {
        return getOpenTelemetry().getTracer(name);
    }

    public static io.opentelemetry.api.logs.Logger getLog(String name) {
        // Needs loggerProvider to have been built already, since this does not trigger the lazy
        // build that getLogRecordBuilder does.
        return loggerProvider.get(name);
    }

    public static LogRecordBuilder getLogRecordBuilder(String name) {
        // Called only for its side effect of building the providers when they are still missing.
        getOpenTelemetry();
        return loggerProvider.get(name).logRecordBuilder();
    }

    /**
     * Log record with trace context propagation
     *
     * @param sessionId  session ID
     * @param name       事件名称
     * @param attributes 事件属性
     */
    public static void logRecord(
            String sessionId,
            String name,
            AttributesBuilder attributes) {
        // Each call gets a new random trace and span, so separate calls are not linked to each
        // other.
        Context context = Context.current().with(Span.wrap(context(null, null)));
        logRecord(name, createEventAttributes(name, sessionId, attributes), context, null).emit();
        // The logged JSON shows only the caller's attributes, not the event name, timestamp and
        // session ID added by createEventAttributes.
        log.info("OTLP log sending successful - Event name: {}, Data structure: {}",
                name, JSONObject.toJSONString(attributes.build()));
    }

    public static void logRecord(
            String sessionId,
            String name,
            AttributesBuilder attributes,
            String traceId,
            String parentSpanId) {
        // 1. 创建父 SpanContext
        SpanContext parentSpanContext = SpanContext.create(
                traceId,
                parentSpanId,
                TraceFlags.getSampled(),
                TraceState.getDefault()
        );
        Span parentSpan = Span.wrap(parentSpanContext);

        // The child span below shares the given trace ID and records the full attribute set as a
        // span event as well as in the log record.
        Tracer tracer = getTracer("DTAgent");
        // 2. 使用父 Span 创建子 Span
        Span span = tracer.spanBuilder("DTAgent-Session")
                .setParent(Context.current().with(parentSpan)) // 设置父 Span
                .setSpanKind(SpanKind.INTERNAL) // 设置 Span 类型
                .startSpan(); // 开始子 Span
        // 3. 激活子 Span
        try (Scope scope = span.makeCurrent()) {
            // 4. 创建日志上下文
            Context context = Context.current().with(Span.wrap(context(traceId, parentSpanId)));

            // 5. 构建事件属性并记录 Span 事件
            AttributesBuilder attributesBuilder = createEventAttributes(name, sessionId, attributes);
            Attributes finalAttributes = attributesBuilder.build();
            span.addEvent("dtagent.complete", finalAttributes);
            // 6. 记录日志
            logRecord(name, finalAttributes, context, null).emit();
            log.info("OTLP log sending successful - Event name: {}, Data structure: {}",
                    name, JSONObject.toJSONString(attributes.build()));
        } finally {
            // Ended in finally so the span is closed and queued for export even when building or
            // emitting the record throws.
            span.end();
            // The SDK is rebuilt only when the service name or component differs from the
            // defaults. The replaced providers are shut down, which exports what they still hold
            // and stops their threads.
            if (!"CodeAgent3.0".equals(serviceName) || !"JetBrains".equals(serviceComponent)) {
                // Captured before the rebuild because createOpenTelemetry overwrites both static
                // fields.
                SdkLoggerProvider oldLoggerProvider = loggerProvider;
                SdkTracerProvider oldTracerProvider = tracerProvider;
                setServiceName("CodeAgent3.0");
                setServiceComponent("JetBrains");
                openTelemetry = createOpenTelemetry();
                oldLoggerProvider.shutdown();
                oldTracerProvider.shutdown();
            }
        }
    }

    /**
     * 根据 session record log record
     */
    public static void logRecord(OtlpContext session) {
        // Every failure is caught and logged, so telemetry errors never reach the caller.
        try {
            // Check if OpenTelemetry is initialized
            if (openTelemetry == null) {
                log.warn("OpenTelemetry not initialized, skipping logRecord - Event name: {}, Session ID: {}",
                        session.getEventName(), session.getSessionId());
                return;
            }
            // No endpoint is configured, so there is nowhere to export to and the record is
            // dropped.
            if (StringUtils.isBlank(EnvUtils.getPropertyBySite(EnvPropertiesKey.MAMMOTH_OPENTELEMETRY_URL))) {
                log.error("OTLP endpoint is empty, skipping logRecord - Event name: {}, Session ID: {}",
                        session.getEventName(), session.getSessionId());
                return;
            }

            log.info("OTLP logRecord start - Event name: {}, Session ID: {}, Trace ID: {}, Endpoint: {}",
                    session.getEventName(), session.getSessionId(), session.getTraceId(),
                    EnvUtils.getPropertyBySite(EnvPropertiesKey.MAMMOTH_OPENTELEMETRY_URL));

            // logRecord with trace context
            Context context = Context.current().with(Span.wrap(context(session.getTraceId(), session.getSpanId())));
            // The event name serves as the logger scope, and the session's attributes are sent as
            // they are, without the event.name and session.id keys added by createEventAttributes.
            logRecord(session.getEventName(), session.getAttributes(), context, null).emit();
            log.info("OTLP log emitted successfully - Event name: {}, Session ID: {}, Trace ID: {}",
                    session.getEventName(), session.getSessionId(), session.getTraceId());
        } catch (Exception e) {
            log.error("OTLP logRecord error - Event name: {}, Session ID: {}, Trace ID: {}, Endpoint: {}, Error: {}",
                    session.getEventName(), session.getSessionId(), session.getTraceId(),
                    EnvUtils.getPropertyBySite(EnvPropertiesKey.MAMMOTH_OPENTELEMETRY_URL), e.getMessage(), e);
        }
    }

    /**
     * Fills in timestamp, context, body and attributes but does not emit; callers call emit() on
     * the result. A null body becomes an empty string.
     */
    private static LogRecordBuilder logRecord(String scopeName, AttributesBuilder attributes, Context context, String body) {
        LogRecordBuilder logRecord = getLogRecordBuilder(scopeName);
        logRecord.setTimestamp(Instant.now());
        logRecord.setContext(context);
        logRecord.setBody(Objects.isNull(body) ? "" : body);
        logRecord.setAllAttributes(attributes.build());
        return logRecord;
    }

    /**
     * Same as the overload above for attributes that are already built, so the exact set can also
     * be reused for a span event.
     */
    private static LogRecordBuilder logRecord(String scopeName, Attributes attributes, Context context, String body) {
        LogRecordBuilder logRecord = getLogRecordBuilder(scopeName);
        logRecord.setTimestamp(Instant.now());
        logRecord.setContext(context);
        logRecord.setBody(Objects.isNull(body) ? "" : body);
        logRecord.setAllAttributes(attributes);
        return logRecord;
    }

    /**
     * Create event attributes
     *
     * @param eventName  Event name
     * @param sessionId  session ID
     * @param attributes Event content
     * @return Attributes
     */
    public static AttributesBuilder createEventAttributes(
            String eventName,
            String sessionId,
            AttributesBuilder attributes) {
        // The caller's attributes are added last, so a key they share with the fields above wins;
        // a caller attribute session.id with value x gives x in the result.
        return Attributes.builder()
                .put("event.name", eventName)
                .put("event.timestamp", dateFormat())
                .put("session.id", sessionId)
                .putAll(attributes.build());
    }

    /**
     * Create configuration information
     *
     * @return configuration attributes
     */
    public static Attributes createConfigLogAttributes() {
        return Attributes.builder()
                .put("client_version", PluginInfoUtils.getIdeaVersion())
                .put("ide_type", "jetbrains")
                .put("platform_info", SystemInfoUtil.getOSArchitecture())
                .put("os_info", SystemInfoUtil.getOSName())
                .put("shell_program", "")
                .put("project_root", ProjectManager.getInstance().getDefaultProject().getBasePath())
                .build();
    }

    /**
     * Create system information
     *
     * @return system attributes
     */
    public static Attributes createSystemLogAttributes() {
        return Attributes.builder()
                .put("os.name", SystemInfoUtil.getOSName())
                .put("os.version", SystemInfoUtil.getOSVersion())
                .put("os.arch", SystemInfoUtil.getOSArchitecture())
                .put("memory.all", SystemInfoUtil.getTotalMemory())
                .put("memory.used", SystemInfoUtil.getUsedMemory())
                .put("memory.ide", SystemInfoUtil.getIdeUsedMemory())
                .put("memory.plugin", SystemInfoUtil.getPluginUsedMemory())
                .put("cpu.ide", SystemInfoUtil.getIdeUsedCpu())
                .put("cpu.plugin", SystemInfoUtil.getCpuModelWindows())
                .put("cpu", SystemInfoUtil.getCpuModelWindows())
                .put("ide.projects.num", Arrays.toString(ProjectManager.getInstance().getOpenProjects()))
                .build();
    }

    /**
     * Update process owner
     *
     * @param owner Owner of process
     */
    public static void updateProcessOwner(String owner) {
        // Objects.equals treats two nulls as equal, so an unchanged owner, null included, skips
        // the rebuild.
        if (Objects.equals(owner, processOwner)) {
            return;
        }
        setProcessOwner(owner);
        openTelemetry = createOpenTelemetry();
    }

    public static void updateServiceName(String serviceName) {
        setServiceName(serviceName);
        // Unlike updateProcessOwner, this and the methods below rebuild the SDK on every call,
        // even when the value has not changed.
        openTelemetry = createOpenTelemetry();
    }

    public static void updateServiceComponent(String setServiceComponent) {
        setServiceComponent(setServiceComponent);
        openTelemetry = createOpenTelemetry();
    }

    public static void updateServiceVersion(String serviceVersion) {
        setServiceVersion(serviceVersion);
        openTelemetry = createOpenTelemetry();
    }

    public static void setUserInfo() {
        if (VersionUtil.isInternal()) {
            // Internal builds keep an owner set earlier and fall back to the login user name only
            // when it is null; the domain ID then mirrors the owner.
            processOwner = Objects.isNull(processOwner) ? LoginService.getInstance().getUserName() : processOwner;
            domainId = processOwner;
        } else {
            // Other builds always take both values from the login service, replacing any owner
            // passed to init or updateProcessOwner.
            processOwner = LoginService.getInstance().getUserIdForHC();
            domainId = LoginService.getInstance().getDomainIdForHC();
        }
    }

    /**
     * Re-create OpenTelemetry
     */
    public static void reCreateOpenTelemetry() {
        // Pending batches are flushed first so records queued in the old providers are pushed
        // before they are replaced.
        close();
        openTelemetry = createOpenTelemetry();
    }

    public static AttributesBuilder getAttribute(String name) {
        // Returns the same builder for a name on every call until that name is evicted, so
        // attributes added through it accumulate.
        return attributesMap.computeIfAbsent(name, k -> Attributes.builder());
    }

    /**
     * Create a fixed size map with capacity constraints
     *
     * @param maxSize Maximum number of entries
     * @param <K>     Key type
     * @param <V>     Value type
     * @return A thread-safe map with size limits
     */
    public static <K, V> Map<K, V> createFixedSizeMap(final int maxSize) {
        // The synchronized wrapper also guards computeIfAbsent, so concurrent callers of
        // getAttribute share one builder per name.
        return Collections.synchronizedMap(new LinkedHashMap<K, V>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insertion in insertion order: with maxSize 100, adding the
                // 101st distinct key makes size 101 and removes the key inserted first; reads do
                // not refresh an entry's position.
                return size() > maxSize;
            }
        });
    }

    /**
     * Format the current time as an ISO-8601 instant
     */
    public static String dateFormat() {
        // ISO_INSTANT prints UTC with a trailing Z and shows fractional seconds only when they are
        // non-zero.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(System.currentTimeMillis()));
    }

    /**
     * Format the given epoch milliseconds as an ISO-8601 instant
     */
    public static String dateFormat(long time) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(time));
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime() {
        Date date = new Date();
        LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Uses the system's local time zone and drops milliseconds, unlike dateFormat.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return localDateTime.format(formatter);
    }

    /**
     * 获取使用系统默认信任库的信任管理器
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            log.error("Failed to create trust manager", e);
        }
        // Reached when no X509 manager is found or the factory setup fails.
        return null;
    }

    private static SSLContext createDefaultSSLContext() {
        X509TrustManager trustManager = createDefaultTrustManager();
        TrustManager[] trustManagers = new TrustManager[]{trustManager};
        SSLContext sslContext = null;
        try {
            // The protocol is fixed to TLS 1.2; on failure the error is logged and null is
            // returned.
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, SecureRandom.getInstanceStrong());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            log.error("Failed to create SSL context", e);
        }
        return sslContext;
    }

    /**
     * Flush pending logs and spans
     */
    public static void close() {
        try {
            if (loggerProvider != null) {
                // forceFlush only starts the flush and its result is not awaited, so this can
                // return before the export finishes; both providers stay usable afterwards.
                loggerProvider.forceFlush();
            }
            if (tracerProvider != null) {
                tracerProvider.forceFlush();
            }
            log.info("OTLP shutdown completed");
        } catch (Exception e) {
            log.error("OTLP shutdown failed", e);
        }
    }

    // Getters and Setters
    public static String getPluginLifecycleId() {
        return pluginLifecycleId;
    }

    public static void setProcessOwner(String processOwner) {
        // The setters only store values; they take effect in the resource at the next
        // createOpenTelemetry call.
        OtlpUtil.processOwner = processOwner;
    }

    public static void setDomainId(String domainId) {
        OtlpUtil.domainId = domainId;
    }

    public static void setServiceName(String serviceName) {
        OtlpUtil.serviceName = serviceName;
    }

    public static void setServiceVersion(String serviceVersion) {
        OtlpUtil.serviceVersion = serviceVersion;
    }

    public static void setServiceComponent(String serviceComponent) {
        OtlpUtil.serviceComponent = serviceComponent;
    }

    public static String getServiceComponent() {
        return serviceComponent;
    }

    /**
     * Supplier implementation for generating headers with authorization token
     */
    public static class DynamicAuthHeadersSupplier implements Supplier<Map<String, String>> {
        /**
         * URL the signature is computed for; each exporter has its own supplier with its own logs
         * or traces URL.
         */
        private final String targetUrl;

        public DynamicAuthHeadersSupplier(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        @Override
        public Map<String, String> get() {
            try {
                Map<String, String> headers = new HashMap<>();
                // The request signed here carries no body, because the exporter produces the
                // protobuf payload later, so the signature does not cover the payload.
                headers.put("X-Sdk-Content-Sha256", "UNSIGNED-PAYLOAD");
                headers.put("Content-Type", "application/x-protobuf");

                HttpRequest httpRequest = HttpRequest.newBuilder()
                        .withMethod(HttpMethod.POST)
                        .withEndpoint(targetUrl)
                        .addHeaders(headers)
                        .build();
                // A new client is built on each call using the current proxy settings, so proxy
                // changes apply from the next export.
                DefaultHttpClient httpClient =
                        new DefaultHttpClient(ProxyHelper.getProxyConfigFromSetting());
                AbstractCredentials credentials =
                        CommonUtil.initCredential(CredentialType.GLOBAL);
                // Signing blocks on the returned future; the signed request's headers are what the
                // exporter then sends.
                httpRequest = (HttpRequest) credentials.processAuthRequest(httpRequest, httpClient).get();

                // Convert Map<String, List<String>> to Map<String, String>
                Map<String, String> headersMap = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : httpRequest.getHeaders().entrySet()) {
                    // Headers with several values are joined with commas, so the values a and b
                    // become "a,b".
                    headersMap.put(entry.getKey(), String.join(",", entry.getValue()));
                }
                return headersMap;
            } catch (Exception e) {
                log.error("Signature failed: {}", e.getMessage());
            }
            // On any failure an empty map is returned, so that export goes out without auth
            // headers rather than failing inside the supplier.
            return new HashMap<>();
        }
    }
}
