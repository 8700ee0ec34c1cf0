/*
 * Describes one prompt record as a bean whose snake_case JSON keys map onto camelCase fields, with
 * Lombok supplying accessors, a builder and both constructors, so it can be built in code or
 * filled by deserialization.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class PutCardPrompt {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "value")
    private String value;

    /**
     * Primitive int fields such as this one read as 0 when their key is absent from the JSON.
     */
    @JSONField(name = "open_level")
    private int openLevel;

    @JSONField(name = "created_user_id")
    private String createdUserId;

    @JSONField(name = "created_user_name")
    private String createdUserName;

    @JSONField(name = "view_num")
    private int viewNum;

    @JSONField(name = "used_num")
    private int usedNum;

    @JSONField(name = "like_num")
    private int likeNum;

    @JSONField(name = "dislike_num")
    private int dislikeNum;

    /**
     * Typed as Object, so whatever value arrives under feedback_type is kept in whatever form
     * fastjson produces.
     */
    @JSONField(name = "feedback_type")
    private Object feedbackType;

    @JSONField(name = "status")
    private String status;

    @JSONField(name = "project_id")
    private String projectId;

    @JSONField(name = "placeholders")
    private String placeholders;

    /**
     * Lombok names this boolean's accessors isFavorite() and setFavorite(), and the explicit key
     * keeps the JSON name is_favorite.
     */
    @JSONField(name = "is_favorite")
    private boolean isFavorite;
}
