/*
 * Lombok data holder for model credit pricing: integer input and output bounds, with ratio,
 * prices, status and display texts kept as strings.
 */
package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * ModelCredit VO
 */
@Data
public class ModelCreditVO {

    private int inputFrom;
    private int inputTo;
    private int outputFrom;
    private int outputTo;
    private String ratio;
    private String inputPrice;
    private String outputPrice;
    private String cachePrice;
    private String status;
    private String ratioDisplay;
    private String beforeRatioDisplay;
}
