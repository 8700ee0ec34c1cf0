package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.project.Project;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use case for opening the MCP configuration file.
 * This class is responsible for creating the MCP configuration file if it doesn't exist
 * and opening it in the editor.
 */
@Singleton
public class OpenConfigFileUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(OpenConfigFileUseCase.class);

    /**
     * Constructor with dependency injection.
     */
    @Inject
    public OpenConfigFileUseCase() {
    }

    /**
     * Handle the webview message to open the MCP configuration file.
     * 
     * @param message The webview message
     * @return The extension message (null in this case)
     */
    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) {
        // Without a project there is no project service to locate the config file, so nothing is
        // opened.
        if (project == null) {
            return null;
        }
        // A null result means the file could not be found or created, and the editor is left
        // untouched.
        File configFile = McpProjectService.getInstance(project).checkAndCreateConfigFile();

        if (configFile != null) {
            FileUtils.openFileToEditor(project, configFile);
        }

        // Opening the file sends nothing back to the webview.
        return null;
    }
}
