/*
 * Line range of a search hit, bound to start_line and end_line in JSON; Lombok supplies both
 * constructors and the accessors.
 */
package com.huawei.snap.chat.agent.askagent.codemate.model.searchfile;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
public class SearchFileLine {
    /**
     * -1 marks a bound that the JSON did not supply.
     */
    @JSONField(name = "start_line")
    private int startLine = -1;
    @JSONField(name = "end_line")
    private int endLine = -1;
}
