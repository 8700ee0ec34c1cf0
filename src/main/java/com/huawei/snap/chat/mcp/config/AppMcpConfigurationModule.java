/*
 * Supplies the MCP settings file location and binds three interfaces to their implementations for
 * the dependency graph. sourceUri resolves the current project's base path, falling back to the
 * JVM working directory, then appends the settings directory and file name. Each @Binds method
 * makes its interface resolve to the concrete class it names, scoped as a singleton.
 */
package com.huawei.snap.chat.mcp.config;

import com.huawei.codeelf.common.util.Constants;
import com.huawei.snap.chat.mcp.ProjectUtil;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepositoryImpl;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.repository.McpServerRegistryImpl;
import com.huawei.snap.chat.mcp.source.McpConfigurationSource;
import com.huawei.snap.chat.mcp.source.McpFileConfigurationSourceImpl;
import com.intellij.openapi.project.Project;

import dagger.Binds;
import dagger.Provides;

import java.io.File;
import java.net.URI;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

/**
 * Dagger Module for providing MCP
 */
@dagger.Module
public abstract class AppMcpConfigurationModule {
    /**
     * ConfigChangeListener derives the path it watches from sourceUri, so renaming this file
     * changes both where settings are read and which file changes are noticed.
     */
    private static final String FILE_NAME = "mcp_settings.json";

    /**
     * Provides the MCP source file's URI
     * In real scenarios, it will be mcp_settings.json under the project's MCP settings directory
     *
     * @return the file URI of the real source file
     */
    @Provides
    @Named("sourceUri")
    public static URI sourceUri() {
        Project project = ProjectUtil.getProject();
        String basePath;
        // A missing project or a blank base path falls back to the user.dir system property, so
        // the path is never built from a null base.
        if (project == null || StringUtils.isBlank(project.getBasePath())) {
            basePath = System.getProperty("user.dir");
        } else {
            basePath = project.getBasePath();
        }
        // The three parts are joined by plain concatenation with no separators added here, e.g.
        // base "/home/u/proj" gives "/home/u/proj" + MCP_SETTINGS_DIR + "mcp_settings.json".
        String mcpSettingsPath = basePath + Constants.MCP_SETTINGS_DIR + FILE_NAME;
        return new File(mcpSettingsPath).toURI();
    }

    @Binds
    @Singleton
    abstract McpConfigurationSource provideSource(McpFileConfigurationSourceImpl impl);

    @Binds
    @Singleton
    abstract McpConfigurationRepository provideRepo(McpConfigurationRepositoryImpl impl);

    @Binds
    @Singleton
    abstract McpServerRegistry provideRegistry(McpServerRegistryImpl impl);
}
