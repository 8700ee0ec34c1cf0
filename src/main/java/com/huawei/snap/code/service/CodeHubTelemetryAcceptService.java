/*
 * Collects records of accepted AI-generated code, grouped by network zone, and sends them in
 * batches through DottingService, only when VersionUtil.isInternal() holds. addAcceptContent
 * resolves the zone and repository ids on a pooled thread, finishes the record on the
 * event-dispatch thread with invokeLater, and appends it to acceptContentListMap under this
 * object's lock. dot() sends and empties every non-empty list, either on the repeating Timer
 * started by init() or as soon as one zone reaches 100 records, after which the timer is
 * restarted. init() must run before records are added because it creates the map, and cancel()
 * does a final send and stops the timer.
 */
package com.huawei.snap.code.service;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.model.LanguageMapEnum;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.CodeHubTelemetryAcceptContent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码上报服务
 *
 */
public class CodeHubTelemetryAcceptService {
    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(CodeHubTelemetryAcceptService.class);

    /**
     * project
     */
    Project project;

    /**
     * Created by initTimer and replaced after a full batch forces an early send, so the next
     * periodic send counts from that moment.
     */
    private Timer timer;

    /**
     * The bundle value is in minutes and serves as both first delay and period, e.g. "5" gives
     * 300000 ms.
     */
    private static final long DOT_DELAY =
            60000L * Long.parseLong(CommonBundle.message("scheduled.code.codehub.telemetry.accept.minute"));


    /**
     * 上报数据大小阈值
     */
    private static final int ACCEPT_CONTENT_LIST = 100;

    /**
     * Pending records per network zone; it stays null until init() runs on an internal build and
     * is only touched under this object's lock.
     */
    public Map<String, List<CodeHubTelemetryAcceptContent>> acceptContentListMap;

    /**
     * 使用线程安全的map实现repoIdCacheMap
     *
     */
    private final ConcurrentHashMap<String, String> repoIdCacheMap = new ConcurrentHashMap<>();

    /**
     * constructor
     *
     */
    public CodeHubTelemetryAcceptService(Project project) {
        this.project = project;
    }

    /**
     * 获取CodeHubTelemetryAcceptService实例
     *
     */
    public static CodeHubTelemetryAcceptService getInstance(Project project) {
        return project.getService(CodeHubTelemetryAcceptService.class);
    }

    /**
     * 初始化
     *
     */
    public void init() {
        // Non-internal builds leave the map and timer null; dot and addAcceptContent return early
        // on the same check.
        if (!VersionUtil.isInternal()) {
            return;
        }
        this.acceptContentListMap = new HashMap<>();
        initTimer();
    }

    private void initTimer() {
        timer = new Timer();
        // The task runs on the Timer's own thread; dot being synchronized keeps it from
        // interleaving with appends made in addAcceptContent.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dot();
            }
        }, DOT_DELAY, DOT_DELAY);
    }

    /**
     * 上报数据
     *
     */
    private synchronized void dot() {
        if (!VersionUtil.isInternal()) {
            return;
        }
        // The null check covers cancel() being called when init() returned early.
        if (acceptContentListMap == null || acceptContentListMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<CodeHubTelemetryAcceptContent>> entry : this.acceptContentListMap.entrySet()) {
            String networkZone = entry.getKey();
            List<CodeHubTelemetryAcceptContent> list = entry.getValue();
            if (!list.isEmpty()) {
                // A copy is sent because the list is cleared right after; the zone key stays so
                // later records reuse the emptied list.
                DottingService.getInstance(project).dotToCodeHub(networkZone, new ArrayList<>(list));
                list.clear();
            }
        }
    }

    /**
     * Only remotes whose URL is not yet cached are looked up, then every cached id is returned,
     * including ids cached by earlier calls.
     */
    private List<String> getRepositoryArray() {
        List<GitInfo> gitInfos = GitUtils.getGitInfoList(project);
        if (gitInfos.isEmpty()) {
            return new ArrayList<>();
        }
        List<GitInfo> list = new ArrayList<>();
        for (GitInfo info : gitInfos) {
            String remoteUrl = info.getRepoUrl();
            if (!repoIdCacheMap.containsKey(remoteUrl)) {
                list.add(info);
            }
        }
        Map<String, String> repositoryId = GitUtils.getRepositoryIds(list);
        repoIdCacheMap.putAll(repositoryId);
        return repoIdCacheMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Exact, case-sensitive match on the enum's language name; an unmatched name yields "other",
     * giving the path "EMPTY_FILE.other".
     */
    private String getExtensionForLanguage(String language) {
        LanguageMapEnum[] values = LanguageMapEnum.values();
        for (LanguageMapEnum value : values) {
            if (value.getLanguage().equals(language)) {
                return value.getExtension();
            }
        }
        return "other";
    }

    /**
     * 添加采纳内容
     *
     * @param requestId 请求Id
     * @param acceptCode 采纳的代码
     */
    public void addAcceptContent(String requestId, String acceptCode, VirtualFile file,
                                 List<JSONObject> diffInfo) {
        // Passes an empty language, so a record with no file and no open editor gets the path
        // "EMPTY_FILE.other".
        addAcceptContent(requestId, acceptCode, file, diffInfo, "");
    }

    /**
     * 添加采纳内容
     *
     * @param requestId 请求Id
     * @param acceptCode 采纳的代码
     */
    public void addAcceptContent(String requestId, String acceptCode, VirtualFile file,
                                 List<JSONObject> diffInfo, String language) {
        if (!VersionUtil.isInternal()) {
            return;
        }
        // The caller returns at once; blank requestId or acceptCode drops the record inside the
        // task.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (StringUtils.isBlank(requestId) || StringUtils.isBlank(acceptCode)) {
                return;
            }
            String networkZone = "";
            String userNetWorkZone = CodeElfPersistentState.getInstance().region;
            boolean isFileExists = file != null && file.exists();
            // Files that kiaRepoCheck flags are not recorded at all.
            if (isFileExists && ChatMessageUtil.kiaRepoCheck(project, file.getCanonicalPath())) {
                return;
            }
            if (isFileExists) {
                networkZone = GitUtils.getRepoNetworkZone(project, file.getPath());
            }
            // The file's repository zone wins and the user's region is the fallback; when both are
            // blank, as for a missing file with no region set, the record is dropped.
            if (StringUtils.isAllBlank(networkZone, userNetWorkZone)) {
                return;
            }
            if (StringUtils.isBlank(networkZone)) {
                networkZone = userNetWorkZone;
            }
            List<String> repositoryArray = getRepositoryArray();
            // The first cached id becomes the default repositoryId, and 0 when none are cached.
            List<Integer> finalRepositoryArray = repositoryArray.stream().map(Integer::parseInt).collect(Collectors.toList());
            int repositoryId = 0;
            if (!finalRepositoryArray.isEmpty()) {
                repositoryId = finalRepositoryArray.get(0);
            }
            // An existing file's own repository id replaces the default; a non-numeric result is
            // logged and the default kept.
            try {
                if (isFileExists) {
                    repositoryId = Integer.parseInt(GitUtils.getRepositoryId(project, file.getPath()));
                }
            } catch (NumberFormatException e) {
                log.info("get repositoryId failed {}", e.getMessage());
            }
            int finalRepositoryId = repositoryId;
            String finalNetworkZone = networkZone;
            // The final copies above carry the computed values into this second lambda, which runs
            // on the event-dispatch thread.
            ApplicationManager.getApplication().invokeLater(() -> {
                // The path is taken from the accepted file, else the editor's current file, else a
                // placeholder built from the language, else this default.
                String filePath = "EMPTY_FILE.other";
                VirtualFile currentEditFile = FileUtil.getCurrentEditFile(project);
                if (isFileExists) {
                    filePath = FileUtil.getRelativeFilePath(file, project);
                } else if (currentEditFile != null) {
                    filePath = FileUtil.getRelativeFilePath(currentEditFile, project);
                } else if (StringUtils.isNotEmpty(language)) {
                    filePath = "EMPTY_FILE." + getExtensionForLanguage(language);
                }
                CodeHubTelemetryAcceptContent content = CodeHubTelemetryAcceptContent.builder()
                        .repositoryId(finalRepositoryId)
                        .repositoryArray(finalRepositoryArray)
                        .requestId(requestId)
                        .aiCode(acceptCode)
                        .filePath(filePath)
                        .diffInfo(diffInfo)
                        .timestamp(System.currentTimeMillis())
                        .build();
                synchronized (this) {
                    if (!acceptContentListMap.containsKey(finalNetworkZone)) {
                        // A mutable list is required because dot() clears it after sending.
                        acceptContentListMap.put(finalNetworkZone, new ArrayList<>(List.of()));
                    }
                    List<CodeHubTelemetryAcceptContent> list = acceptContentListMap.get(finalNetworkZone);
                    list.add(content);
                    // One zone reaching 100 records sends all zones; dot() can be called here
                    // because the lock held is the same reentrant monitor.
                    if (list.size() >= ACCEPT_CONTENT_LIST) {
                        dot();
                        if (timer != null) {
                            timer.cancel();
                            initTimer();
                        }
                    }
                }
            });
        });
    }


    /**
     * 结束
     */
    public void cancel() {
        // Sends anything pending before stopping the timer.
        dot();
        if (timer != null) {
            timer.cancel();
        }
    }
}
