/*
 * Holds one commit's state, id, diff, author, time and message, with each JSON key pinned for
 * fastjson; Lombok generates accessors, equality, toString, an all-arguments constructor and a
 * builder.
 */
package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Builder
public class CommitInfo {

    /**
     * The pinned name keeps the key "isCommitted" instead of one derived from the generated
     * isCommitted() getter.
     */
    @JSONField(name = "isCommitted")
    private boolean isCommitted;

    @JSONField(name = "commitId")
    private String commitId;

    @JSONField(name = "commitDiff")
    private String commitDiff;

    @JSONField(name = "commitAuthor")
    private String commitAuthor;

    @JSONField(name = "commitTime")
    private long commitTime;

    @JSONField(name = "commitMessage")
    private String commitMessage;

}
