/*
 * Callback that receives a signal type, a metric type name and an attribute builder to report.
 */
package com.huawei.codeelf.common.otlp.service;

import io.opentelemetry.api.common.AttributesBuilder;

public interface ReportCallback {
    void report(String singalType, String metricTypeName, AttributesBuilder attributesBuilder);
}
