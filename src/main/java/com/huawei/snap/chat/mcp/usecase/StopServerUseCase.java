/*
 * Stops a server by removing its id from the project's registry, and always reports true whatever
 * the removal did.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.intellij.openapi.project.Project;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StopServerUseCase {

    @Inject
    McpServerRegistry mcpServerRegistry;

    @Inject
    public StopServerUseCase() {
    }

    public boolean stopServer(Project project, String id) {
        mcpServerRegistry.removeServer(project, id);
        return true;
    }

}
