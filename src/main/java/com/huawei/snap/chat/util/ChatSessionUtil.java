/*
 * Keeps chat sessions in static in-memory maps and mirrors them as JSON files, one per chat id
 * plus an index file, under a per-IDE history directory in the user's home. chatSessionMessageList
 * holds full sessions, chatSessionInfoList holds the message-free descriptions shown in the
 * history list, and chatSessionMapJsonArray buffers messages that arrive in batches between a
 * start and an end state. Incoming updates are dispatched on a state string, and most writes are
 * queued on the IDE application executor, with one lock object per chat id so writes to the same
 * file never overlap. Loading the index drops sessions older than 30 days, and
 * migrateSessionInfoList copies sessions from the IDE's persisted state once, recording that with
 * a touch file.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatSessionUtil {
    /**
     * LOG
     * */
    private static final Logger LOG = LoggerFactory.getLogger(ChatSessionUtil.class);

    /**
     * 存储的history message
     * */
    private static JSONObject chatSessionMessageList;

    /**
     * 存储到历史session选择弹出框相关描述信息
     * */
    private static JSONObject chatSessionInfoList;

    /**
     * Page size for getChatSessionInfoPageList.
     */
    private static final int MESSAGE_SIZE = 100;

    /**
     * Reads the session file synchronously, creating it if missing, and splits its messages into
     * pages; an unknown or unreadable chat id gives an empty list.
     */
    public static List<JSONArray> getChatSessionInfoPageList(String chatId) {
        JSONObject chatSession = readChatSession(chatId);
        if (ObjectUtils.isEmpty(chatSession)) {
            LOG.info("the chat id is not exist");
            return new ArrayList<>();
        }
        JSONArray messagesJsonArray = chatSession.getJSONArray("messages");
        // Each message is keyed by indexOf(item) / MESSAGE_SIZE, so a message found at index 250
        // gets key 2; each group becomes one JSONArray page, in the iteration order of the
        // grouping map's values.
        return messagesJsonArray.stream()
                .collect(Collectors.groupingBy(item -> messagesJsonArray.indexOf(item) / MESSAGE_SIZE))
                .values()
                .stream()
                .map(JSONArray::new)
                .collect(Collectors.toList());
    }

    /**
     * Looks up the message-free description held in memory, not the file; an absent id yields a
     * new empty object rather than null.
     */
    public static JSONObject getChatSessionMessageInfo(String chatId) {
        JSONObject chatSession = chatSessionInfoList.getJSONObject(chatId);
        if (ObjectUtils.isEmpty(chatSession)) {
            LOG.info("the chat id is not exist");
            return new JSONObject();
        }
        return chatSession;
    }

    /**
     * 更新chatSession的信息
     * @param chatSessionValue 包含baseInfo、state、messages的会话数据
     * @param codeAgentKernelService 用于保存session信息的kernel服务
     * */
    public static void addChatSessionInfo(JSONObject chatSessionValue, CodeAgentKernelService codeAgentKernelService) {
        // Dispatches on the state field, and any other state is ignored; baseInfo is the object
        // that gets stored, so the transferring case mutates it.
        JSONObject chatSession = chatSessionValue.getJSONObject("baseInfo");
        String chatId = chatSession.getString("chatId");
        String transferState = chatSessionValue.getString("state");
        JSONArray message = chatSessionValue.getJSONArray("messages");
        switch (transferState) {
            case "start":{
                // start only seeds the map when it is null or empty; once it has entries, a later
                // start adds nothing here.
                if (ObjectUtils.isEmpty(chatSessionMessageList)) {
                    chatSessionMessageList = new JSONObject();
                    chatSessionMessageList.put(chatId, chatSession);
                }
                break;
            }
            case "transferring": {
                // Loads the description list from disk if it has not been filled yet.
                if (ObjectUtils.isEmpty(chatSessionInfoList)) {
                    chatSessionInfoList = getChatSessionInfoList();
                }
                // deep 拷贝一份chatSession
                chatSessionInfoList.put(chatId, deepCopy(chatSession));
                // The copy was taken before messages are attached, so the description entry stays
                // free of the message array while the stored session carries it.
                chatSession.put("messages", message);
                chatSessionMessageList.put(chatId, chatSession);
                // Queued asynchronously; the same object is kept in memory and passed to the
                // kernel, and it is serialized whenever the executor task runs.
                writeChatSession(chatId, chatSession);
                // 保存到kernel中
                codeAgentKernelService.saveSessionInfoToKernel(chatId, chatSession);
                break;
            }
            // end only rewrites the index file from the in-memory descriptions.
            case "end":{
                // 修改历史session信息
                updateHistoryChatSession();
                break;
            }
            // addDTSession skips all local storage and only saves to the kernel.
            case "addDTSession": {
                codeAgentKernelService.saveSessionInfoToKernel(chatId, chatSession);
                break;
            }
            default:break;
        }
    }

    /**
     * 更新历史chatSession的信息
     * */
    public static void updateChatSessionInfo(JSONObject value, CodeAgentKernelService codeAgentKernelService) {
        // A non-empty title means a rename; anything else is treated as a staged message update
        // carrying baseInfo, state and messages.
        String title = value.getString("title");
        if (!ObjectUtils.isEmpty(title)) {
            updateChatSessionTitle(value.getString("chatId"), title);
        } else {
            updateChatSessionMessage(value, codeAgentKernelService);
        }
    }

    /**
     * Reads the session file synchronously, sets the title and queues the write, then mirrors the
     * title into the in-memory description and rewrites the index so the history list shows it.
     */
    private static void updateChatSessionTitle(String chatId, String title) {
        JSONObject chatSession = readChatSession(chatId);
        chatSession.put("title", title);
        writeChatSession(chatId, chatSession);
        JSONObject chatSessionInfo = chatSessionInfoList.getJSONObject(chatId);
        chatSessionInfo.put("title", title);
        // 修改历史session信息列表
        updateHistoryChatSession();
    }


    /**
     * Staged update: start resets the buffer for the chat id, each transferring batch appends to
     * it, and end stores the buffer as the session's full message list. start must arrive before
     * transferring and end so that the buffer map exists.
     */
    private static void updateChatSessionMessage(JSONObject value, CodeAgentKernelService codeAgentKernelService) {
        JSONObject chatSessionInfo = value.getJSONObject("baseInfo");
        String chatId = chatSessionInfo.getString("chatId");
        String transferState = value.getString("state");
        JSONArray message = value.getJSONArray("messages");
        switch (transferState) {
            case "end":{
                // 存到本地的chatSession
                JSONObject js = readChatSession(chatId);
                if (js == null) {
                    // 数据异常，可能chatId不对
                    LOG.error("the chatId is not Exist in ChatSession, update failed," +
                            " the error chatId is {}" , chatId);
                    js = new JSONObject();
                }
                // baseInfo fields overwrite the stored ones; other stored fields are kept.
                js.putAll(chatSessionInfo);
                // 更新内存中的session描述信息
                JSONObject sessionInfo = chatSessionInfoList.getJSONObject(chatId);
                // Only an id already in the description list is updated; a new id is not added
                // here.
                if (sessionInfo != null) {
                    sessionInfo.putAll(chatSessionInfo);
                    chatSessionInfoList.put(chatId, sessionInfo);
                }
                // Replaces the stored messages wholesale with the buffer; an id with no buffered
                // entry stores null here.
                js.put("messages", chatSessionMapJsonArray.get(chatId));
                writeChatSession(chatId, js);
                // 修改历史session信息
                updateHistoryChatSession();
                // 保存到kernel中
                codeAgentKernelService.saveSessionInfoToKernel(chatId, js);
                break;
            }
            case "start":{
                if (chatSessionMapJsonArray == null) {
                    chatSessionMapJsonArray = new HashMap<>();
                }
                // A fresh array discards anything left from an earlier update of the same chat id.
                chatSessionMapJsonArray.put(chatId, new JSONArray());
                break;
            }
            case "transferring": {
                JSONArray messageTrans = chatSessionMapJsonArray.get(chatId);
                // A batch for an id with no buffer starts a new one, so its messages are still
                // collected.
                if (messageTrans == null) {
                    messageTrans = new JSONArray();
                }
                messageTrans.addAll(message);
                chatSessionMapJsonArray.put(chatId, messageTrans);
                break;
            }
            default:break;
        }
    }

    /**
     * Takes a bracketed, comma-separated id string such as ['a', 'b'], removes each id from both
     * in-memory maps, queues deletion of its file, then rewrites the index once.
     */
    public static void deleteChatSessionInfo(String chatIdString) {
        List<String> chatIdList = convertStringToList(chatIdString);
        chatIdList.forEach(chatId -> {
            // 删除history信息
            chatSessionInfoList.remove(chatId);
            if (chatSessionMessageList != null) {
                chatSessionMessageList.remove(chatId);
            }
            // 删除本地保存的session
            deleteChatSession(chatId);
        });
        // 更新本地记录
        updateHistoryChatSession();
    }
    /**
     * Path segments: the history directory is user.home/mylogs/<sanitized IDE name and
     * version>/chatHistory.
     */
    private static final String LOG_FILE_NAME = "mylogs";

    private static final String HISTORY_ROOT_NAME = "chatHistory";

    /**
     * Matches every character that is not an ASCII letter, digit, dot or a CJK ideograph in the
     * range U+4E00 to U+9FA5; matched characters are stripped.
     */
    private static final String PATH_REGEX = "[^a-zA-Z0-9.\u4e00-\u9fa5]";

    /**
     * Sanitized so the IDE name and version form one directory name, e.g. 'A B-c' becomes 'ABc'.
     */
    private static final String IDE_NAME_VERSION = PluginInfoUtils.getIdeNameVersion().replaceAll(PATH_REGEX, "");

    private static final String USER_HOME = System.getProperty("user.home");

    /**
     * File name stem of the index file, chatSessionListInfo.json, which maps each chat id to its
     * description.
     */
    private static final String CHAT_SESSION_INFO_NAME = "chatSessionListInfo";

    /**
     * Jackson does all file reading and writing; fastjson's JSONObject and JSONArray implement Map
     * and List, so Jackson reads and writes them as plain JSON objects and arrays.
     */
    private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper();
    /**
     * Loads the description list from disk lazily; because an empty list also triggers loading, a
     * history with no sessions is re-read on every call.
     */
    public static JSONObject getChatSessionInfoList() {
        if (ObjectUtils.isEmpty(chatSessionInfoList)) {
            chatSessionInfoList = new JSONObject();
            readChatSessionInfoList();
        }
        return chatSessionInfoList;
    }

    /**
     * Per chat id message buffer filled between start and end of a staged update; created on the
     * first start.
     */
    private static volatile Map<String, JSONArray> chatSessionMapJsonArray;

    /**
     * Rewrites the index file from the in-memory descriptions, asynchronously.
     */
    private static void updateHistoryChatSession() {
        writeChatSession(CHAT_SESSION_INFO_NAME, chatSessionInfoList);
    }

    /**
     * 判断30天过期逻辑
     * */
    private static boolean isExpired(String timeStamp) {
        try {
            // 获取当前时间戳
            long nowTime = Instant.now().toEpochMilli();
            long historyTime = Instant.parse(timeStamp).toEpochMilli();
            // Whole elapsed days by integer division: 30 days and 23 hours gives 30 and is kept,
            // 31 days gives 31 and is expired.
            int days = (int) ((nowTime - historyTime) / (1000 * 60 * 60 * 24));
            return days > 30;
        } catch (Exception e) {
            // A missing or non-ISO-8601 timestamp counts as not expired, so such sessions are
            // kept.
            return false;
        }
    }

    /**
     * Strips the first and last character unconditionally, so the input must be wrapped in
     * brackets; for example ['a', "b"] yields a and b, while [] yields a single empty string.
     */
    public static List<String> convertStringToList(String str) {
        // 步骤1: 去除字符串开头和结尾的方括号
        String trimmedStr = str.substring(1, str.length() - 1);

        // 步骤2: 使用逗号分割字符串
        String[] elements = trimmedStr.split(",\\s*");

        // 步骤3: 删除每个元素两端的单引号或双引号
        return Arrays.stream(elements)
                .map(s -> s.replaceAll("^['\"]|['\"]$", ""))  // 删除两端的单引号或双引号
                .collect(Collectors.toList());  // 收集为List
    }

    /**
     * 文件锁Map，保证同一个文件的写操作互斥
     */
    private static final Map<String, Object> FILE_LOCK_MAP = new ConcurrentHashMap<>();

    /**
     * Finds preview text: the messages value is turned into JSON text, reparsed as an array, and
     * content.text of the first non-User object whose content is a non-empty object is returned.
     * Entries whose content is not an object throw inside the loop and are skipped; a missing or
     * unparsable messages value gives an empty string.
     */
    private static String getFirstMessage(JSONObject chatSession) {
        String messages = chatSession.getString("messages");
        JSONArray messageJsonArray = parseArray(messages);
        List<JSONObject> firstMessageList = messageJsonArray.stream().filter(item -> item instanceof JSONObject).map(item -> (JSONObject) item)
                .filter(jsonObject -> !"User".equals(jsonObject.getString("sender")))
                .collect(Collectors.toList());
        if (ObjectUtils.isEmpty(firstMessageList)) {
            return "";
        }
        for (JSONObject firstMessage : firstMessageList) {
            try {
                if (ObjectUtils.isEmpty(firstMessage.getJSONObject("content"))) {
                    continue;
                }
                return firstMessage.getJSONObject("content").getString("text");
            } catch (Exception ignored) {

            }
        }
        return "";
    }

    /**
     * Maps a chat id to <root>/<chatId>.json; a null or empty id means the index file.
     */
    private static Path getChatSessionHistoryFilePath(String chatId) {
        if (ObjectUtils.isEmpty(chatId)) {
            chatId = CHAT_SESSION_INFO_NAME;
        }
        Path root = Paths.get(USER_HOME, LOG_FILE_NAME, IDE_NAME_VERSION, HISTORY_ROOT_NAME)
                .toAbsolutePath().normalize();
        Path path = root.resolve(chatId + ".json").normalize();
        // After normalization the file must sit directly in the root, so ids such as ../x or a/b
        // are rejected with null.
        if (!root.equals(path.getParent())) {
            LOG.error("the chat id is not a valid file name");
            return null;
        }
        return path;
    }

    /**
     * Ensures the file exists, creating an empty one when missing; returns false for a rejected id
     * or when creation fails or throws, for instance when the directory is absent.
     */
    private static Boolean checkChatSessionHistoryFile(String chatId) {
        Path path = getChatSessionHistoryFilePath(chatId);
        if (path == null) {
            return false;
        }
        File chatSessionHistoryFile = new File(path.toString());
        if (!chatSessionHistoryFile.exists()) {
            try {
                boolean created = chatSessionHistoryFile.createNewFile();
                if (!created) {
                    LOG.error("create chat session file failed");
                }
                return created;
            } catch (IOException e) {
                LOG.error("create chat session file caught error,the error is {}", e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Tries mkdirs up to three times with 100 ms pauses between tries and none after the last; an
     * interrupt restores the thread's flag and stops retrying. mkdirs also returns false when the
     * directory already exists, which counts as failure here.
     */
    private static boolean createDirectoryWithRetry(File directory) {
        final int MAX_RETRIES = 3;
        final long RETRY_INTERVAL = 100L;
        int retryCount = 0;
        while (retryCount < MAX_RETRIES) {
            boolean isCreated = directory.mkdirs();
            if (isCreated) {
                LOG.info("create chat session file dir success");
                return true;
            }
            retryCount++;
            if (retryCount < MAX_RETRIES) {
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOG.warn("create directory retry interrupted");
                    break;
                }
            }
        }
        LOG.warn("create chat session file dir failed after {} retries", MAX_RETRIES);
        return false;
    }

    /**
     * Writes on the calling thread; migration uses it so session files are in place before the
     * touch file is created.
     */
    public static void writeChatSessionSync(String chatId, JSONObject chatSession) {
        writeChatSessionWithLock(chatId, chatSession);
    }

    /**
     * Queues the write on the application executor and returns at once; the object is serialized
     * when the task runs, so changes made to it before then are included.
     */
    public static void writeChatSession(String chatId, JSONObject chatSession) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            writeChatSessionWithLock(chatId, chatSession);
        });
    }


    private static void writeChatSessionWithLock(String chatId, JSONObject chatSession) {
        // One monitor object per chat id, so writes to the same file are serialized while
        // different files can be written in parallel.
        Object lock = FILE_LOCK_MAP.computeIfAbsent(chatId, k -> new Object());
        synchronized (lock) {
            Path path = getChatSessionHistoryFilePath(chatId);
            if (!checkChatSessionHistoryFile(chatId)) {
                return;
            }
            // FileWriter truncates the file, so the new JSON fully replaces the old content.
            try (FileWriter fileWriter = new FileWriter(path.toString())) {
                JSON_OBJECT_MAPPER.writeValue(fileWriter, chatSession);
            } catch (IOException e) {
                LOG.error("write chat session file error is {}", e.getMessage());
            }
        }
    }

    /**
     * Reads synchronously without taking the file lock. A missing file is first created empty, so
     * reading an unknown id leaves an empty file behind; a rejected id and any read or parse
     * failure return an empty object.
     */
    public static JSONObject readChatSession(String chatId) {
        Path path = getChatSessionHistoryFilePath(chatId);
        if (!checkChatSessionHistoryFile(chatId)) {
            return new JSONObject();
        }
        try (BufferedReader br = new BufferedReader(new FileReader(path.toString()))) {
            return JSON_OBJECT_MAPPER.readValue(br, JSONObject.class);
        } catch (IOException e) {
            LOG.error("read codebase branch info error is {}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Queues removal of the session file; a rejected id or an absent file does nothing.
     */
    public static void deleteChatSession(String chatId) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            Path path = getChatSessionHistoryFilePath(chatId);
            if (path == null) {
                return;
            }
            File chatSessionHistoryFile = new File(path.toString());
            if (chatSessionHistoryFile.exists()) {
                boolean isDeleted = chatSessionHistoryFile.delete();
                if (isDeleted) {
                    LOG.debug("delete chat session file {}.json successful", chatId);
                } else {
                    LOG.error("delete chat session file {}.json failed", chatId);
                }
            }
        });
    }

    /**
     * Same directory as the session file paths, but not made absolute or normalized.
     */
    public static String getHistoryRootName() {
        return Paths.get(USER_HOME, LOG_FILE_NAME, IDE_NAME_VERSION, HISTORY_ROOT_NAME).toString();
    }

    /**
     * One-time migration from the IDE's persisted state, whose stateValue is a JSON object keyed
     * by chat id. If the history directory exists, present file names are listed first and an
     * existing touch file ends the method; otherwise the directory is created and everything is
     * written through initChatSessionHistoryFile. Any exception, including a null persisted state,
     * is logged and swallowed.
     */
    public static void migrateSessionInfoList() {
        Path dirPath = Paths.get(USER_HOME, LOG_FILE_NAME, IDE_NAME_VERSION, HISTORY_ROOT_NAME);
        File directory = new File(dirPath.toString());
        String touchFile = getHistoryRootName() + "/jetbrains-migrate.touch";
        try {
            if (directory.exists() && directory.isDirectory()) {
                Set<String> existedFileNames = new HashSet<>();
                // Walks the tree recursively and keeps only file names, so a file in a
                // subdirectory also counts as present.
                try(Stream<Path> paths = Files.walk(dirPath)) {
                    paths.filter(filePath -> Files.isRegularFile(filePath))
                            .map(Path::getFileName)
                            .map(Path::toString)
                            .forEach(existedFileNames::add);
                } catch (IOException e) {
                    LOG.error("read chat session file error is {}", e.getMessage());
                }
                if (Files.exists(Paths.get(touchFile))) {
                    return;
                }
                String historyMapValue = Objects.requireNonNull(ChatHistoryPersistentState.getInstance().getState()).stateValue;
                if (ObjectUtils.isEmpty(chatSessionMessageList)) {
                    chatSessionMessageList = new JSONObject();
                }
                JSONObject chatSessionHistory = parseObject(historyMapValue);
                chatSessionHistory.keySet().forEach(chatId -> {
                    JSONObject chatSession = chatSessionHistory.getJSONObject(chatId);
                    // Expired sessions from persisted state are not migrated.
                    if (!isExpired(chatSession.getString("timestamp"))) {
                        chatSessionMessageList.put(chatId, chatSession);
                    }
                });
                if (ObjectUtils.isEmpty(chatSessionInfoList)) {
                    chatSessionInfoList = getChatSessionInfoList();
                }
                chatSessionMessageList.keySet().forEach(chatId -> {
                    // Skips ids that already have a file and ids starting with migration; skipped
                    // ids stay in memory but get no description entry in this loop.
                    if (existedFileNames.contains(chatId + ".json") || chatId.startsWith("migration")) {
                        LOG.info("chat session file is exists {}", chatId);
                        return;
                    }
                    JSONObject chatSession = chatSessionMessageList.getJSONObject(chatId);
                    Object message = chatSession.get("messages");
                    if (message != null) {
                        // Persisted messages may be a JSON string; they are turned into an array
                        // so the file holds structured messages.
                        if (message instanceof String) {
                            JSONArray messageArray = JSON.parseArray((String) message);
                            chatSession.put("messages", messageArray);
                        }
                    }
                    if (ObjectUtils.isEmpty(chatSession.getString("description"))) {
                        String firstMessage = getFirstMessage(chatSession);
                        chatSession.put("description", firstMessage);
                        chatSessionMessageList.put(chatId, chatSession);
                    }
                    // A deep copy minus messages, so removing the key leaves the full session
                    // untouched.
                    JSONObject chatSessionInfo = deepCopy(chatSession);
                    chatSessionInfo.remove("messages");
                    chatSessionInfoList.put(chatId, chatSessionInfo);
                    LOG.info("start write chatSession {}", chatId);
                    writeChatSessionSync(chatId, chatSession);
                });
                // The index is written after all session files, and the touch file only after
                // that.
                writeChatSessionSync(CHAT_SESSION_INFO_NAME, chatSessionInfoList);
                // 创建touch文件记录已迁移
                try {
                    Files.createFile(Paths.get(touchFile));
                } catch (IOException e) {
                    LOG.error("Failed to create touch file: {}", e.getMessage());
                }
            } else {
                // If creating the directory fails, no touch file is made, so the next call tries
                // again.
                boolean isCreated = createDirectoryWithRetry(directory);
                if (isCreated) {
                    initChatSessionHistoryFile();
                    // 创建touch文件记录已迁移
                    try {
                        Files.createFile(Paths.get(touchFile));
                    } catch (IOException e) {
                        LOG.error("Failed to create touch file: {}", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("migrate session info list error is {}", e.getMessage());
        }
    }

    /**
     * Fills chatSessionInfoList, which must already be non-null, as getChatSessionInfoList
     * ensures. A missing or unlistable directory rebuilds history from the persisted IDE state;
     * otherwise the index file is read, live entries are kept, expired ones have their session
     * files deleted, and the trimmed index is written back.
     */
    public static void readChatSessionInfoList() {
        // 读取文件
        Path dirPath = Paths.get(USER_HOME, LOG_FILE_NAME, IDE_NAME_VERSION, HISTORY_ROOT_NAME);
        File directory = new File(dirPath.toString());
        if (!directory.exists() || !directory.isDirectory()) {
            boolean isCreated = directory.mkdirs();
            if (isCreated) {
                LOG.info("create chat session file dir success");
            } else {
                LOG.warn("create chat session file dir failed");
            }
            initChatSessionHistoryFile();
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            initChatSessionHistoryFile();
            return;
        }
        Path path = getChatSessionHistoryFilePath(CHAT_SESSION_INFO_NAME);
        File chatSessionHistoryFile = new File(path.toString());
        if (chatSessionHistoryFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(path.toString()))) {
                JSONObject chatSessionHistoryList = JSON_OBJECT_MAPPER.readValue(br, JSONObject.class);
                // A file holding the JSON literal null ends loading with the list unchanged.
                if (chatSessionHistoryList == null) {
                    return;
                }
                chatSessionHistoryList.keySet().forEach(chatId -> {
                    JSONObject chatSession = chatSessionHistoryList.getJSONObject(chatId);
                    if (!isExpired(chatSession.getString("timestamp"))) {
                        chatSessionInfoList.put(chatId, chatSession);
                    } else {
                        deleteChatSession(chatId);
                    }
                });
                writeChatSession(CHAT_SESSION_INFO_NAME, chatSessionInfoList);
            } catch (IOException e) {
                // A corrupt index leaves an empty list, which triggers the rebuild below.
                chatSessionInfoList = new JSONObject();
                LOG.error("read chat session file error is {}", e.getMessage());
            }
        }

        // Rebuild, taken when the list is still empty: every .json file is read, the index file's
        // content becomes the list, and the others are merged as sessions without being rewritten.
        if (ObjectUtils.isEmpty(chatSessionInfoList)) {
            JSONObject chatHistoryJsonObject = new JSONObject();
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".json")) {
                    String filename = file.getName();
                    int lastDotIndex = filename.lastIndexOf('.');
                    // Strips the .json suffix to recover the chat id, e.g. abc.json gives abc.
                    String chatId = filename.substring(0, lastDotIndex);
                    JSONObject chatSession = readChatSession(chatId);
                    if (CHAT_SESSION_INFO_NAME.equals(chatId)) {
                        chatSessionInfoList = chatSession;
                    } else {
                        chatHistoryJsonObject.put(chatId, chatSession);
                    }
                }
            }
            if (ObjectUtils.isEmpty(chatSessionMessageList)) {
                chatSessionMessageList = new JSONObject();
            }
            changeHistoryInfoList(chatHistoryJsonObject, false);
        }

    }

    /**
     * Rebuilds everything from the IDE's persisted state: the description list is reset, then each
     * live session gets its own file and the index is rewritten. Throws if the persisted state is
     * null.
     */
    private static void initChatSessionHistoryFile() {
        // 进行数据迁移
        String historyMapValue = Objects.requireNonNull(ChatHistoryPersistentState.getInstance().getState()).stateValue;
        if (ObjectUtils.isEmpty(chatSessionMessageList)) {
            chatSessionMessageList = new JSONObject();
        }
        chatSessionInfoList = new JSONObject();
        JSONObject chatSessionHistory = parseObject(historyMapValue);
        changeHistoryInfoList(chatSessionHistory, true);
    }

    /**
     * Merges live sessions into chatSessionMessageList, then for every entry there, not only new
     * ones, fills a missing description from the first non-User message and stores a message-free
     * deep copy as its description. Session files are rewritten only when the flag is true; the
     * index is always rewritten. Example: a session with no description whose first non-User
     * message has content text Hi gets description Hi.
     */
    private static void changeHistoryInfoList(JSONObject chatSessionHistory, boolean isFromChatSessionFile) {
        chatSessionHistory.keySet().forEach(chatId -> {
            JSONObject chatSession = chatSessionHistory.getJSONObject(chatId);
            if (!isExpired(chatSession.getString("timestamp"))) {
                chatSessionMessageList.put(chatId, chatSession);
            }
        });
        chatSessionMessageList.keySet().forEach(chatId -> {
            JSONObject chatSession = chatSessionMessageList.getJSONObject(chatId);
            if (ObjectUtils.isEmpty(chatSession.getString("description"))) {
                String firstMessage = getFirstMessage(chatSession);
                chatSession.put("description", firstMessage);
                chatSessionMessageList.put(chatId, chatSession);
            }
            JSONObject chatSessionInfo = deepCopy(chatSession);
            chatSessionInfo.remove("messages");
            chatSessionInfoList.put(chatId, chatSessionInfo);
            if (isFromChatSessionFile) {
                writeChatSession(chatId, chatSession);
            }
        });
        writeChatSession(CHAT_SESSION_INFO_NAME, chatSessionInfoList);
    }

    /**
     * Parses through a Jackson tree and converts it to a JSONObject; parse or conversion failures
     * give an empty object.
     */
    private static JSONObject parseObject(String str) {
        try {
            JsonNode jsonNode = parseJsonNode(str);
            return JSON_OBJECT_MAPPER.treeToValue(jsonNode, JSONObject.class);
        } catch (Exception e) {
            LOG.error("chat session parseObject error: {}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Like parseObject but for arrays; failures give an empty array.
     */
    private static JSONArray parseArray(String str) {
        try {
            JsonNode jsonNode = parseJsonNode(str);
            return JSON_OBJECT_MAPPER.treeToValue(jsonNode, JSONArray.class);
        } catch (Exception e) {
            LOG.error("chat session parseArray error: {}", e.getMessage());
            return new JSONArray();
        }
    }

    /**
     * Reads one JSON value as a tree; the parser is closed on return.
     */
    private static JsonNode parseJsonNode(String str) throws IOException {
        try (JsonParser parser = JSON_OBJECT_MAPPER.getFactory().createParser(str)) {
            return parser.readValueAsTree();
        }
    }

    /**
     * Serializes to a string and reads it back as a Map, so nested values come back as new plain
     * maps and lists sharing nothing with the source. If Jackson fails, the fastjson text is
     * reparsed with parseObject instead.
     */
    private static JSONObject deepCopy(JSONObject obj) {
        try {
            Map<String, Object> map = JSON_OBJECT_MAPPER.readValue(JSON_OBJECT_MAPPER
                    .writeValueAsString(obj), new TypeReference<Map<String, Object>>() {});
            return new JSONObject(map);
        } catch (Exception e) {
            return parseObject(obj.toJSONString());
        }
    }
}
