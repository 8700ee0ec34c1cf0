/*
 * Wraps a set of prompt records as a count plus the list of records.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class PutCardPromptResponse {
    @JSONField(name = "count")
    private int count;

    /**
     * The Java field name differs from the JSON key prompts, so this annotation is what links the
     * two.
     */
    @JSONField(name = "prompts")
    private List<PutCardPrompt> putCardPrompts;

}
