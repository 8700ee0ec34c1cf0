/*
 * Holds the correlation data for one telemetry event: trace and span IDs, session and run
 * identifiers, an event name and a builder of attributes. Setters return the same instance so
 * calls can be chained, and a blank trace ID passed to traceId leaves the current one in place.
 * getOrCreateContext turns the stored IDs into an OpenTelemetry Context once and caches it, while
 * span starts a real span and overwrites the IDs, the context and the span with its values.
 * Per-event Record entries are kept in recordMap, where the first record stored for an event name
 * is the one kept.
 */
package com.huawei.codeelf.common.otlp;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.IdGenerator;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OtlpContext {
    public String traceId;
    public String spanId;
    public String sessionId;
    public String installationId;
    public String promptId;
    public String agentRunId;
    public int pid;
    /**
     * Set when the object is created; attributes() resets it, so it reflects the last time the
     * attribute builder was replaced.
     */
    public Long dataTime = System.currentTimeMillis();
    public String scopeName;
    public String eventName;
    public Context context;
    /**
     * Starts as an empty builder so attributes can be added without any setup; attributes()
     * replaces it as a whole rather than merging into it.
     */
    public AttributesBuilder attributes = Attributes.builder();
    public Map<String, AttributesBuilder> attributesMap;
    public Map<String, Record> recordMap;
    public Span span;

    public OtlpContext traceId(String id) {
        // Null, empty or whitespace-only input keeps the previous value, so traceId("  ") on an
        // object holding a trace ID leaves that ID unchanged.
        this.traceId = StringUtils.isBlank(id) ? this.traceId : id;
        return this;
    }

    public OtlpContext spanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    public OtlpContext eventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public OtlpContext sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public OtlpContext attributes(AttributesBuilder attributes) {
        this.attributes = attributes;
        // Replacing the attributes counts as new data, so the timestamp moves to now.
        this.dataTime = System.currentTimeMillis();
        return this;
    }

    public OtlpContext pid(int pid) {
        this.pid = pid;
        return this;
    }

    public Record record(String eventName, AttributesBuilder attribute) {
        // Only the first call for a given event name stores a Record; a later call with the same
        // name returns that stored Record with its original builder and timestamp, and the builder
        // passed in is ignored.
        return this.recordMap.computeIfAbsent(eventName, k -> new OtlpContext.Record(eventName, attribute));
    }

    public Context getOrCreateContext() {
        // Once a context exists it is returned as is, so later changes to traceId or spanId are
        // not seen here until span() replaces the context.
        if (this.context != null) {
            return this.context;
        } else {
            // Missing or malformed IDs are replaced with random ones and written back to the
            // fields, so the getters return the IDs that the context actually carries.
            this.traceId = TraceId.isValid(this.traceId) ? this.traceId : IdGenerator.random().generateTraceId();
            this.spanId = SpanId.isValid(this.spanId) ? this.spanId : IdGenerator.random().generateSpanId();
            // Span.wrap produces a non-recording span that only carries the IDs, so records tied
            // to this context share the trace without any span being exported.
            this.context = Context.current().with(Span.wrap(OtlpUtil.context(this.traceId, this.spanId)));
            return this.context;
        }
    }

    public OtlpContext span(String spanName) {
        Tracer tracer = OtlpUtil.getTracer("codeagent");
        SpanBuilder spanBuilder = tracer.spanBuilder(spanName);
        // The new span takes its parent from Context.current() rather than from the stored IDs, so
        // a trace ID set earlier through traceId() is overwritten below unless that same trace is
        // already current.
        Span item = spanBuilder.startSpan();
        this.spanId = item.getSpanContext().getSpanId();
        this.traceId = item.getSpanContext().getTraceId();
        context = Context.current().with(item);
        // The span is started but not ended here; it stays open until something ends the instance
        // returned by getSpan().
        this.span = item;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getPromptId() {
        return promptId;
    }

    public String getAgentRunId() {
        return agentRunId;
    }

    public int getPid() {
        return pid;
    }

    public Long getDataTime() {
        return dataTime;
    }

    public String getScopeName() {
        return scopeName;
    }

    public String getEventName() {
        return eventName;
    }

    public Context getContext() {
        return context;
    }

    public AttributesBuilder getAttributes() {
        return attributes;
    }

    public Map<String, AttributesBuilder> getAttributesMap() {
        return attributesMap;
    }

    public Map<String, OtlpContext.Record> getRecordMap() {
        return recordMap;
    }

    public Span getSpan() {
        return span;
    }

    public OtlpContext() {
    }

    public OtlpContext(
            String traceId,
            String spanId,
            String sessionId,
            String installationId,
            String promptId,
            String agentRunId,
            int pid,
            Long dataTime,
            String scopeName,
            String eventName,
            Context context,
            AttributesBuilder attributes,
            Map<String, AttributesBuilder> attributesMap,
            Map<String, OtlpContext.Record> recordMap,
            Span span
    ) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.sessionId = sessionId;
        this.installationId = installationId;
        this.promptId = promptId;
        this.agentRunId = agentRunId;
        this.pid = pid;
        this.dataTime = dataTime;
        this.scopeName = scopeName;
        this.eventName = eventName;
        this.context = context;
        this.attributes = attributes;
        this.attributesMap = attributesMap;
        this.recordMap = recordMap;
        this.span = span;
    }

    /**
     * One named event with its attributes, stamped with its creation time; the setters change the
     * name, scope or builder but never the timestamp.
     */
    public static class Record {
        public String scopeName;
        public String eventName;
        public Long dataTime;
        public AttributesBuilder attribute;


        public Record(String eventName, AttributesBuilder attribute) {
            this.eventName = eventName;
            this.attribute = attribute;
            this.dataTime = System.currentTimeMillis();
        }

        public Record scopeName(String scopeName) {
            this.scopeName = scopeName;
            return this;
        }

        public Record eventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Record attribute(AttributesBuilder attribute) {
            this.attribute = attribute;
            return this;
        }

        public String getScopeName() {
            return scopeName;
        }

        public String getEventName() {
            return eventName;
        }

        public Long getDataTime() {
            return dataTime;
        }

        public AttributesBuilder getAttribute() {
            return this.attribute;
        }

    }


}
