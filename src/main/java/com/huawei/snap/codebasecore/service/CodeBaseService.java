package com.huawei.snap.codebasecore.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.codebasecore.model.CodeBaseSettingPageInfo;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Code base service provides basic interfaces
 *
 */
public interface CodeBaseService {
    /**
     * Get CodeBaseService service singleton instance
     *
     * @see CodeBaseService
     * @return CodeBaseService service instance
     */
    static CodeBaseService getInstance() {
        // A single application-wide service; each method takes the project to act on.
        return ApplicationManager.getApplication().getService(CodeBaseService.class);
    }

    /**
     * Get current project code base id
     *
     * @param project current project
     * @return Code base id or null if no code base can use
     */
    default String getCodebaseId(Project project) {
        // May return null when no code base can be used for the project.
        return CodeBaseKernelUtil.queryCodeBaseId(project);
    }

    /**
     * Ids of the codebases of this project: the baseline codebase first, then the personal one
     */
    default List<String> getCodebaseIdList(Project project) {
        return CodeBaseKernelUtil.queryCodeBaseIdList(project);
    }

    /**
     * Check whether the system input text is a codebase
     *
     * @param project current project
     * @param taskParameters systemInputText parameters
     * @return task result
     */
    default int checkIsCodebase(Project project, java.util.Map<String, Object> taskParameters) {
        // The default always returns 0; implementations give their own result.
        return 0;
    }

    /**
     * Call localcore to get relatedfunctions for vector
     *
     * @param project current project
     * @param args codebase search args
     * @return localcore paths
     */
    JSONArray localcoreRelatedFunctions(Project project, JSONArray args);

    /**
     * Call localcore checkRemoteVectorStoreStatus for vector
     *
     * @param project current project
     * @param codebaseId codebase id
     * @param baseUrl base url
     * @return localcore object
     */
    CodeBaseSettingPageInfo checkRemoteVectorStoreStatus(Project project, String codebaseId, String baseUrl);

    /**
     * Whether under login, vector is proper and remote(team) codebase can use
     *
     * @param project current project
     * @return true if can use remote codebase
     */
    default boolean checkCodebaseSearchEnable(Project project) {
        // By default remote search is off unless an implementation overrides this.
        return false;
    }

    /**
     * Filter chains result
     *
     * @param project current project
     * @param result remote result
     * @return filter result
     */
    List<JSONObject> filterChainsResult(Project project, List<Object> result);

    /**
     * Whether under login, vector is proper and remote(team) codebase can use
     *
     * @param project current project
     * @return Whether support team code base
     */
    boolean isCodeBaseEnabled(Project project);

    /**
     * Get project local change file to call localcore to index,
     * if no files need to do the index, will do nothing, otherwise do the index
     *
     * @param project current project
     * @param isIncrease is only codebase increase index
     */
    default void executeIndex(Project project, boolean isIncrease) {
    }

    /**
     * Execute codebase push index
     *
     * @param project current project
     */
    default void executeCodeBasePushIndex(Project project) {
    }

    /**
     * Get codebase push task status
     *
     * @param project Current project
     */
    default void getCodeBasePushTaskStatus(Project project) {
    }

    /**
     * Update codebase progress
     *
     * @param project Current project
     */
    default void updateCodebaseProgress(Project project) {
    }

    /**
     * Query git branch info
     *
     * @param project Current project
     */
    default void queryBranch(Project project) {
    }

    /**
     * Whether to use codebase search under chat
     *
     * @param project current project
     * @return whether use codebase search
     */
    default boolean checkCodeAgentCodebaseSearchEnable(Project project) {
        // Chat search follows the general search check unless overridden.
        return checkCodebaseSearchEnable(project);
    }

    /**
     * Filter baseline&personal search result
     *
     * @param project current project
     * @param baselineSearchResult baseline search result
     * @param personalSearchResult personal search result
     * @return filter result
     * */
    default List<List<JSONObject>> filterBaselineAndPersonalSearchResult(Project project, List<Object> baselineSearchResult, List<Object> personalSearchResult) {
        // The default returns an empty list, never null, so callers can iterate without a null
        // check.
        return new ArrayList<>();
    }

    /**
     * Prepare codebase initialization
     *
     * @param project current project
     */
    void prepareCodebaseInit(Project project);

    /**
     * Get current project indexing status
     *
     * @param project current project
     */
    default void getIndexingStatus(Project project) {
    }

    /**
     * Check whether the codebase push task is over limit
     * true: codebase push task over limit
     * false: else
     */
    default boolean checkOverLimit(Project project) {
        // The default never reports over limit, so the auto-index schedule is not blocked by it.
        return false;
    }

    /**
     * Pause the codebase push task
     * @param project current project
     */
    default void codebasePushTaskPause(Project project) {
    }

    /**
     * Restart the paused codebase push task
     * @param project current project
     */
    default void codebasePushTaskReStart(Project project) {
    }

    /**
     * Cancel the codebase push task
     * @param project current project
     */
    default void codebasePushTaskCancel(Project project) {
    }

    /**
     * index code file range
     * @param project current project
     */
    default String codebaseIndexFile(Project project) {
        // The default returns an empty string, not null.
        return "";
    }

    /**
     * remoteinfo to delete auth
     * @param project current project
     */
    default void deleteCodebaseCodeHubAuth(Project project) {
    }

    /**
     * get remoteinfo to codeHub auth
     * @param project current project
     */
    default void getCodebaseCodeHubAuth(Project project) {
    }

}
