/*
 * Connects an IDE project to the local indexing kernel through CodeBaseKernelUtil and keeps each
 * project's index state in the codebasePushTask held by CodeBaseIndexManager. prepareCodebaseInit
 * sets the auto-update flag and reads the current status. executeIndex and the pause, resume and
 * cancel methods hand kernel calls to the application executor, then create or dispose the
 * manager's status task. getCodeBasePushTaskStatus copies kernel progress into the push task,
 * publishes it, and disposes the status task once a final status arrives. The remaining methods
 * derive flags from that shared state or convert search results between Gson and fastjson objects.
 */
package com.huawei.snap.codebasecore.service;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huawei.snap.codebasecore.model.CodeBaseProgress;
import com.huawei.snap.codebasecore.model.CodeBasePushTask;
import com.huawei.snap.codebasecore.model.CodeBaseSettingPageInfo;
import com.huawei.snap.codebasecore.model.FileCountResponse;
import com.huawei.snap.codebasecore.util.CodeBaseAutoUpdate;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.snap.codebasecore.util.FileUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Codebase core service implementation for HTTP-based kernel.
 */
public class CodeBaseServiceImpl implements CodeBaseService {
    private static final Logger log = LoggerFactory.getLogger(CodeBaseServiceImpl.class);
    /**
     * Matched case-insensitively by isDefaultAgent, together with AGENT_CODEARTS, to decide which
     * stored model entries count for codebase search.
     */
    public static final String AGENT_CODEMATE = "CodeMate";
    public static final String AGENT_CODEARTS = "Pangu_Doer_in_CodeArts";
    /**
     * checkOverLimit compares with >=, so a project of exactly 50000 files is already over the
     * limit.
     */
    public static final int PROJECT_FILE_LIMIT = 50000;
    /**
     * Shared Gson instance used by changeJsonObject to serialize each element before fastjson
     * parses it again.
     */
    private static final Gson GSON = new Gson();

    @Override
    public String getCodebaseId(Project project) {
        return CodeBaseKernelUtil.queryCodeBaseId(project);
    }

    /**
     * Returns 0 when there are no contexts or none has type "codebase", 1 for a codebase context
     * without a baseline array, and 2 when it has one (an empty array still counts, since only
     * null is tested). Each codebase context overwrites the value, so the last one wins:
     * [{type:codebase, baseline:[]}, {type:codebase}] gives 1.
     */
    @Override
    public int checkIsCodebase(Project project, Map<String, Object> taskParameters) {
        JSONArray contexts = (JSONArray) taskParameters.get("contexts");
        if (ObjectUtils.isEmpty(contexts)) {
            return 0;
        }
        // The lambda can't assign a local int, so an AtomicInteger holds the result.
        final AtomicInteger codebaseType = new AtomicInteger();
        contexts.forEach(context -> {
            JSONObject object = (JSONObject) context;
            if ("codebase".equals(object.getString("type"))) {
                if (object.getJSONArray("baseline") != null) {
                    codebaseType.set(2);
                } else {
                    codebaseType.set(1);
                }
            }
        });
        return codebaseType.get();
    }

    /**
     * Returns an empty list only when both inputs are empty; otherwise always two lists, baseline
     * first and personal second, with a null input treated as empty. For example, baseline null
     * and personal [p] give [[], [p]]. Each element must serialize to a JSON object, or
     * getAsJsonObject throws.
     */
    @Override
    public List<List<JSONObject>> filterBaselineAndPersonalSearchResult(Project project, List<Object> baseline, List<Object> personal) {
        if (ObjectUtils.isEmpty(baseline) && ObjectUtils.isEmpty(personal)) {
            return new ArrayList<>();
        }
        List<List<JSONObject>> filterSearchResult = new ArrayList<>();

        JsonArray personalJsonArray = new Gson().toJsonTree(personal == null ? new ArrayList<Object>() : personal).getAsJsonArray();
        List<JsonObject> personalList = new ArrayList<>();
        for (JsonElement jsonElement : personalJsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            personalList.add(jsonObject);
        }

        JsonArray jsonArray = new Gson().toJsonTree(baseline == null ? new ArrayList<Object>() : baseline).getAsJsonArray();
        List<JsonObject> baselineList = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Only baseline entries pass through FileUtil.addText with the project base path
            // before conversion; personal entries are converted unchanged.
            FileUtil.addText(jsonObject, project.getBasePath());
            baselineList.add(jsonObject);
        }
        filterSearchResult.add(changeJsonObject(baselineList));
        filterSearchResult.add(changeJsonObject(personalList));
        return filterSearchResult;
    }

    /**
     * Converts Gson objects to fastjson objects by writing each to a JSON string and parsing it
     * back, keeping list order; null or empty input gives a new empty list.
     */
    private static List<JSONObject> changeJsonObject(List<JsonObject> jsonObjectList) {
        if (ObjectUtils.isEmpty(jsonObjectList)) {
            return new ArrayList<>();
        }
        List<JSONObject> diffJsonObject = new ArrayList<>();
        for (final JsonObject diff : jsonObjectList) {
            final JSONObject jsonObject = JSONObject.parseObject(GSON.toJson(diff));
            diffJsonObject.add(jsonObject);
        }
        return diffJsonObject;
    }

    /**
     * Kernel config is initialized before any job is submitted. The index jobs run on the
     * application executor, so this method returns before indexing finishes. Exceptions raised
     * inside a job stay in the returned Future, which is not kept, so this catch never sees them.
     */
    @Override
    public void executeIndex(Project project, boolean isInc) {
        try {
            log.info("[agentcore-codebase] Execute index management, isInc={}", isInc);
            CodeBaseKernelUtil.initKernelConfig();
            if (isInc) {
                AppExecutorUtil.getAppExecutorService().submit(() -> CodeBaseKernelUtil.codebaseStartIncrementIndex(project));
            } else {
                AppExecutorUtil.getAppExecutorService().submit(() -> CodeBaseKernelUtil.codebaseStartIndex(project));
                // A full index sets INDEXING and publishes it right away, so the status shows
                // indexing before the kernel reports any progress; an incremental run leaves the
                // status unchanged.
                CodeBaseIndexManager.getInstance(project).codebasePushTask.setIndexStatus("INDEXING");
                CodeBaseIndexManager.getInstance(project).updateCodebaseProgress();
            }
            CodeBaseIndexManager.getInstance(project).createCodebaseStatusTask();
        } catch (Exception e) {
            log.error("[agentcore-codebase] Execute index management failed", e);
        }
    }

    @Override
    public List<JSONObject> filterChainsResult(Project project, List<Object> objects) {
        if (ObjectUtils.isEmpty(objects)) {
            return new ArrayList<>();
        }
        log.debug("[agentcore-codebase] Filter chains result: count={}", objects.size());
        return new ArrayList<>();
    }

    /**
     * True only when local auto-update is on and the push task does not ask to skip.
     */
    @Override
    public boolean isCodeBaseEnabled(Project project) {
        return CodeBaseIndexManager.getInstance(project).codebasePushTask.isLocalIndexAutoUpdate()
                && !CodeBaseIndexManager.getInstance(project).codebasePushTask.skipAutoCodebasePushTask();
    }

    @Override
    public void getIndexingStatus(Project project) {
        log.info("[agentcore-codebase] Get indexing status");
        getCodeBasePushTaskStatus(project);
    }

    /**
     * An empty base path returns without touching state. Any exception, such as a missing progress
     * section or a non-numeric progress value, is logged. Fields set before the failure keep their
     * new values, while later ones, including the publish, are skipped.
     */
    @Override
    public void getCodeBasePushTaskStatus(Project project) {
        try {
            String repoPath = project.getBasePath();
            if (ObjectUtils.isEmpty(repoPath)) {
                log.debug("[agentcore-codebase] Repo path is empty, skip status query");
                return;
            }
            log.debug("[agentcore-codebase] Query status: repoPath={}", repoPath);
            // use the increment progress when its task status is set, otherwise the full progress
            CodeBaseProgress codeBaseProgress = CodeBaseKernelUtil.queryCodeBaseProcess(project);
            CodeBasePushTask codebasePushTask = CodeBaseIndexManager.getInstance(project).codebasePushTask;
            CodeBaseProgress.Progress progress = StringUtils.isEmpty(codeBaseProgress.getResult().getIncrement().getTask_status()) ? codeBaseProgress.getResult().getFull() : codeBaseProgress.getResult().getIncrement();
            List<String> indexedFile = progress.getFiles();
            Queue<String> fileList = codebasePushTask.getFileList();
            if (ObjectUtils.isEmpty(fileList)) {
                fileList = new ArrayDeque<>();
            }
            // Keeps a window of up to ten recent file names without duplicates. With ten queued, a
            // new unseen file evicts the oldest entry before it is added. Files already present,
            // or empty names, are skipped.
            if (ObjectUtils.isNotEmpty(indexedFile)) {
                for (String file : indexedFile) {
                    if (ObjectUtils.isNotEmpty(file) && !fileList.contains(file)) {
                        if (fileList.size() == 10) {
                            fileList.poll();
                        }
                        fileList.add(file);
                    }
                }
            }
            codebasePushTask.setFileList(fileList);
            log.info("[codebase callback] the progress is {}", progress);
            // Integer.parseInt throws on a null or non-numeric progress string, which ends the
            // update in the catch below.
            codebasePushTask.setProgress(Integer.parseInt(progress.getProgress()));
            codebasePushTask.setFileTotal(progress.getFile_total());
            codebasePushTask.setIndexedFilesNums(progress.getFinished_count());
            String indexStatus = progress.getTask_status();
            codebasePushTask.setIndexStatus(indexStatus);
            // A non-ok reply with this error code replaces the kernel status with LIMIT on the
            // push task. The local indexStatus still holds the kernel's value, and the checks at
            // the end read that variable.
            if (!"ok".equals(codeBaseProgress.getStatus()) && "CODEBASE.00010311.400".equals(codeBaseProgress.getErrorCode())) {
                codebasePushTask.setIndexStatus("LIMIT");
            }
            // Reads the push task's status after the LIMIT override; the task log is only replaced
            // when the kernel sent a non-empty message.
            if ("FAILED".equals(codebasePushTask.getIndexStatus())) {
                String errorMsg = codeBaseProgress.getErrorMsg();
                if (StringUtils.isNotEmpty(errorMsg)) {
                    codebasePushTask.setTaskLog(errorMsg);
                }
            }
            // Publishes only after every field above is set, so listeners see one consistent
            // snapshot.
            CodeBaseIndexManager.getInstance(project).updateCodebaseProgress();
            if ("INDEXED".equals(indexStatus)) {
                CodeBaseKernelUtil.patchKernelCodebaseEnable(project.getBasePath());
            }
            // These statuses end polling by disposing the status task; any other status leaves it
            // running.
            if ("INDEXED".equals(indexStatus) || "FAILED".equals(indexStatus) || "LIMIT".equals(indexStatus)) {
                CodeBaseIndexManager.getInstance(project).disposeCodebaseStatusTask();
            }
        } catch (Exception e) {
            log.error("[agentcore-codebase] Query task status failed", e);
        }
    }

    @Override
    public void queryBranch(Project project) {
        log.info("[agentcore-codebase] Query branch (HTTP mode)");
    }

    /**
     * Order matters: the kernel project is set up first, then the auto-update flag, then the
     * status query, which reads that flag's push task.
     */
    @Override
    public void prepareCodebaseInit(Project project) {
        log.info("[agentcore-codebase] Prepare codebase initialization");
        CodeBaseKernelUtil.initCodeBaseProject(project);
        // requireNonNull throws if the persisted state is missing. An empty setting defaults to
        // true. Otherwise Boolean.parseBoolean treats anything other than "true" (any case) as
        // false.
        String codebaseAutoUpdateEnable = Objects.requireNonNull(CodeBaseAutoUpdate.getInstance().getState()).getCodebaseAutoUpdateEnable();
        if (ObjectUtils.isEmpty(codebaseAutoUpdateEnable)) {
            CodeBaseIndexManager.getInstance(project).codebasePushTask.setLocalIndexAutoUpdate(true);
        } else {
            CodeBaseIndexManager.getInstance(project).codebasePushTask.setLocalIndexAutoUpdate(Boolean.parseBoolean(codebaseAutoUpdateEnable));
        }
        getIndexingStatus(project);
    }

    /**
     * Blocks the calling thread. It polls the file count up to 30 times, 3 s apart (at most 29
     * sleeps, about 87 s), until the kernel returns something other than -1. If every attempt
     * returns -1, fileTotal becomes -1 and overLimit is false. An interrupt restores the flag and
     * stops polling early.
     */
    @Override
    public boolean checkOverLimit(Project project) {
        final int maxRetries = 30;
        int fileCount = -1;
        for (int i = 0; i < maxRetries; i++) {
            FileCountResponse fileCountResponse = CodeBaseKernelUtil.codebaseQueryAllFileCount(project);
            fileCount = fileCountResponse.getFileCount();
            log.info("[agentcore-codebase] check over limit polling, attempt: {}, fileCount: {}", i + 1, fileCount);
            if (fileCount != -1) {
                break;
            }
            if (i < maxRetries - 1) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    log.error("[agentcore-codebase] check over limit polling interrupted", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Checked before using the manager, since the project may be disposed during the long
        // polling.
        if (project.isDisposed()) {
            log.info("[agentcore-codebase] skip checkOverLimit result, project already disposed");
            return false;
        }
        // For example, 60000 >= 50000 gives true, and the push task is then published to
        // subscribers; under the limit nothing is published.
        boolean overLimit = fileCount >= PROJECT_FILE_LIMIT;
        CodeBaseIndexManager.getInstance(project).codebasePushTask.setFileTotal(fileCount);
        CodeBaseIndexManager.getInstance(project).codebasePushTask.setOverLimit(overLimit);
        log.info("[agentcore-codebase] check over limit end, fileCount: {}, limit: {}, overLimit: {}",
                fileCount, PROJECT_FILE_LIMIT, overLimit);
        if (overLimit) {
            CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.onNext(
                    CodeBaseIndexManager.getInstance(project).codebasePushTask);
        }
        return overLimit;
    }

    /**
     * Returns without submitting anything when the base path is empty. Inside the job, the kernel
     * pause runs before the status task is disposed.
     */
    @Override
    public void codebasePushTaskPause(Project project) {
        try {
            String repoPath = project.getBasePath();
            if (ObjectUtils.isEmpty(repoPath)) {
                log.warn("[agentcore-codebase] Cannot pause: repoPath is empty");
                return;
            }
            log.info("[agentcore-codebase] Pause index task: repoPath={}", repoPath);
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                CodeBaseKernelUtil.pauseIndex(project);
                CodeBaseIndexManager.getInstance(project).disposeCodebaseStatusTask();
            });
        } catch (Exception e) {
            log.error("[agentcore-codebase] Pause index task failed", e);
        }
    }

    /**
     * Inside the job, the kernel resumes first and only then is the status task created again, so
     * polling restarts after indexing continues.
     */
    @Override
    public void codebasePushTaskReStart(Project project) {
        try {
            String repoPath = project.getBasePath();
            if (ObjectUtils.isEmpty(repoPath)) {
                log.warn("[agentcore-codebase] Cannot resume: repoPath is empty");
                return;
            }
            log.info("[agentcore-codebase] Resume index task: repoPath={}", repoPath);
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                CodeBaseKernelUtil.continueIndex(project);
                CodeBaseIndexManager.getInstance(project).createCodebaseStatusTask();
            });
        } catch (Exception e) {
            log.error("[agentcore-codebase] Resume index task failed", e);
        }
    }

    /**
     * Same shape as pause: the kernel delete runs first, then polling stops through
     * disposeCodebaseStatusTask.
     */
    @Override
    public void codebasePushTaskCancel(Project project) {
        try {
            String repoPath = project.getBasePath();
            if (ObjectUtils.isEmpty(repoPath)) {
                log.warn("[agentcore-codebase] Cannot delete: repoPath is empty");
                return;
            }
            log.info("[agentcore-codebase] Delete index task: repoPath={}", repoPath);
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                CodeBaseKernelUtil.deleteIndex(project);
                CodeBaseIndexManager.getInstance(project).disposeCodebaseStatusTask();
            });
        } catch (Exception e) {
            log.error("[agentcore-codebase] Delete index task failed", e);
        }
    }

    @Override
    public String codebaseIndexFile(Project project) {
        return "";
    }

    @Override
    public JSONArray localcoreRelatedFunctions(Project project, JSONArray contextJson) {
        if (ObjectUtils.isEmpty(contextJson)) {
            return new JSONArray();
        }
        log.debug("[agentcore-codebase] localcoreRelatedFunctions");
        return new JSONArray();
    }

    /**
     * The code base state mirrors the auto-update flag. Only when it is on and the status is
     * INDEXED (any case) are matchStatus set to exactMatch and updateTime set to the current local
     * time; otherwise both stay unset.
     */
    @Override
    public CodeBaseSettingPageInfo checkRemoteVectorStoreStatus(Project project, String gitUrl, String branchName) {
        CodeBaseSettingPageInfo codeBaseSettingPageInfo = new CodeBaseSettingPageInfo();
        boolean codebaseSState = CodeBaseIndexManager.getInstance(project).codebasePushTask.isLocalIndexAutoUpdate();
        codeBaseSettingPageInfo.setCodeBaseState(codebaseSState);
        if (codebaseSState) {
            String indexStatus = CodeBaseIndexManager.getInstance(project).codebasePushTask.getIndexStatus();
            if ("INDEXED".equalsIgnoreCase(indexStatus)) {
                codeBaseSettingPageInfo.setMatchStatus("exactMatch");
                codeBaseSettingPageInfo.setUpdateTime(getCurrentTime());
            }
        }
        return codeBaseSettingPageInfo;
    }

    private boolean isDefaultAgent(final String agentId) {
        return AGENT_CODEMATE.equalsIgnoreCase(agentId) || AGENT_CODEARTS.equalsIgnoreCase(agentId);
    }

    /**
     * Returns false unless the push task is INDEXED. It then reads the stored JSON array under
     * lastSelectModelId and returns true on the first entry whose agent is a default agent and
     * whose codebaseSearch is true; a missing flag counts as false.
     */
    @Override
    public boolean checkCodebaseSearchEnable(Project project) {
        if (!"INDEXED".equalsIgnoreCase(CodeBaseIndexManager.getInstance(project).codebasePushTask.getIndexStatus())) {
            return false;
        }
        try {
            JSONArray modelInfoArray = JSONArray.parseArray(PropertiesComponent.getInstance().getValue("lastSelectModelId"));
            // An absent or empty stored value returns false. A parse error, or a null entry in the
            // array, lands in the catch and also returns false.
            if (ObjectUtils.isEmpty(modelInfoArray)) {
                return false;
            }
            for (int i = 0; i < modelInfoArray.size(); i++) {
                JSONObject modelInfo = modelInfoArray.getJSONObject(i);
                if (isDefaultAgent(modelInfo.getString("agentId"))) {
                    if (modelInfo.getBooleanValue("codebaseSearch")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            log.error("[agentcore-codebase] Failed to parse lastSelectModelId", e);
        }
        return false;
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. It uses
     * the JVM's default time zone.
     */
    private String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(new Date());
    }
}
