/* Part of the host stand-in: the IDE runs a background task on a pooled thread with a progress indicator and its
   callbacks on the event dispatch thread; the core's progress manager needs the IDE's progress windows for that. */
package host;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.CoreProgressManager;

import javax.swing.SwingUtilities;

public final class HostProgressManager extends CoreProgressManager {
    @Override
    public void run(Task task) {
        Runnable body = () -> {
            Throwable failure = null;
            boolean canceled = false;
            try {
                runProcess(() -> task.run(new EmptyProgressIndicator()), new EmptyProgressIndicator());
            } catch (ProcessCanceledException e) {
                canceled = true;
                Host.print("task", "\"" + task.getTitle() + "\" canceled");
            } catch (Throwable e) {
                failure = e;
                Host.print("error", "task \"" + task.getTitle() + "\": " + e);
            }
            Throwable thrown = failure;
            boolean wasCanceled = canceled;
            SwingUtilities.invokeLater(() -> {
                try {
                    if (thrown != null) {
                        task.onThrowable(thrown);
                    } else if (wasCanceled) {
                        task.onCancel();
                    } else {
                        task.onSuccess();
                    }
                } finally {
                    task.onFinished();
                }
            });
        };
        if (task.isModal()) {
            body.run();
        } else {
            com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().execute(body);
        }
    }
}
