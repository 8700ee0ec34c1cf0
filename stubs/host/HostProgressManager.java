/*
 * Part of the host stand-in: the IDE's progress manager for background tasks. The core's manager runs a background
 * task only under an IDE frame; here it runs on a pooled thread, then its callbacks on the UI thread, as in the IDE.
 */
package host;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import javax.swing.SwingUtilities;

final class HostProgressManager extends CoreProgressManager {
    @Override
    public void run(Task task) {
        if (task.isModal()) {
            super.run(task);
            return;
        }
        AppExecutorUtil.getAppExecutorService().execute(() -> {
            ProgressIndicator indicator = new EmptyProgressIndicator();
            Throwable failure = null;
            try {
                runProcess(() -> task.run(indicator), indicator);
            } catch (Throwable e) {
                failure = e;
            }
            Throwable error = failure;
            SwingUtilities.invokeLater(() -> {
                if (error instanceof ProcessCanceledException || indicator.isCanceled()) {
                    task.onCancel();
                } else if (error != null) {
                    task.onThrowable(error);
                } else {
                    task.onSuccess();
                }
                task.onFinished();
            });
        });
    }
}
