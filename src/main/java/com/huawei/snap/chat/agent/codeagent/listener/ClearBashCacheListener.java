/*
 * Runs when the IDE is closing. It kills every background bash process whose id the code agent
 * service holds for the current project, empties that id collection, and then clears the bash
 * utility cache.
 */
package com.huawei.snap.chat.agent.codeagent.listener;

import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huaweicloud.devspore.tools.util.BashUtils;
import com.huaweicloud.devspore.tools.util.KillProcessor;
import com.intellij.ide.AppLifecycleListener;

/**
 * 清理后台bash进程
 */
public class ClearBashCacheListener implements AppLifecycleListener {
    @Override
    public void appClosing() {
        KillProcessor kill = new KillProcessor(ProjectUtils.getCurrentProject());
        kill.killAllProcess(CodeAgentService.getInstance(ProjectUtils.getCurrentProject()).bashPids);
        // The ids are cleared only after the kill call has used them, so no tracked process is
        // lost before being killed.
        CodeAgentService.getInstance(ProjectUtils.getCurrentProject()).bashPids.clear();
        BashUtils.clearCache();
    }
}
