/*
 * Assembles the environment variables that a server child process is started with and merges them
 * into a ProcessBuilder before launch. buildEnvMap combines caller-supplied directories, config
 * paths, scenario, environment name and server credentials with fixed flags, and applyEnvironment
 * copies the result over the builder's inherited environment.
 */
package com.huawei.snap.chat.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebServerCommandBuilder {
    private WebServerCommandBuilder() {
    }

    public static void applyEnvironment(ProcessBuilder pb, String scenario, String logDir, String dataDir,
                                       boolean isProd, String pluginEnv,
                                       String kernelConfigDir, String opencodeConfig,
                                       String codeAgentFileName, String builtInConfigDir,
                                       String secureRandomPwd, String serverUsername) {
        Map<String, String> envMap = buildEnvMap(logDir, dataDir, isProd, pluginEnv, scenario,
            kernelConfigDir, opencodeConfig, codeAgentFileName, builtInConfigDir, secureRandomPwd, serverUsername);

        // Entries overwrite inherited variables of the same name and leave all others in place.
        // The process environment map rejects null values, so every string argument must be
        // non-null or this throws NullPointerException.
        pb.environment().putAll(envMap);
    }

    private static Map<String, String> buildEnvMap(String logDir, String dataDir, boolean isProd, String pluginEnv,
                                                   String scenario, String kernelConfigDir, String opencodeConfig,
                                                   String codeAgentFileName, String builtInConfigDir,
                                                   String secureRandomPwd, String serverUsername) {
        Map<String, String> envMap = new LinkedHashMap<>();
        envMap.put("KERNEL_LOG_DIR", logDir);
        envMap.put("KERNEL_DATA_DIR", dataDir);
        // Passed as the text "true" or "false".
        envMap.put("IS_PROD", String.valueOf(isProd));
        envMap.put("PLUGIN_ENV", pluginEnv);
        // open agent teams in web server
        envMap.put("AGENT_TEAMS_ENABLED", "true");
        envMap.put("OPENCODE_CHANNEL", "latest");

        // cleanup proxy env
        envMap.put("http_proxy", "");
        // Setting them to empty strings instead of omitting them overrides any proxy values
        // inherited from the parent process.
        envMap.put("https_proxy", "");

        envMap.put("SCENARIO", scenario);
        envMap.put("KERNEL_CONFIG_DIR", kernelConfigDir);
        envMap.put("OPENCODE_CONFIG", opencodeConfig);
        envMap.put("OPENCODE_CONFIG_FILE", codeAgentFileName);
        envMap.put("CODE_AGENT_IDLE_SHUTDOWN", "true");
        envMap.put("BUILT_IN_CONFIG_DIR", builtInConfigDir);
        envMap.put("OPENCODE_SERVER_PASSWORD", secureRandomPwd);
        envMap.put("OPENCODE_SERVER_USERNAME", serverUsername);
        return envMap;
    }
}
