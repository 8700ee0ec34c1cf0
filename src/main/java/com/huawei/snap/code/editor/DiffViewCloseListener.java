/*
 * Listens for editor tabs closing. When a chain diff tab closes, it disposes the DiffRequestPanel
 * cached for that tab and drops the tab's entry from the CodeAgentService path-to-diff map of the
 * closing project. The map key is the name of the first request producer in the closed file's
 * chain, so entries must be stored under that same name. An empty map, a missing entry or an entry
 * without a panel is logged and left unchanged.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.intellij.diff.DiffRequestPanel;
import com.intellij.diff.chains.DiffRequestChain;
import com.intellij.diff.chains.DiffRequestProducer;
import com.intellij.diff.editor.ChainDiffVirtualFile;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在diff界面标签关闭时，清理缓存的diffRequestPanel
 */
public class DiffViewCloseListener implements FileEditorManagerListener {
    private static final Logger log = LoggerFactory.getLogger(DiffViewCloseListener.class);

    @Override
    public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        Project project = source.getProject();

        // The name and DIFF file-type tests only widen this check. The next check still returns
        // unless the file is a ChainDiffVirtualFile, so a .diff file of another class is skipped.
        if (file.getName().contains(".diff") || file instanceof ChainDiffVirtualFile ||
                file.getFileType().getName().equals("DIFF")) {
            // 只有diff回显页面才持有请求链
            if (!(file instanceof ChainDiffVirtualFile)) {
                return;
            }
            ChainDiffVirtualFile chainDiffVirtualFile = (ChainDiffVirtualFile) file;
            // 获取到关闭的diff回显页面
            DiffRequestChain chain = chainDiffVirtualFile.getChain();
            // An empty chain throws IndexOutOfBoundsException here, and a first request that is
            // not a DiffRequestProducer throws ClassCastException.
            String name = ((DiffRequestProducer) chain.getRequests().get(0)).getName();

            // pathName -> diffMap, 全局缓存，方便控制diff框
            Map<String, Map<String, Object>> pathToDiffViewMap =
                    CodeAgentService.getInstance(project).getPathToDiffViewMap();
            if (pathToDiffViewMap.isEmpty()) {
                log.error("file close error, pathToDiffViewMap is null or empty");
                return;
            }

            // 获取到对应的diff缓存
            Map<String, Object> diffMap = pathToDiffViewMap.get(name);
            if (diffMap == null || diffMap.isEmpty()) {
                log.error("file close error, diffMap is null or empty");
                return;
            }

            // 获取diffRequestPanel, 执行dispose
            DiffRequestPanel disDiffRequestPanel = (DiffRequestPanel) diffMap.get("diffRequestPanel");
            // The panel is read under the fixed key "diffRequestPanel" and cast, so whatever fills
            // the map must use that key and type.
            if (disDiffRequestPanel == null) {
                log.error("file close error, disDiffRequestPanel is null");
                return;
            }
            // Dispose runs before the entry is removed, so an exception from dispose leaves the
            // entry in the map.
            disDiffRequestPanel.dispose();

            // 移除缓存的diff
            CodeAgentService.getInstance(project).getPathToDiffViewMap().remove(name);
        }
    }

    /**
     * Selection changes need no cleanup; only closing a tab frees a cached panel.
     */
    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
    }
}
