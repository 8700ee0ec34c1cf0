/*
 * Lombok data holder for turn and session credit totals plus a ratio flag.
 */
package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * credits VO
 */
@Data
public class CreditsVO {

    private double turnCredits;
    private double sessionCredits;
    private boolean hasRatio;
}
