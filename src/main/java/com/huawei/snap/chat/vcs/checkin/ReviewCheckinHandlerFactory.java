/*
 * Creates a new ReviewCheckinHandler for each commit panel and passes it the panel's project and
 * the panel itself, which the handler later reads for the selected files.
 */
package com.huawei.snap.chat.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;

import org.jetbrains.annotations.NotNull;

/**
 * 代码review工厂类
 *
 */
public class ReviewCheckinHandlerFactory extends CheckinHandlerFactory {
    @Override
    @NotNull
    public CheckinHandler createHandler(@NotNull CheckinProjectPanel panel, @NotNull CommitContext commitContext) {
        return new ReviewCheckinHandler(panel.getProject(), panel);
    }
}
