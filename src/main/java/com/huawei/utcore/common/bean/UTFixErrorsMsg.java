/*
 * Holds one error record: its start line and column, the raw error text and a processed message,
 * and JSON deserialization skips any unknown properties.
 */
package com.huawei.utcore.common.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 自动修复的部分错误信息
 *
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class UTFixErrorsMsg {
    private int startErrorLineNum;
    private String errorInfo;
    private int startErrorColNum;
    private String processedErrorMsg;
}
