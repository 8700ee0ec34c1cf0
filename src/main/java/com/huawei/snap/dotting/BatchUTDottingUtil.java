/*
 * Reports acceptance figures for batch-generated unit tests after a delay. saveBatchUtTimerState
 * records each answer id in the persistent utTimerStateMap JSON, with a timestamp and its test
 * file paths. checkAndDotForBatchUT reads that map and, for each entry, runs batchUtTimerTask at
 * once if the interval has passed, or else schedules it on a Timer for the time left.
 * batchUtTimerTask compares each test file with its saved copy under the temp path's answerId
 * folder and sums lines, test cases and characters. It then sends an accept event and a vote, and
 * deletes the temp folder and the map entry.
 */
package com.huawei.snap.dotting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量单测打点工具
 *
 */
public class BatchUTDottingUtil {
    private static final Logger log = LoggerFactory.getLogger(BatchUTDottingUtil.class);

    /**
     * The bundle value is in minutes and is converted here to milliseconds; a value of 30 gives 30
     * * 60 * 1000 = 1,800,000. A non-numeric value makes parseInt throw while the class
     * initializes.
     */
    public static final int BATCH_UT_DOTTING_INTERVAL =
        Integer.parseInt(CommonBundle.message("ut.generate.scheduler.dot.interval")) * 60 * 1000;

    /**
     * These two keys name the fields inside the utGenerate object of the accept event's
     * extraParams.
     */
    private static final String UT_CRON_JOB_ACCEPTED_LINES = "utCronJobAcceptedLines";

    private static final String UT_ACCEPTED_CASES_COUNT = "utAcceptedCasesCount";

    private static final String LANGUAGE = "java";

    /**
     * Compares each test path with the copy saved at temp/answerId/fileName and sends the totals.
     * A path is skipped when either the file or its copy is missing.
     */
    public static void batchUtTimerTask(Project project, String answerId,
        List<String> batchUtFilePath) {
        String utTempPath = FileUtils.getTempPath(project);
        int totalAcceptLines = 0;
        int totalAcceptCases = 0;
        int totalLines = 0;
        int totalCodeCharacters = 0;
        int acceptedCodeCharacters = 0;
        List<String> acceptContentList = new ArrayList<>();
        for (String filePath : batchUtFilePath) {
            File testFile = new File(filePath);
            if (!testFile.exists()) {
                continue;
            }
            // The copy is found by file name alone, so two test paths with the same name in
            // different folders share one copy.
            File utTempFile = Paths.get(utTempPath, answerId, Paths.get(filePath).getFileName().toString()).toFile();
            if (!utTempFile.exists()) {
                continue;
            }
            try {
                // Both files are read with the platform default charset; before is the saved
                // generated copy and after is the file as it stands now.
                String before = org.apache.commons.io.FileUtils.readFileToString(utTempFile);
                String after = org.apache.commons.io.FileUtils.readFileToString(testFile);
                // Accepted text is whatever CommonUtil.getSimilarContent returns for the copy and
                // the current file, computed inside a platform read action.
                String acceptContent = ReadAction.compute(() -> CommonUtil.getSimilarContent(before, after));
                // Total lines and total characters come from the saved copy, and accepted figures
                // come from the similar content; a 120-line copy with 90 similar lines adds 120
                // and 90.
                totalLines += calculateCodeLines(utTempFile);
                totalAcceptLines += CommonContentUtil.getLines(acceptContent).size();
                totalAcceptCases += ReadAction.compute(() -> AnalyzeUtil.countNumOfTestCases(LANGUAGE, acceptContent,
                    project));
                acceptedCodeCharacters += acceptContent.length();
                totalCodeCharacters += before.length();
                acceptContentList.add(acceptContent);
            } catch (Exception ex) {
                // A failing file is logged and the loop moves on; sums already added for that file
                // before the failure stay in the totals.
                log.error("Read ut test file[{}], temp file[{}] error: {}", filePath, utTempFile, ex);
            }
        }
        // With nothing counted, the method returns without reporting, and the temp folder and
        // state entry are kept, so a later checkAndDotForBatchUT call finds this answer again.
        if (totalLines == 0) {
            log.warn("answerId = {}, totalLines = {}, totalAcceptLines = {}, " +
                "totalCodeCharacters = {}, acceptedCodeCharacters = {}", answerId, totalLines, totalAcceptLines,
                totalCodeCharacters, acceptedCodeCharacters);
            return;
        }
        // Builds {"utGenerate":{"utCronJobAcceptedLines":n,"utAcceptedCasesCount":m}} and sends it
        // as a string in the accept event.
        JSONObject extraParams = new JSONObject();
        JSONObject utExtraParams = new JSONObject();
        utExtraParams.put(UT_CRON_JOB_ACCEPTED_LINES, totalAcceptLines);
        utExtraParams.put(UT_ACCEPTED_CASES_COUNT, totalAcceptCases);
        extraParams.put("utGenerate", utExtraParams);
        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(answerId)
            .acceptType(AcceptType.INSERT.name())
            .acceptContent(StringUtils.join(acceptContentList, "\n"))
            .acceptLines(String.valueOf(totalAcceptLines))
            .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
            .extraParams(extraParams.toJSONString())
            .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);

        // Sends a second report through the vote endpoint, carrying line and character totals.
        BatchUtTimerTaskToAgent(project, totalLines, totalAcceptLines, totalCodeCharacters, acceptedCodeCharacters,
                answerId);

        // Cleanup runs only after both reports; if deleting the folder throws, the map entry is
        // not removed either.
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(Paths.get(utTempPath, answerId).toFile());
            String utTimerStateMap = CodeElfPersistentState.getInstance().getUtTimerStateMap();
            JSONObject utTimerStateMapJson = JSONObject.parseObject(utTimerStateMap);
            utTimerStateMapJson.remove(answerId);
            CodeElfPersistentState.getInstance().setUtTimerStateMap(JSONObject.toJSONString(utTimerStateMapJson));
        } catch (Exception ex) {
            log.error("Delete batch ut temp directory error: " + ex.getMessage());
        }
    }

    /**
     * Stores the current time in milliseconds as a string, with the paths as a JSON array, and
     * replaces any entry that already exists for the same answerId.
     */
    public static void saveBatchUtTimerState(String answerId, List<String> batchUtFilePath) {
        String utTimerStateMap = CodeElfPersistentState.getInstance().getUtTimerStateMap();
        JSONArray filePathArray = new JSONArray();
        filePathArray.addAll(batchUtFilePath);
        Map<String, Object> utInfo = new HashMap<>();
        utInfo.put("timestamp", String.valueOf(System.currentTimeMillis()));
        utInfo.put("batchUtFilePath", filePathArray);
        // With no stored map, a one-entry map is written first; the try block then parses that
        // string and writes the same entry again.
        if (utTimerStateMap == null) {
            JSONObject utTimerState = new JSONObject();
            utTimerState.put(answerId, utInfo);
            utTimerStateMap = JSONObject.toJSONString(utTimerState);
            CodeElfPersistentState.getInstance().setUtTimerStateMap(utTimerStateMap);
        }
        try {
            JSONObject utTimerStateMapJson = JSONObject.parseObject(utTimerStateMap);
            utTimerStateMapJson.put(answerId, utInfo);
            CodeElfPersistentState.getInstance().setUtTimerStateMap(JSONObject.toJSONString(utTimerStateMapJson));
        } catch (Exception ex) {
            log.error("Parse utTimerStateMap error", ex);
        }
    }

    /**
     * Resumes pending reports, for example after the IDE restarts, using the persisted map; any
     * exception ends the loop, and the remaining entries wait for the next call.
     */
    public static void checkAndDotForBatchUT(Project project) {
        String utTimerStateMap = CodeElfPersistentState.getInstance().getUtTimerStateMap();
        if (StringUtils.isBlank(utTimerStateMap)) {
            return;
        }
        try {
            JSONObject utTimerStateMapJson = JSONObject.parseObject(utTimerStateMap);
            // Keys are copied into a list before the loop, because the loop writes back into the
            // same JSON object.
            List<String> batchUtDirs = new ArrayList<>(utTimerStateMapJson.keySet());
            for (String key : batchUtDirs) {
                JSONObject utInfo = utTimerStateMapJson.getJSONObject(key);
                // getLongValue turns the string timestamp stored by saveBatchUtTimerState back
                // into a number.
                long timestamp = utInfo.getLongValue("timestamp");
                JSONArray batchUtFilePath = utInfo.getJSONArray("batchUtFilePath");
                long curTime = System.currentTimeMillis();
                List<String> batchUTFilePathList = new ArrayList<>();
                for (Object filePath : batchUtFilePath) {
                    batchUTFilePathList.add(filePath.toString());
                }
                if (isExpire(timestamp, curTime)) {
                    batchUtTimerTask(project, key, batchUTFilePathList);
                    continue;
                }
                // The delay is the time left in the interval and is never negative, since expired
                // entries were handled above; with an interval of 1,800,000 and an entry saved
                // 600,000 ms ago, it fires in 1,200,000 ms. Each entry gets its own Timer thread,
                // which is cancelled after the task runs.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BatchUTDottingUtil.batchUtTimerTask(project, key, batchUTFilePathList);
                        timer.cancel();
                    }
                }, BATCH_UT_DOTTING_INTERVAL - (curTime - timestamp));
                // The timestamp is then reset to now and the whole map rewritten, so a later check
                // measures the interval from this call.
                utInfo.put("timestamp", String.valueOf(curTime));
                utTimerStateMapJson.put(key, utInfo);
                CodeElfPersistentState.getInstance().setUtTimerStateMap(JSONObject.toJSONString(utTimerStateMapJson));
            }
        } catch (Exception e) {
            log.error("checkBatchUTDotting error ==> {}", e.getMessage());
        }
    }

    /**
     * Sends a LIKE vote for the UT task, marked as scheduled and not as code analysis, with the
     * line and character totals.
     */
    public static void BatchUtTimerTaskToAgent(Project project, int totalLines, int acceptLines,
        int totalCodeCharacters, int acceptedCodeCharacters, String answerId) {
        VoteAnswerData data = new VoteAnswerData();
        data.setResponseId(answerId);
        data.setTask(MenuTaskEnum.UT.getType());
        data.setIsCodeAnalysis(false);
        data.setRating("LIKE");
        data.setTotalLines(totalLines);
        data.setAcceptLines(acceptLines);
        data.setIsScheduled(true);
        data.setTotalCodeCharacters(totalCodeCharacters);
        data.setAcceptedCodeCharacters(acceptedCodeCharacters);
        DottingService.getInstance(project).postAfterVoteForAnswer(data);
    }

    /**
     * Sends a LIKE vote for the UT task, marked as code analysis, with no counts attached.
     */
    public static void BatchUtDottingToAgent(Project project, String answerId) {
        VoteAnswerData data = new VoteAnswerData();
        data.setResponseId(answerId);
        data.setRating("LIKE");
        data.setTask(MenuTaskEnum.UT.getType());
        data.setIsCodeAnalysis(true);
        DottingService.getInstance(project).postAfterVoteForAnswer(data);
    }

    /**
     * 判断是否已经过期
     *
     * @param timestamp 时间戳
     * @param curTime   当前时间
     * @return boolean
     */
    private static boolean isExpire(long timestamp, long curTime) {
        // The comparison is strict, so an entry exactly one interval old is not expired and gets
        // scheduled with zero delay.
        return curTime - timestamp > BATCH_UT_DOTTING_INTERVAL;
    }
    
    /**
     * Counts every line read as UTF-8, blank lines included; when an IOException occurs it logs it
     * and returns 0.
     */
    public static int calculateCodeLines(@NotNull File testFile) {
        int codeLines = 0;
        try {
            try (Stream<String> lines = Files.lines(Path.of(testFile.getPath()))) {
                codeLines = (int) lines.count();
            }
        } catch (IOException e) {
            log.error("Calculate ut file code lines error: " + e.getMessage());
        }
        return codeLines;
    }
}
