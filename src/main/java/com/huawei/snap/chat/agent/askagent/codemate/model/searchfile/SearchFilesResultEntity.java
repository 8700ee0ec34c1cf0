/*
 * Groups the search hits found in one file: the file path and its list of SearchFileContent
 * fragments, bound to file_path and file_result. Both constructors exist so JSON libraries and
 * callers can build it.
 */
package com.huawei.snap.chat.agent.askagent.codemate.model.searchfile;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchFilesResultEntity {
    @JSONField(name = "file_path")
    private String filePath;
    @JSONField(name = "file_result")
    private List<SearchFileContent> fileResult;

    public SearchFilesResultEntity(String filePath, List<SearchFileContent> fileResult) {
        this.filePath = filePath;
        this.fileResult = fileResult;
    }

    public SearchFilesResultEntity() {
    }
}
