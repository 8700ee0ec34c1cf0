/*
 * Holds one code-review finding. Lombok generates the accessors, and equality and hashing use only
 * line and filePath, so two findings on the same line of the same file count as duplicates.
 */
package com.huawei.snap.chat.model.review;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = {"line", "filePath"})
public class ReviewComment {
    private String requestID;

    private int line;

    private String severity;

    private String categories;

    @JSONField(name = "review_comment")
    private String reviewComment;

    private String filePath;

    private boolean crossCheck=false;

    @Override
    public String toString() {
        // Builds a markdown link to file:/<path>/<line>, followed by the line, severity,
        // categories and comment text, and ends with a newline.
        return "【["+filePath+"](file:/"+filePath+"/"+line+")】"+
                "【"+line+"】行，级别【"+severity+"】，分类【"+categories+"】，检视意见为："+
                reviewComment+ "\n";
    }
}
