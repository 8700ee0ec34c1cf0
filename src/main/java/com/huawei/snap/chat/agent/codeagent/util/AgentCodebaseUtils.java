/*
 * Builds a project memory record on a background thread. It lists the non-hidden top-level entries
 * of the project directory, infers a tech stack from known build files at the root, and posts the
 * record as JSON, with the user's token, to the memory service. Nothing is sent when the project
 * has no base path or the service URL is blank, and a failed post is only logged.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.BuildMemory;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent 代码库相关处理：收集项目结构与技术栈，构建项目记忆
 */
public final class AgentCodebaseUtils {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseUtils.class);

    /**
     * 根目录下的构建文件 -> 技术栈
     */
    private static final Map<String, String> TECH_STACK_FILES = new LinkedHashMap<>();

    static {
        // The insertion order of this LinkedHashMap fixes the order of the detected stacks;
        // several may match, e.g. pom.xml and package.json give [Java/Maven, JavaScript/Node].
        TECH_STACK_FILES.put("pom.xml", "Java/Maven");
        TECH_STACK_FILES.put("build.gradle", "Java/Gradle");
        TECH_STACK_FILES.put("build.gradle.kts", "Kotlin/Gradle");
        TECH_STACK_FILES.put("go.mod", "Go");
        TECH_STACK_FILES.put("package.json", "JavaScript/Node");
        TECH_STACK_FILES.put("oh-package.json5", "ArkTS/HarmonyOS");
        TECH_STACK_FILES.put("requirements.txt", "Python");
        TECH_STACK_FILES.put("CMakeLists.txt", "C/C++");
    }

    private AgentCodebaseUtils() {
    }

    /**
     * 在后台收集项目的根目录结构与技术栈，发送到项目记忆服务；未配置服务地址时只记录日志
     *
     * @param project 项目
     */
    public static void executeBuildMemory(@NotNull Project project) {
        // Runs on the shared application executor so that file listing and the network call stay
        // off the caller's thread; the returned future is not kept.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            String basePath = project.getBasePath();
            if (basePath == null) {
                return;
            }
            // listFiles returns null when the path is not a readable directory; the structure list
            // then stays empty, but tech stack detection still runs.
            File[] children = new File(basePath).listFiles();
            List<String> fileStructure = new ArrayList<>();
            List<String> techStack = new ArrayList<>();
            if (children != null) {
                // Sorting by File order gives a stable listing instead of one that depends on file
                // system order.
                Arrays.sort(children);
                for (File child : children) {
                    if (!child.getName().startsWith(".")) {
                        // Directories get a trailing slash, e.g. src/ next to pom.xml;
                        // dot-prefixed entries such as .git are skipped.
                        fileStructure.add(child.isDirectory() ? child.getName() + "/" : child.getName());
                    }
                }
            }
            TECH_STACK_FILES.forEach((file, tech) -> {
                // The contains check keeps one entry per stack name in case two files map to the
                // same stack.
                if (new File(basePath, file).isFile() && !techStack.contains(tech)) {
                    techStack.add(tech);
                }
            });
            LoginService loginService = LoginService.getInstance();
            BuildMemory buildMemory = new BuildMemory(loginService.getUserId(), project.getLocationHash(),
                project.getName(), fileStructure, techStack, loginService.getToken());
            String url = TsBotServiceUtil.getBuildMemoryUrl();
            // Without a configured URL the collected stack is only logged, and the record is not
            // sent.
            if (StringUtils.isBlank(url)) {
                log.info("build memory url is not configured, project {} tech stack: {}", project.getName(), techStack);
                return;
            }
            Map<String, String> headers = new HashMap<>();
            // The token travels both in the x-auth-token header and inside the JSON body.
            headers.put("x-auth-token", buildMemory.getUserToken());
            try {
                OkHttpUtil.post(url, headers, OkHttpUtil.getRequestBody(JSON.toJSONString(buildMemory)));
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace.
                log.error("build memory failed: {}", e.getMessage());
            }
        });
    }
}
