/*
 * Maps each constant to an action or menu-group identifier string, which getType returns.
 */
package com.huawei.codeelf.common.model;

public enum ActionIdEnum {

    CODE_REVIEW_ACTION_ID("code.chat.review"),

    INCREMENTAL_CODE_REVIEW_ACTION_ID("code.chat.incremental.review"),

    GENERATE_XTS_ACTION_ID("code.chat.generateXTS"),

    GENERATE_HARMONY_UT_ACTION("code.chat.generateharmonyut"),

    GENERATE_UX_ACTION_ID("com.huawei.snap.chat.ux.ability.GenerateUxAction"),

    LOCAL_RETRIEVAL_ACTION("com.huawei.snap.chat.action.LocalRetrievalAction"),

    HARMONY_GROUP_ID("com.huawei.CodeArtsSnap.intellij.right.menu.harmonyOS"),

    HARMONY_COMMENT_ID("com.huawei.CodeArtsSnap.intellij.right.menu.harmony.comment"),

    HARMONY_EXPLAIN_ID("com.huawei.CodeArtsSnap.intellij.right.menu.harmony.explain"),

    STORY_TO_CODE_ACT("story.to.code.act");

    /**
     * Identifier strings either take a dotted "code.chat." form or use a fully qualified class or
     * menu path.
     */
    private final String type;

    ActionIdEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
