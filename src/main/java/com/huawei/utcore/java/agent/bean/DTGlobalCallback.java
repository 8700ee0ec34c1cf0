/*
 * Process-wide registry of static callback hooks, most of them taking the IntelliJ Project as
 * their first argument. Other code installs a hook with a static setter and later fetches it with
 * the matching getter to invoke it. Each field is null until something assigns it, so a hook must
 * be set before a caller reads and invokes it. Because the fields are static, one assignment is
 * shared by every project in the process, and setting a hook again replaces the earlier one for
 * all of them.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.QuadConsumer;
import com.huawei.utcore.common.bean.TriConsumer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

@Data
public class DTGlobalCallback {
    @Getter
    @Setter
    static Function<String, String> userDepart;

    @Getter
    @Setter
    static Function<Project, String> chatId;

    @Getter
    @Setter
    static Function<Project, Boolean> isInit;

    @Getter
    @Setter
    static Consumer<Project> setDone;

    @Getter
    @Setter
    static Consumer<Project> askPlan;

    @Getter
    @Setter
    static Consumer<Project> createSession;

    @Getter
    @Setter
    static Consumer<Project> dotCodeBase;

    @Getter
    @Setter
    static BiConsumer<Project, String> sendMessage;

    @Getter
    @Setter
    static BiConsumer<Project, String> addQuestion;

    @Getter
    @Setter
    static QuadConsumer<Project, String, String, String> showDiff;

    @Getter
    @Setter
    static TriConsumer<Project, JSONObject, String> procedureMessage;

    @Getter
    @Setter
    static TriConsumer<Project, String, String> setMessages;

    @Getter
    @Setter
    static TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync;

    @Getter
    @Setter
    static TriConsumer<Project, String, Map<Object, Object>> finalAcceptDtSubAgent;

    @Getter
    @Setter
    static TriConsumer<Project, String, JSONObject> dotRequestDtSubAgent;

    @Getter
    @Setter
    static QuadConsumer<Project, VirtualFile, JSONObject, String> createListener;

    @Getter
    @Setter
    static PentConsumer<Project, String, Pair<String, String>, String, Map<Object, Object>> diffAccept;

    @Getter
    @Setter
    static QuadConsumer<Project, String, String, Map<Object, Object>> finalAccept;

    @Getter
    @Setter
    static PentConsumer<Project, String, String, JSONObject, Long> dotRequest;
}
