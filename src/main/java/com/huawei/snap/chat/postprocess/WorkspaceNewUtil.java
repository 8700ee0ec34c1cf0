/*
 * Builds a project workspace on disk from a file tree sent in a chat message, and fills each file
 * with code generated through the chat stream, one file at a time. createWorkspace reports
 * acceptance to the dotting service, parses the message into a question message and a root node,
 * asks the user for a parent directory and counts the files. It then starts a cancellable
 * background task that walks the tree. The task creates directories directly; for each file it
 * posts a code-generate question and blocks until the add-question topic or a cancel timer
 * completes waitStreamFinish. Streamed content reaches codeGenerateProcess, which writes it inside
 * the chosen workspace. executeResult is shared state: every error() call clears it, and done
 * reports its final value.
 */
package com.huawei.snap.chat.postprocess;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.TreeNodeFile;
import com.huawei.snap.chat.model.chatmessage.WorkspaceNewChatMessage;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.DottingService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.PathChooserDialog;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI工作空间操作类
 */
public class WorkspaceNewUtil {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceNewUtil.class);

    /**
     * One instance per project; entries are created on first use and removed when the project is disposed.
     */
    private static final Map<Project, WorkspaceNewUtil> INSTANCE_MAP_BY_PROJECT = new ConcurrentHashMap<>();
    /**
     * Subscription to the add-question topic; at most one is held, replaced when a background task
     * starts and disposed when it finishes.
     */
    private MessageBusConnection busConnection;
    private Project project;
    /**
     * Count of FILE nodes in the current tree, used as the denominator of the progress fraction.
     */
    private int totalFileNum;
    /**
     * Files saved by saveToFile; reset to 0 before each workspace creation.
     */
    private AtomicInteger processCount;
    /**
     * Taken from dotInfo and passed to done; reset to empty on every dotting call.
     */
    private String requestId;
    /**
     * Overall success flag: cleared by every error() call, set true again when the background task
     * starts, and ANDed with each file's stream result.
     */
    private final AtomicBoolean executeResult = new AtomicBoolean(true);
    /**
     * Replaced before each file's question; completed by the topic listener with the answer
     * result, or by the cancel timer with false.
     */
    private CompletableFuture<Boolean> waitStreamFinish;
    /**
     * Volatile because it is written on the event dispatch thread in createWorkspace and read from
     * the background and stream threads in isInsideWorkspace.
     */
    private volatile String workspacePath;

    /**
     * 项目代码生成接口超时时间（180s）
     */
    private static final int REQUEST_TIMEOUT = 3 * 60 * 1000;

    private WorkspaceNewUtil(Project project) {
        this.project = project;
        this.processCount = new AtomicInteger(0);
        this.waitStreamFinish = new CompletableFuture<>();
    }

    public static WorkspaceNewUtil getInstance(@NotNull Project project) {
        // The disposer hook is registered inside the mapping function, so it is added once per
        // created instance and removes the entry when the project closes.
        return INSTANCE_MAP_BY_PROJECT.computeIfAbsent(project, obj -> {
            Disposer.register(project, () -> INSTANCE_MAP_BY_PROJECT.remove(project));
            return new WorkspaceNewUtil(project);
        });
    }

    /**
     * 根据接收到的文件树建立工作空间
     */
    public void createWorkspace(@NotNull JSONObject jsonMessage, String messageChatId) {
        // Runs on the caller's thread; a missing dotInfo clears executeResult through error(), but
        // creation still goes on and the background task later sets the flag back to true.
        dotCreateWorkspace(jsonMessage.getJSONObject("dotInfo"));

        // The directory chooser must run on the event dispatch thread, so parsing and selection
        // are deferred there.
        ApplicationManager.getApplication().invokeLater(() -> {
            Pair<WorkspaceNewChatMessage, TreeNodeFile> pair = parseMessageValue(jsonMessage.getString("value"));
            // A missing question gives a null first element even when the root parsed, so both
            // kinds of parse failure end here with a chat error message.
            if (pair.first == null || pair.second == null) {
                error("Init ChatMessage fail");
                sendErrorMessageToChat();
                done(messageChatId);
                return;
            }

            TreeNodeFile root = pair.second;

            // An empty path means nothing was chosen; this case ends without sending a chat error
            // message.
            String path = selectWorkspace(project);
            if (StringUtil.isEmpty(path)) {
                error("Workspace path is empty");
                done(messageChatId);
                return;
            }
            workspacePath = path;
            root.setNodePath(path);

            processCount.set(0);
            // Example: a root folder holding a src folder with two files plus a README gives 3.
            totalFileNum = getTotalFileNum(root);
            createWorkspaceBackgroundTask(pair.first, root, messageChatId);
        });
    }

    private void dotCreateWorkspace(@NotNull JSONObject dotInfoObj) {
        requestId = "";
        if (dotInfoObj == null) {
            error("Dotting accept fail, dotInfo is empty");
            return;
        }

        info("Dotting accept");
        // acceptType is added to the map before it is serialised; requestId falls back to "" when
        // the key is absent.
        Map<String, Object> map = dotInfoObj.getInnerMap();
        map.put("acceptType", "CREATE_WORKSPACE");
        requestId = map.getOrDefault("requestId", "").toString();

        // The dotting report runs on the application pool so the caller is not blocked by it.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            String chatId = ChatMessageManager.getInstance(project).getMyChatId();
            DottingService.getInstance(project).dottingAccept(JSON.toJSONString(map), chatId);
        });
    }

    /**
     * 解析消息
     *
     * @return 返回问题消息和文件树组成的pair
     */
    private @NotNull
    Pair<WorkspaceNewChatMessage, TreeNodeFile> parseMessageValue(@NotNull String valueStr) {
        Object value = JSON.parseObject(valueStr);

        // A null or empty object means the value string held nothing usable.
        if (value == null || ((JSONObject) value).size() == 0) {
            error("Parse valueMap error, valueStr: {}", valueStr);
            return Pair.create(null, null);
        }

        // 获取文件结构（文件树结构）
        String folderTreeStr = ((JSONObject) value).getOrDefault("folder_tree", "").toString();
        if (StringUtil.isEmpty(folderTreeStr)) {
            error("Parse File nodes error, folderTreeStr is empty");
            return Pair.create(null, null);
        }

        // 获取文件树节点
        String nodesStr = ((JSONObject) value).getOrDefault("nodes", "").toString();
        List<TreeNodeFile> nodes = JSON.parseArray(nodesStr, TreeNodeFile.class);
        // Exactly one top-level node is required; zero or several roots are rejected.
        if (nodes == null || nodes.size() != 1) {
            error("Parse File nodes error, customExtraInfoStr: {}", nodesStr);
            return Pair.create(null, null);
        }
        TreeNodeFile root = nodes.get(0);

        String questionStr = ((JSONObject) value).getOrDefault("question", "").toString();
        if (StringUtil.isEmpty(questionStr)) {
            error("Parse question error, question is empty");
            // The root is still returned, but createWorkspace treats the null message as failure.
            return Pair.create(null, root);
        }

        // This one message is reused for every file; addProjectCodeGenerateMenuTask sets its file
        // path before each send.
        WorkspaceNewChatMessage chatMessage = new WorkspaceNewChatMessage();
        chatMessage.setType(ChatMessageGetType.ADD_QUESTION.getType());
        chatMessage.setFolderTree(folderTreeStr);
        chatMessage.setValue(questionStr);
        chatMessage.setReAnswer(false);
        chatMessage.setMenuTask(MenuTaskEnum.PROJECT_CODE_GENERATE.getType());
        return Pair.create(chatMessage, root);
    }

    /**
     * 将流式返回的代码保存到文件，保存失败时通过回调返回失败信息
     */
    public void codeGenerateProcess(ChatInStreamParameters params, Consumer<ChatInStreamParameters> callBack) {
        // On a failed save the streamed message's value is replaced with the localized failure
        // text and handed back through the callback; on success the callback is not called and the
        // chat manager is told the question succeeded.
        if (!saveToFile(params.lastestChatMessage)) {
            params.lastestChatMessage.setValue(I18nBundle.message("chat.create.workspace.fail"));
            callBack.accept(params);
            return;
        }
        ChatMessageManager.getInstance(project).setQuestionResult(true);
    }

    /**
     * 根据流式返回结果保存文件
     *
     * @param chatMessage 流式回调消息
     */
    private boolean saveToFile(ChatMessage chatMessage) {
        String content = chatMessage.getValue();

        if (content == null) {
            error("Fail to get file content.");
            return false;
        }

        // file_path must be a String in the task parameters; the instanceof test also rejects
        // null.
        Object path = chatMessage.getTaskParameters().get("file_path");
        if (path == null || !(path instanceof String)) {
            error("Fail to get file path.");
            return false;
        }
        String filePath = path.toString();
        // Canonical containment check before writing, so paths using ".." or links to leave the
        // workspace are refused.
        if (!isInsideWorkspace(filePath)) {
            error("File path[{}] is outside the workspace.", filePath);
            return false;
        }

        try {
            File file = FileUtils.createAndSaveFile(content, filePath);
            if (file == null) {
                error("Save File[{}] fail.", filePath);
                return false;
            } else {
                info("Save file[{}] success", file.getCanonicalPath());
                // Counted only after a successful save, so the progress text shows files actually
                // written.
                processCount.incrementAndGet();
                return true;
            }
        } catch (IOException e) {
            error("Fail to generate file[{}], error info:", e.getMessage());
            return false;
        }
    }

    private void createWorkspaceBackgroundTask(WorkspaceNewChatMessage chatMessage, TreeNodeFile root,
            String messageChatId) {
        // setAvailableRootLabel renames the root folder when its target already exists; a null
        // root or no free name ends the request without starting the task.
        if (root == null || !setAvailableRootLabel(root)) {
            error("Set RootPath fail");
            done(messageChatId);
            return;
        }

        ProgressManager.getInstance().run(new Task.Backgroundable(project, "", true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(false);
                // Reset here because earlier steps, such as a dotting call without dotInfo, may
                // have cleared the flag.
                executeResult.set(true);

                // A previous connection is disposed first so that only one listener completes the
                // future.
                clearProjectConnection();
                busConnection = project.getMessageBus().connect();
                busConnection.subscribe(StreamAnswerListener.TOPIC_ADD_QUESTION, questionResult -> {
                    info("Receive Question finished message");
                    ChatMessageManager.getInstance(project).setSyncQuestionResultByAnswer(true);
                    // The listener completes whichever future is current; a future that is already
                    // completed ignores further completions.
                    waitStreamFinish.complete(questionResult);
                });

                if (!processTreeNodeFiles(myProject, indicator, chatMessage, root)) {
                    // Cancelling on failure makes onCancel log it; onFinished runs after either
                    // outcome and calls done with the final flag.
                    indicator.cancel();
                }
            }

            @Override
            public void onCancel() {
                error("Background Task canceled");
            }

            @Override
            public void onFinished() {
                info("Background Task finished");
                clearProjectConnection();
                done(messageChatId);
            }
        });
    }

    private void clearProjectConnection() {
        if (busConnection != null) {
            busConnection.dispose();
            busConnection = null;
        }
    }

    private boolean processTreeNodeFiles(@NotNull Project project, @NotNull ProgressIndicator indicator,
            WorkspaceNewChatMessage chatMessage, TreeNodeFile root) {
        // pop takes from the head and add appends to the tail, so nodes are handled breadth-first
        // and every directory exists before its children are written.
        LinkedList<TreeNodeFile> taskFileList = new LinkedList<>();
        taskFileList.add(root);

        while (!taskFileList.isEmpty()) {
            // A failed save on the stream thread clears executeResult, which stops the loop at the
            // next node.
            if (!executeResult.get()) {
                return false;
            }
            // Throws when the user cancels the task, ending run early.
            indicator.checkCanceled();

            TreeNodeFile treeNodeFile = taskFileList.pop();
            String filePath = treeNodeFile.getFilePath();
            indicator.setText(I18nBundle.message("chat.create.workspace.save", processCount.get(), totalFileNum, filePath));

            // Every node, the root included, is checked against the workspace before anything is
            // created on disk.
            if (!isInsideWorkspace(filePath)) {
                error("Path[{}] is outside the workspace", filePath);
                sendErrorMessageToChat();
                return false;
            }

            if (treeNodeFile.getNodeType() != TreeNodeFile.NodeType.FILE) {
                try {
                    if (VfsUtil.createDirectories(filePath) == null) {
                        error("Fail to create dir: {}", filePath);
                        sendErrorMessageToChat();
                        return false;
                    } else {
                        info("Create dir: {}", filePath);
                    }
                } catch (IOException e) {
                    error("Fail to create dir[{}], error message: {}", filePath, e.getMessage());
                    sendErrorMessageToChat();
                    return false;
                }

                for (TreeNodeFile child : treeNodeFile.getChildren()) {
                    // Each child takes its parent's full path as its base path before it is
                    // queued.
                    child.setNodePath(filePath);
                    taskFileList.add(child);
                }
            } else if (!addProjectCodeGenerateMenuTask(project, indicator, chatMessage, filePath)) {
                error("Fail to create file[{}]", filePath);
                return false;
            }

            // Example: 3 of 4 files saved sets the fraction to 0.75.
            indicator.setFraction(1.0 * processCount.get() / totalFileNum);
        }

        return true;
    }

    /**
     * 添加生成项目代码任务
     */
    private boolean addProjectCodeGenerateMenuTask(@NotNull Project project, @NotNull ProgressIndicator indicator,
            @NotNull WorkspaceNewChatMessage chatMessage, @NotNull String path) {
        // A fresh future per file keeps the previous file's completion from releasing this wait.
        waitStreamFinish = new CompletableFuture<>();
        // The timer starts before the question is sent, so a cancel during the wait completes the
        // future with false.
        Timer timer = checkCancelTimer(project, indicator);

        chatMessage.setFilePath(path);
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        chatMessageManager.addQuestionByClick(JSON.toJSONString(chatMessage));
        try {
            // Waits up to 180000 ms; the flag stays true only if this answer succeeded and no save
            // failed. On timeout or interruption the catch branch calls error(), which clears it.
            executeResult.set(waitStreamFinish.get(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS) && executeResult.get());
            info("Finish CodeGenerateTask");
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            error("CodeGenerateTask Exception: {}", e.getMessage());
            NotificationUtil.warn(project,
                    I18nBundle.message("chat.create.workspace"),
                    I18nBundle.message("chat.create.workspace.fail"),
                    null);
        } finally {
            // The timer is stopped in every outcome so it does not keep polling after the wait
            // ends.
            timer.cancel();
        }

        return executeResult.get();
    }

    @NotNull
    private Timer checkCancelTimer(@NotNull Project project, @NotNull ProgressIndicator indicator) {
        Timer timer = new Timer();
        // First check after 1000 ms, then every 500 ms; on cancel it marks the chat done and
        // completes the wait with false, so the loop returns without waiting out the timeout.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (indicator.isCanceled()) {
                    info("[Timer] Cancel operation detected");
                    ChatMessageManager.getInstance(project).setDone(true);
                    waitStreamFinish.complete(false);
                }
            }
        }, 1000, 500);
        return timer;
    }

    private String selectWorkspace(@Nullable Project project) {
        // Only a single directory can be chosen.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(false, true,
                false, false, false, false);
        descriptor.setTitle(I18nBundle.message("chat.create.workspace"));
        PathChooserDialog pathChooserDialog = FileChooserFactory.getInstance()
                .createPathChooser(descriptor, project, null);

        // The chooser opens at the project's base directory.
        VirtualFile rootDir = VfsUtil.findFile(new File(project.getBasePath()).toPath(), true);
        List<VirtualFile> selectedFiles = new ArrayList<>();
        pathChooserDialog.choose(rootDir, files -> {
            selectedFiles.addAll(files);
        });

        if (selectedFiles == null || selectedFiles.size() == 0) {
            return "";
        }

        // Only the first selected entry is used.
        VirtualFile selectedDir = selectedFiles.get(0);
        info("Selected directory: {}", selectedDir);
        return selectedDir.getPresentableUrl();
    }

    @NotNull
    private boolean setAvailableRootLabel(TreeNodeFile parent) {
        // Example: when "demo" exists, "demo-1", "demo-2" and so on are tried until a free path is
        // found.
        String originRootLabel = parent.getLabel();
        String availableRootLabel = originRootLabel;

        // 如果文件夹已存在则添加后缀-1,-2...
        for (int i = 1; i < Short.MAX_VALUE; i++) {
            parent.setLabel(availableRootLabel);
            String availablePath = parent.getFilePath();

            if (!new File(availablePath).exists()) {
                return true;
            }
            availableRootLabel = String.format(Locale.ROOT, "%s-%d", originRootLabel, i);
        }

        return false;
    }

    /**
     * 获取文件树节点数目
     */
    private int getTotalFileNum(TreeNodeFile parent) {
        // Same breadth-first walk as processTreeNodeFiles; only FILE nodes are counted, and
        // directories add their children.
        LinkedList<TreeNodeFile> fileList = new LinkedList<>();
        fileList.add(parent);

        int cnt = 0;
        TreeNodeFile file;
        while (!fileList.isEmpty()) {
            file = fileList.pop();
            if (file.getNodeType() == TreeNodeFile.NodeType.FILE) {
                ++cnt;
                continue;
            }

            for (TreeNodeFile son : file.getChildren()) {
                fileList.add(son);
            }
        }

        return cnt;
    }

    private boolean isInsideWorkspace(String filePath) {
        String base = workspacePath;
        // An unset workspace or an empty path is treated as outside.
        if (StringUtil.isEmpty(base) || StringUtil.isEmpty(filePath)) {
            return false;
        }
        try {
            Path basePath = new File(base).getCanonicalFile().toPath();
            Path targetPath = new File(filePath).getCanonicalFile().toPath();
            // Path.startsWith compares whole name elements, so "/ws2/a" is not inside "/ws".
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void sendErrorMessageToChat() {
        // Posts a response holding the localized failure text into the chat.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setValue(I18nBundle.message("chat.create.workspace.fail"));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void done(String messageChatId) {
        // Reports the final executeResult under the stored requestId, so every early exit that
        // passed through error() is reported as a failure.
        ChatMessageManager.getInstance(project).doneTheMessage(requestId, MenuTaskEnum.PROJECT_CODE_GENERATE.getType(),
                executeResult.get(), ChatMessagePostType.RESPONSE_DONE.getType(), messageChatId);
    }

    private void info(String pattern, Object ... arguments) {
        log.info(wrapLog(pattern), arguments);
    }

    private void error(String pattern, Object ... arguments) {
        // Logging an error also marks the whole run as failed.
        executeResult.set(false);
        log.error(wrapLog(pattern), arguments);
    }

    private String wrapLog(String msg) {
        return "[WorkspaceNew] " + msg;
    }
}
