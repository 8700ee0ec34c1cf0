/*
 * Reads and writes the project's mcp_settings.json. Its path is rebuilt from the current project's
 * base path on each call rather than taken from the injected URI. Reading goes straight to disk,
 * while saving goes through the IDE's document for the file, so open editors and the file stay in
 * step.
 */
package com.huawei.snap.chat.mcp.source;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.huawei.codeelf.common.util.Constants;
import com.huawei.snap.chat.mcp.ProjectUtil;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.util.IdeaUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDocumentManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

public class McpFileConfigurationSourceImpl extends BaseMcpConfigurationSource {

    private static final String FILE_NAME = "mcp_settings.json";

    @Inject
    public McpFileConfigurationSourceImpl(@Named("sourceUri") URI uri) {
        super(uri);
    }

    @Override
    public String getRawResponse() throws IOException {
        // A missing file is reported as an empty server map instead of an error.
        URI currentSourceUri = getCurrentSourceUri();
        if (Files.exists(Path.of(currentSourceUri))) {
            return Files.readString(Path.of(currentSourceUri));
        }

        return "{\"mcpServers\": {}}";
    }

    @Override
    public void saveConfiguration(McpServersConfiguration config) {
        Project project = IdeaUtil.getCurrentProject();
        VirtualFileManager virtualFileManager = VirtualFileManager.getInstance();
        URI currentUri = getCurrentSourceUri();
        // Refreshing first lets the IDE see a file created outside it. If the file still isn't
        // found, or it has no document, nothing is written.
        VirtualFile configVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(currentUri));
        if (configVirtualFile != null) {
            Document document = FileDocumentManager.getInstance().getDocument(configVirtualFile);
            if (document != null) {
                // The new content is config.toString() with its line separators normalized. The
                // document is committed and then saved, so the text reaches disk.
                document.setText(StringUtil.convertLineSeparators(config.toString()));
                PsiDocumentManager.getInstance(project).commitDocument(document);
                FileDocumentManager.getInstance().saveDocument(document);
            }
        }
    }

    @Override
    public String getConfigPath() {
        return getCurrentSourceUri().getPath();
    }

    private URI getCurrentSourceUri() {
        Project project = ProjectUtil.getProject();
        String basePath = project.getBasePath();
        // The parts are joined by plain concatenation, so MCP_SETTINGS_DIR must start and end with
        // a path separator for the result to point inside the project directory.
        String mcpSettingsPath = basePath + Constants.MCP_SETTINGS_DIR + FILE_NAME;
        return new File(mcpSettingsPath).toURI();
    }

    @Override
    public boolean hasConfig() {
        URI currentSourceUri = getCurrentSourceUri();
        // Only the file's presence on disk is checked, not whether its content parses.
        return Files.exists(Path.of(currentSourceUri));
    }
}
