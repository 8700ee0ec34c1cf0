/* The IDE's non-blocking read actions (ReadAction.nonBlocking), which the core leaves out: the computation runs in a
   read action on the executor given to submit, and its result goes to the finishOnUiThread callback on the event
   thread. */
package host;

import com.intellij.openapi.application.AppUIExecutor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.AsyncExecutionService;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;

import org.jetbrains.concurrency.CancellablePromise;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs a non-blocking read action once, in a plain read action on the given executor; the promise
 * completes after the finishOnUiThread callback, if one was set, has run via invokeLater.
 */
final class HostAsyncExecution extends AsyncExecutionService {
    @Override
    protected AppUIExecutor createWriteThreadExecutor(ModalityState modalityState) {
        throw new UnsupportedOperationException("the host has no write-thread executor");
    }

    @Override
    protected <T> NonBlockingReadAction<T> buildNonBlockingReadAction(Callable<? extends T> computation) {
        return new Action<>(computation, null);
    }

    private record Action<T>(Callable<? extends T> computation, Consumer<? super T> finish)
        implements NonBlockingReadAction<T> {
        /**
         * The condition is ignored in this stub, whereas the IDE cancels the computation once it
         * holds.
         */
        @Override
        public NonBlockingReadAction<T> expireWhen(BooleanSupplier expireCondition) {
            return this;
        }

        @Override
        public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction) {
            return new Action<>(computation, uiThreadAction);
        }

        /**
         * The objects are ignored in this stub, whereas the IDE cancels an earlier submitted
         * action whose objects are equal.
         */
        @Override
        public NonBlockingReadAction<T> coalesceBy(Object... equality) {
            return this;
        }

        @Override
        public CancellablePromise<T> submit(Executor backgroundThreadExecutor) {
            Promise<T> promise = new Promise<>();
            backgroundThreadExecutor.execute(() -> {
                try {
                    T result = ReadAction.compute(computation::call);
                    if (finish == null) {
                        promise.complete(result);
                        return;
                    }
                    ApplicationManager.getApplication().invokeLater(() -> {
                        finish.accept(result);
                        promise.complete(result);
                    });
                } catch (Throwable e) {
                    promise.completeExceptionally(e);
                }
            });
            return promise;
        }
    }

    private static final class Promise<T> extends CompletableFuture<T> implements CancellablePromise<T> {
    }
}
