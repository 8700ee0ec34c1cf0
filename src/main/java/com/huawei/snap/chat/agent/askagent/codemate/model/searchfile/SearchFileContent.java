/*
 * Holds one search hit, a text fragment plus its line range, under snake_case JSON names; Jackson
 * skips unknown properties.
 */
package com.huawei.snap.chat.agent.askagent.codemate.model.searchfile;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchFileContent {
    @JSONField(name = "file_content")
    private String fileContent;
    @JSONField(name = "line_range")
    private SearchFileLine lineRange;
}
