/*
 * Holds per-session state for a unit-test generation run in a static map keyed by session
 * identifier. init creates or reuses the entry and sets its project, getInstance looks it up, and
 * removeProject drops it. Between init and removeProject, callers read and write the counters, PSI
 * references, tracing identifiers and callback functions through the Lombok-generated accessors.
 */
package com.huawei.utcore.common.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.FixedSizeMap;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import io.opentelemetry.api.common.AttributesBuilder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 插件会话级别上下文信息，可以通过会话标识获得该上下文信息。该bean不持久化，只存于内存。
 * <p>不再使用时需要手动清除实例
 */
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class SessionContext {
    /**
     * Shared by every session through this static field, built with a capacity argument of 16;
     * lookups, inserts and removals all go through it.
     */
    private static FixedSizeMap<String, SessionContext> sessionContexts = new FixedSizeMap<>(16);

    /**
     * 当前的会话项目
     */
    Project project;

    /**
     * 工具请求次数
     */
    int toolRequestCount = 0;

    /**
     * 编译错误个数
     */
    int totalCompileErrorNum = 0;

    /**
     * 当前ut类对象PsiFile
     */
    PsiFile testFile;

    /**
     * 源代码method
     */
    PsiElement sourceMethod;

    /**
     * 源代码文件
     */
    PsiFile sourceFile;

    /**
     * 源代码class
     */
    PsiElement sourceClass;

    /**
     * 链路id
     */
    String traceId;

    /**
     * 链路spanID
     */
    String parentSpanId;

    /**
     * 链路sessionId
     */
    String dtSessionId;

    /**
     * metricRequestId
     */
    String metricRequestId;

    /**
     * agentId
     */
    String agentId;

    /**
     * 测试文件路径
     */
    String testFilePath;

    /**
     * ut生成后应答时间
     */
    long respTime = 0;

    /**
     * 写增量工具请求次数
     */
    int writeToolRequestTimes = 0;

    /**
     * 扩展字段，项目文件类型是否是java文件
     */
    boolean isJavaFile;

    /**
     * 扩展字段，查询用户部门的函数
     */
    Function<String, String> userDepart;

    /**
     * 最终会话回调的消费者函数
     */
    TriConsumer<String, String, Map<Object, Object>> finalAcceptDtSubAgentV2;

    /**
     * 点采集会话回调的消费者函数
     */
    TriConsumer<String, String, JSONObject> dotRequestDtSubAgentV2;

    /**
     * otel dtagent完成回调函数
     */
    PentConsumer<String, String, AttributesBuilder, String, String> otelDtagentCompleteV3;

    /**
     * 测试文件内容
     */
    private String testFileContent;

    /**
     * java文件method的键值
     */
    private Map<String, List<PsiElement>> methodPairMap = new HashMap<>();

    /**
     * java文件method的键值
     */
    private Map<PsiElement, List<PsiElement>> methodPairs = new HashMap<>();

    /**
     * 获取会话实例
     *
     * @param session 会话标识
     * @return 当前会话上下文
     */
    public static SessionContext getInstance(String session) {
        // Plain lookup by session key that creates nothing, so init must have registered the
        // context first.
        return sessionContexts.get(session);
    }

    /**
     * 初始化会话上下文
     *
     * @param session 会话标识
     * @param project 项目
     * @return 会话上下文
     */
    public static SessionContext init(String session, Project project) {
        // The default context is built on every call, even when the key is already present; in
        // that case it is discarded and the existing context keeps its counters and maps.
        SessionContext sessionContext = sessionContexts.getOrDefault(session, new SessionContext());
        sessionContext.setProject(project);
        // Writing back is needed for a newly built context, since getOrDefault does not insert it;
        // for an existing one it stores the same object again.
        sessionContexts.put(session, sessionContext);
        return sessionContext;
    }

    /**
     * 移除会话上下文
     *
     * @param session 会话标识
     */
    public static void removeProject(String session) {
        // Drops the entry for this session key, so the whole context is discarded, not only its
        // project field.
        sessionContexts.remove(session);
    }
}
