/*
 * Carries one common PDU entry from the policy bundle: a pdu, a task and the account list read
 * from "pdu_accounts".
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class CommonPduAccount {
    @JSONField(name = "pdu")
    private String pdu;

    @JSONField(name = "task")
    private String task;

    @JSONField(name = "pdu_accounts")
    private List<String> pduAccounts;
}
