/*
 * Tracks, per editor, the request in flight, its current suggestion result and the last result,
 * stored as user data on the editor under three keys. Injected-language editor windows are
 * unwrapped to their host editor first so all fragments share one state. A typical flow registers
 * a request with storeProcessingRequest, stores its suggestions with storeRequestResult only if it
 * is still the registered one, may refresh them through updateCacheRequestResult starting from the
 * last result, and ends with cancelRequest, which moves the current result into the last slot and
 * clears the others. The mutating methods are synchronized on the single application-level
 * instance.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor状态管理
 */
@Service
public final class EditorStatusService {
    private static final Logger log = LoggerFactory.getLogger(EditorStatusService.class);
    private static final Key<EditorRequestResult> KEY_PROCESSING_RESULT = Key.create("spirit.editorRequest");
    private static final Key<EditorRequest> KEY_PROCESSING_REQUEST = Key.create("spirit.processingRequest");
    private static final Key<EditorRequestResult> KEY_LAST_PROCESSING_RESULT = Key.create("spirit.last.editorRequest");

    /**
     * Application-level service, so one instance serves every project and editor.
     */
    public static EditorStatusService getInstance() {
        return ApplicationManager.getApplication().getService(EditorStatusService.class);
    }

    /**
     * 清空该Editor的补齐
     *
     * @param editor editor
     */
    public synchronized void cancelRequest(Editor editor) {
        if (editor == null) {
            return;
        }
        if (editor instanceof EditorWindow) {
            // Keys are always read and written on the host editor.
            editor = ((EditorWindow) editor).getDelegate();
        }
        EditorRequest processingRequest = KEY_PROCESSING_REQUEST.get(editor);
        if (processingRequest != null) {
            processingRequest.cancel();
        }
        // Keeps the result so getLastRequestResult and updateCacheRequestResult can still use it
        // after cancellation.
        KEY_LAST_PROCESSING_RESULT.set(editor, KEY_PROCESSING_RESULT.get(editor));
        KEY_PROCESSING_REQUEST.set(editor, null);
        KEY_PROCESSING_RESULT.set(editor, null);
    }

    /**
     * 记录当前Editor上正在进行处理的请求
     *
     * @param editor editor
     * @param request 待记录的请求
     */
    public synchronized void storeProcessingRequest(Editor editor, EditorRequest request) {
        if (editor instanceof EditorWindow) {
            editor = ((EditorWindow) editor).getDelegate();
        }
        // Cancels the request if the editor is disposed before it finishes.
        EditorUtil.disposeWithEditor(editor, request::cancel);
        log.info("store editor :{} ==> {}", editor.hashCode(), request.hashCode());
        EditorRequest processingRequest = KEY_PROCESSING_REQUEST.get(editor);
        // Only one request may run per editor: the previous one is cancelled before being
        // replaced.
        if (processingRequest != null) {
            processingRequest.cancel();
        }
        KEY_PROCESSING_REQUEST.set(editor, request);
    }

    /**
     * 记录editor请求当前已上屏的内容
     *
     * @param editor editor
     * @param request 待记录的请求
     * @param completions 当前已上屏的内容
     * @param refresh 是否追加到已有的建议之后
     * @return 是否记录成功
     */
    public synchronized boolean storeRequestResult(Editor editor, EditorRequest request,
                                                   List<ReformatCompletion> completions, boolean refresh) {
        // A cancelled request never publishes results.
        if (request.isCancelled()) {
            return false;
        }

        if (editor instanceof EditorWindow) {
            editor = ((EditorWindow) editor).getDelegate();
        }

        EditorRequest processingRequest = KEY_PROCESSING_REQUEST.get(editor);
        // Rejects results when a different request has since been registered for this editor; with
        // no registered request the result is accepted.
        if (processingRequest != null && processingRequest.getRequestId() != request.getRequestId()) {
            return false;
        }

        EditorRequestResult requestResult = new EditorRequestResult(request);
        // refresh merges through addSolutions, capped at five entries; otherwise the list is taken
        // as given.
        if (refresh) {
            requestResult.addSolutions(completions);
        } else {
            requestResult.setSolutions(completions);
        }
        KEY_PROCESSING_RESULT.set(editor, requestResult);
        // The last-result slot is updated too, so a later updateCacheRequestResult starts from
        // this list.
        KEY_LAST_PROCESSING_RESULT.set(editor, KEY_PROCESSING_RESULT.get(editor));
        return true;
    }

    /**
     * 更新常用补全缓存内容
     *
     * @param editor editor
     * @param request 待记录的请求
     * @param completions 当前已上屏的内容
     * @return 是否记录成功
     */
    public synchronized boolean updateCacheRequestResult(Editor editor, EditorRequest request,
                                                         List<ReformatCompletion> completions) {
        if (request.isCancelled()) {
            return false;
        }

        // The host editor keys the state, but the original editor is still passed to
        // updateSolutions below for its project and cache update.
        Editor hostEditor = editor instanceof EditorWindow ? ((EditorWindow) editor).getDelegate() : editor;

        EditorRequestResult lastRequestResult = KEY_LAST_PROCESSING_RESULT.get(hostEditor);
        EditorRequestResult requestResult = new EditorRequestResult(request);
        // Copies list, index and original list from the last result so updateSolutions can keep
        // the user's current pick; with no last result it falls back to setSolutions.
        if (lastRequestResult != null) {
            requestResult.setCompletions(lastRequestResult.getCompletions());
            requestResult.setIndex(lastRequestResult.getIndex());
            requestResult.setOriginCompletions(lastRequestResult.getOriginCompletions());
        }
        requestResult.updateSolutions(editor, completions);
        // Only the current slot is replaced; the last-result slot keeps the earlier object.
        KEY_PROCESSING_RESULT.set(hostEditor, requestResult);
        return true;
    }

    /**
     * 获取当前Editor上正在处理的请求对象
     *
     * @param editor editor
     * @return 正在处理的请求对象
     */
    public Optional<EditorRequest> getProcessingRequest(Editor editor) {
        if (editor instanceof EditorWindow) {
            editor = ((EditorWindow) editor).getDelegate();
        }
        // Reads the request from the stored result rather than from the processing-request key, so
        // a request registered but without results yet gives empty.
        EditorRequestResult result = KEY_PROCESSING_RESULT.get(editor);
        if (result == null) {
            return Optional.empty();
        }
        return Optional.of(result.getRequest());
    }

    /**
     * 获取当前Editor上正在处理的请求结果
     *
     * @param editor editor
     * @return 正在处理的请求结果
     */
    public Optional<EditorRequestResult> getRequestResult(Editor editor) {
        if (editor instanceof EditorWindow) {
            editor = ((EditorWindow) editor).getDelegate();
        }
        EditorRequestResult result = KEY_PROCESSING_RESULT.get(editor);
        if (result == null) {
            return Optional.empty();
        }
        return Optional.of(result);
    }

    /**
     * 获取当前Editor上最后一次处理的请求结果
     *
     * @param editor editor
     * @return 最后一次处理的请求结果
     */
    public Optional<EditorRequestResult> getLastRequestResult(Editor editor) {
        if (editor instanceof EditorWindow) {
            editor = ((EditorWindow) editor).getDelegate();
        }
        // This slot survives cancelRequest, unlike the one read by getRequestResult.
        EditorRequestResult result = KEY_LAST_PROCESSING_RESULT.get(editor);
        if (result == null) {
            return Optional.empty();
        }
        return Optional.of(result);
    }
}
