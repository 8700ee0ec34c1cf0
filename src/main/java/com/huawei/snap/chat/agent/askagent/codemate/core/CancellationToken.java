package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Cancellation token for aborting tool execution.
 */
public class CancellationToken {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final List<Consumer<Void>> listeners = new CopyOnWriteArrayList<>();

    private String chatId;

    /**
     * Check if cancellation has been requested.
     */
    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Request cancellation.
     * This will notify all registered listeners.
     */
    public void cancel() {
        // compareAndSet makes cancel idempotent: listeners run at most once, even under concurrent
        // calls.
        if (cancelled.compareAndSet(false, true)) {
            // Notify listeners
            listeners.forEach(listener -> {
                try {
                    listener.accept(null);
                } catch (Exception e) {
                    // Ignore listener failures so the rest are still notified
                }
            });
        }
    }

    /**
     * Throw CancellationException if cancelled.
     * Use this to check cancellation at safe points.
     */
    public void throwIfCancelled() throws CancellationException {
        if (cancelled.get()) {
            throw new CancellationException("Operation was cancelled");
        }
    }

    /**
     * Register a listener to be notified on cancellation.
     * If already cancelled, the listener is called immediately.
     */
    public void onCancelled(Consumer<Void> listener) {
        // There is a gap between this check and the add: if cancel runs in between, the listener
        // is added after notification and never called.
        if (cancelled.get()) {
            listener.accept(null);
        } else {
            listeners.add(listener);
        }
    }

    /**
     * Create a new cancellation token.
     */
    public static CancellationToken create() {
        return new CancellationToken();
    }

    /**
     * Create a fresh, uncancelled token for callers that do not cancel.
     */
    public static CancellationToken none() {
        // Same as create(): every call returns a new token that can itself be cancelled.
        return new CancellationToken();
    }

    /**
     * Exception thrown when an operation is cancelled.
     */
    public static class CancellationException extends RuntimeException {
        private static final long serialVersionUID = 8458212827409243067L;

        public CancellationException(String message) {
            super(message);
        }
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public AtomicBoolean getCancelled() {
        return cancelled;
    }

    /**
     * This returns the live list, so callers can add or remove listeners directly, which bypasses
     * the immediate-call check in onCancelled.
     */
    public List<Consumer<Void>> getListeners() {
        return listeners;
    }

    public String getChatId() {
        return chatId;
    }
}
