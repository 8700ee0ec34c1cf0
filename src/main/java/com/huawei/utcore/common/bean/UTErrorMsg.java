/*
 * Carries one error reported for a generated unit test. Its line number and text fields bind from
 * JSON, with unknown properties ignored, while errorMethod is left out of JSON.
 */
package com.huawei.utcore.common.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.intellij.psi.PsiMethod;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * ut 错误信息体
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class UTErrorMsg {
    private int lineNum;
    private String errorLine;
    private String errorInfo;
    private String errorMsg;
    // 记录是哪个测试方法发生了报错
    @JsonIgnore
    private PsiMethod errorMethod;
}
