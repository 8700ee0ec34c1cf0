/*
 * Keeps per-session state in a static FixedSizeMap keyed by session string. init creates or reuses
 * a context and sets its project. getInstance only looks a context up. removeProject drops the
 * entry. The remaining fields are plain Lombok-accessed state shared by whoever holds the context.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.java.agent.util.FixedSizeMap;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import io.opentelemetry.api.common.AttributesBuilder;

import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@Data
public class SessionContext {
    private static FixedSizeMap<String, SessionContext> sessionContexts = new FixedSizeMap<>(16);
    Project project;

    // Tool 请求计数
    int toolRequestCount = 0;

    // 总编译错误计数
    int totalCompileErrorNum = 0;

    // 初始测试文件
    PsiFile testFile;

    // 源代码方法
    PsiMethod sourceMethod;

    // 源代码文件
    PsiFile sourceFile;

    // 原始类
    PsiClass sourceClass;

    String traceId;
    String parentSpanId;
    String dtSessionId;
    String metricRequestId;
    String agentId;
    String testFilePath;
    private String testFileContent;

    long respTime = 0;

    int writeToolRequestTimes = 0;

    // 是否是 java 文件
    boolean isJavaFile;

    // 用户部门信息
    Function<String, String> userDepart;

    TriConsumer<String, String, Map<Object, Object>> finalAcceptDtSubAgentV2;
    TriConsumer<String, String, JSONObject> dotRequestDtSubAgentV2;
    PentConsumer<String, String, AttributesBuilder, String, String>
        otelDtagentCompleteV3;

    // 方法映射列表, 存储方法的名称和对应的 PsiMethod 对象列表
    private Map<String, List<PsiMethod>> methodPairMap = new HashMap<>();
    /**
     * Keyed by the PsiMethod object itself, whereas methodPairMap groups by name; both start empty
     * in each new context.
     */
    private Map<PsiMethod, List<PsiMethod>> methodPairs = new HashMap<>();

    /**
     * 按会话标识获取已初始化的上下文, 不存在时返回 null
     */
    public static SessionContext getInstance(String session) {
        return sessionContexts.get(session);
    }

    public static SessionContext init(String session, Project project) {
        // The default is built on every call; an existing context keeps its counters and fields
        // and only has its project replaced.
        SessionContext sessionContext = sessionContexts.getOrDefault(session, new SessionContext());
        sessionContext.setProject(project);
        // Stores a newly built context; for an existing one it rewrites the same entry.
        sessionContexts.put(session, sessionContext);
        return sessionContext;
    }

    /**
     * Removes the whole session context, not just the project, so getInstance finds nothing until
     * init runs again.
     */
    public static void removeProject(String session) {
        sessionContexts.remove(session);
    }

}
