/* Stand-in for the IntelliJ Platform's CheckinHandler (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.util.PairConsumer;

/** Takes part in a commit: may add an options panel and may stop the commit before it runs. */
public abstract class CheckinHandler {
    public enum ReturnResult {
        COMMIT, CANCEL, CLOSE_WINDOW
    }

    public ReturnResult beforeCheckin(CommitExecutor executor, PairConsumer<Object, Object> additionalDataConsumer) {
        return ReturnResult.COMMIT;
    }

    public RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
        return null;
    }
}
