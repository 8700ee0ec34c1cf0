/*
 * Generates UI page code for a project from a design archive that the user picks. After a login
 * check, the action lets the user choose a .zip file and runs the rest as a cancellable background
 * task. The archive is unpacked into a folder under the project's temp directory, and its images
 * go into entry/src/main/resources/base/media. The page JSON is rewritten by the pre-process
 * handler chain, passed to the CV model service and parsed into a tree of CreatePromptResult
 * nodes. Pages are lifted out of that tree, their prompts are sent to the chat service, and the
 * post-process chain shapes each result. The results are written as .ets files and formatted,
 * config JSON is generated, and media files with unusual names are renamed through the IDE
 * refactoring.
 */
package com.huawei.snap.chat.ux.ability;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.exception.ChatRuntimeException;
import com.huawei.snap.chat.util.CodeChatBundle;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.ux.ability.handler.AbstractPostProcessHandler;
import com.huawei.snap.chat.ux.ability.handler.AbstractPreProcessHandler;
import com.huawei.snap.chat.ux.ability.handler.AddParamHandler;
import com.huawei.snap.chat.ux.ability.handler.AddPropertyHandler;
import com.huawei.snap.chat.ux.ability.handler.FunctionAssembleHandler;
import com.huawei.snap.chat.ux.ability.handler.ImportsAssembleHandler;
import com.huawei.snap.chat.ux.ability.handler.MergeBackGroundHandler;
import com.huawei.snap.chat.ux.ability.handler.MergeSingleHandler;
import com.huawei.snap.chat.ux.ability.handler.StructAssembleHandler;
import com.huawei.snap.chat.ux.ability.model.FileType;
import com.huawei.snap.chat.ux.ability.model.ModuleInfo;
import com.huawei.snap.chat.ux.ability.model.PackageInfo;
import com.huawei.snap.chat.ux.ability.model.TargetInfo;
import com.huawei.snap.chat.ux.ability.service.CvModelInvokeService;
import com.huawei.snap.chat.ux.ability.service.UxMessageManager;
import com.huawei.snap.chat.ux.ability.util.CodeProcessUtil;
import com.huawei.snap.chat.ux.ability.util.CodeProjectGeneration;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.huawei.snap.chat.ux.parsing.CommonParsing;
import com.huawei.snap.chat.ux.parsing.parsingpixso.PixsoParsing;
import com.huawei.snap.chat.ux.util.NamingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDialog;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.impl.FileChooserUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenameProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateUxAction extends ChatBaseAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(GenerateUxAction.class);

    /**
     * Total number of prompt nodes for the current run on this background thread. getCountOfPrompt
     * fills it before any prompt is sent, and getCodeByPrompt reads it to advance the progress
     * fraction. It is removed in beginUXCodeGeneration's finally block, so a pooled thread starts
     * its next run from null.
     */
    private static final ThreadLocal<Integer> PROMPT_COUNT = new ThreadLocal<>();

    /**
     * Lower-case extensions that mark a zip entry as an image. isImageFile matches them
     * case-insensitively against the text after the last dot.
     */
    private static final List<String> IMG_EX_LIST = List.of(
            "png", "jpg", "jpeg", "gif", "bmp", "tiff", "svg", "webp", "heic", "raw");

    /**
     * Extensions accepted by the file chooser filter. The match is exact and case-sensitive, so
     * "design.ZIP" is hidden.
     */
    private static final List<String> DSL_FILE_EX_LIST = List.of("zip");

    private static final int MAX_RETRY_TIMES = 10;

    /**
     * How many times one prompt is sent before the code gives up on a blank answer. The
     * constructor bounds it to the range 1..MAX_RETRY_TIMES.
     */
    private final int myRetryTimes;

    /**
     * Heads of the two handler chains. They are rebuilt on every actionPerformed call, and the
     * background task reads them later on the same instance.
     */
    private AbstractPostProcessHandler postProcessHandler;

    private AbstractPreProcessHandler preProcessHandler;

    private final CvModelInvokeService cvModelInvokeService = new CvModelInvokeService();

    /**
     * Reads the retry count from the bundle. A non-numeric value makes parseInt throw
     * NumberFormatException, and a value such as 0 or 11 is rejected here, so the action is never
     * built with an unusable retry count.
     */
    public GenerateUxAction() {
        super(I18nBundle.message("ux.generation.action.text"));
        myRetryTimes = Integer.parseInt(CodeChatBundle.get("chat.send.retry.times"));
        if (myRetryTimes > MAX_RETRY_TIMES || myRetryTimes < 1) {
            throw new IllegalArgumentException("Retry times must be between 1 and " + MAX_RETRY_TIMES + ".");
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        // Both chains are built before the login check, so they exist even when the run stops at
        // the login notification.
        initPostProcess(project);
        initPreProcess();
        if (!LoginService.getInstance().isLogin()) {
            LOGGER.warn("The user has not logged in.");
            NotificationGroupManager.getInstance()
                    .getNotificationGroup("Vcs Notifications")
                    .createNotification("CodeMate", I18nBundle.message("login.required"), NotificationType.ERROR)
                    .notify(project);
            return;
        }
        // The chooser allows only a single file, never folders. Archives are treated as plain
        // files and are not browsed into, and the filter shows only entries that isDslFile
        // accepts.
        FileChooserDescriptor chooserDescriptor = new FileChooserDescriptor(true, false,
                true, true, false, false)
                .withFileFilter(file -> isDslFile(file));
        FileChooserDialog fileChooser = FileChooserFactory.getInstance()
                .createFileChooser(chooserDescriptor, project, null);
        VirtualFile lastOpenedFile = FileChooserUtil.getLastOpenedFile(project);
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // Only the first selected file is used. An empty array, which the dialog returns on
        // cancel, ends the action without starting any work.
        VirtualFile[] choose = fileChooser.choose(project, lastOpenedFile);
        if (choose.length > 0) {
            VirtualFile virtualFile = choose[0];
            // The generation runs on a background thread with a cancellable indicator. The code
            // below calls ProgressManager.getProgressIndicator() and assumes it returns this
            // indicator.
            ProgressManager.getInstance().run(
                    new Task.Backgroundable(project, I18nBundle.message("ux.generation.action.text"), true, null) {
                        @Override
                        public void run(@NotNull ProgressIndicator indicator) {
                            indicator.setIndeterminate(true);
                            indicator.setText(I18nBundle.message("ux.generation.action.prepare"));
                            Editor editor = event.getData(CommonDataKeys.EDITOR);
                            beginUXCodeGeneration(chatMessageManager, project, virtualFile, editor);
                        }
                    });
        }
    }

    /**
     * Builds the post-process chain in this order: AddParam, AddProperty, FunctionAssemble,
     * StructAssemble, ImportsAssemble. If adding a link throws ChatException, the error is logged
     * and the head stays set, so a shorter chain may run.
     */
    private void initPostProcess(Project project) {
        AddParamHandler addParamHandler = new AddParamHandler(project);
        postProcessHandler = addParamHandler;
        try {
            addParamHandler.addNextHandler(new AddPropertyHandler(project))
                    .addNextHandler(new FunctionAssembleHandler(project))
                    .addNextHandler(new StructAssembleHandler(project))
                    .addNextHandler(new ImportsAssembleHandler(project));
        } catch (ChatException exception) {
            LOGGER.error(exception.getMessage());
        }
    }

    /**
     * Builds the pre-process chain for the export JSON: MergeSingle, then MergeBackGround, then a
     * second MergeSingle. On ChatException the error is only logged, as in initPostProcess.
     */
    private void initPreProcess() {
        MergeSingleHandler mergeSingleHandler = new MergeSingleHandler();
        preProcessHandler = mergeSingleHandler;
        try {
            mergeSingleHandler.addNextHandler(new MergeBackGroundHandler())
                    .addNextHandler(new MergeSingleHandler());
        } catch (ChatException exception) {
            LOGGER.error(exception.getMessage());
        }
    }

    /**
     * Runs the whole pipeline on the background thread: unzip, pre-process the JSON, call the CV
     * model, parse, generate code, show the finish message and rename images. An IOException or a
     * cancellation ends the run with a log entry. The temp folder and PROMPT_COUNT are cleared
     * only once the try block has been entered.
     */
    private void beginUXCodeGeneration(ChatMessageManager chatMessageManager, Project project,
                                       VirtualFile virtualFile, Editor editor) {
        String fileName = virtualFile.getName();
        chatMessageManager.notificationErrorMessage(null,
                I18nBundle.message("ux.generation.action.begin", fileName),
                I18nBundle.message("ux.generation.action.text"), true);
        // The folder name is the archive name without its last extension, for example
        // "home.v2.zip" becomes <base>/temp/home.v2. The chooser filter guarantees an extension,
        // so lastIndexOf never returns -1 here.
        String tempDir = project.getBasePath() + File.separator + "temp" + File.separator
                + virtualFile.getName().substring(0, virtualFile.getName().lastIndexOf("."));
        // This return happens before the try block, so a failed unzip skips the cleanup in the
        // finally block below.
        if (!unZipFiles(project, virtualFile.getPath(), tempDir)) {
            return;
        }

        try {
            Path imagePath = Paths.get(project.getBasePath(), "entry", "src", "main", "resources", "base", "media");
            initImageName(imagePath.toString());
            File jsonFile = Path.of(tempDir, "pages", "export.json").toFile();
            // pages/export.json is rewritten in place with the pre-processed text before the CV
            // model and the parser read that file.
            String processResult = preProcessHandler.process(FileUtil.loadFile(jsonFile));
            FileUtil.writeToFile(jsonFile, processResult);
            // preview.png is expected in the media folder, where unZipFiles puts every image entry
            // by its file name.
            cvModelInvokeService.invokeCVModel(imagePath.resolve("preview.png").toFile(), jsonFile);
            CommonParsing parsingJson = new PixsoParsing(tempDir);
            Map<String, CreatePromptResult> pageMap = getPageMap(parsingJson);
            generateCode(project, pageMap);
            // Checks for cancellation here so that a cancelled run never shows the finish message
            // or renames images.
            ProgressManager.getInstance().getProgressIndicator().checkCanceled();
            chatMessageManager.notificationErrorMessage(null,
                    I18nBundle.message("ux.generation.action.finish", fileName),
                    I18nBundle.message("ux.generation.action.text"), true);
            modifyImageName(project, editor, parsingJson.getImageNameNeedModify(), imagePath.toString());
        } catch (IOException e) {
            LOGGER.error("file parse error");
        } catch (ProcessCanceledException e) {
            LOGGER.error("The operation was manually canceled.");
        } finally {
            // This deletes only this run's extraction subfolder inside "temp".
            deleteFolder(tempDir);
            // Clears the per-thread prompt total. Without this, a later run on the same pooled
            // thread would add its count to the old one and advance the progress bar in steps that
            // are too small.
            PROMPT_COUNT.remove();
        }
    }

    /**
     * Walks the media folder and passes the base name of each file that has a dot to
     * NamingUtil.getNameByString. A missing or unreadable folder is logged and the method returns.
     */
    private void initImageName(String imagePath) {
        Optional<File[]> imgObject = FileUtils.getFileList(imagePath);
        if (imgObject.isEmpty()) {
            LOGGER.error("initImageName: directory or file not exists!");
            return;
        }
        File[] imgList = imgObject.get();
        for (File img : imgList) {
            String oldFullName = img.getName();
            if (oldFullName.lastIndexOf('.') >= 0) {
                String name = oldFullName.substring(0, oldFullName.lastIndexOf('.'));
                NamingUtil.getNameByString(name);
            }
        }
    }

    private void generateCode(Project project, Map<String, CreatePromptResult> pageMap) {
        // This first pass only counts prompt nodes into PROMPT_COUNT, so that getCodeByPrompt can
        // use fixed fractional steps. It can throw ProcessCanceledException if the user has
        // already cancelled.
        pageMap.forEach((k, v) -> getCountOfPrompt(v));

        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        // The indicator switches from indeterminate to determinate only once the total is known.
        indicator.setIndeterminate(false);
        indicator.setText(I18nBundle.message("ux.generate.code"));
        List<Path> pathList = generateCode(pageMap, project, "entry");
        indicator.checkCanceled();
        // Only files that were written successfully are in pathList, so only those are formatted.
        // Formatting changes documents, which is why it runs inside a write command.
        WriteCommandAction.runWriteCommandAction(project, () -> CodeProcessUtil.formatFiles(pathList, project));
        indicator.setText(I18nBundle.message("ux.generate.config"));
        ModuleInfo moduleInfo = ModuleInfo.builder().build();
        // Points the start-window icon of the first ability at the media entry named preview. This
        // relies on the builder's default module having at least one ability, otherwise get(0)
        // throws.
        moduleInfo.getAbilities().get(0).setStartWindowIcon("$media:preview");
        PackageInfo packageInfo = PackageInfo.builder().build();
        List<TargetInfo> targetInfos = Collections.singletonList(TargetInfo.builder().build());
        CodeProjectGeneration.generateJson(project, moduleInfo, packageInfo, targetInfos);
    }

    /**
     * Collects a new name for each media file and then renames them all on the UI thread, so
     * references to the images are updated too. A name from imageNameNeedModify is used first.
     * Otherwise a name that is not already made only of letters, digits and underscores is cleaned
     * up.
     */
    private void modifyImageName(Project project, Editor editor,
                                        Map<String, String> imageNameNeedModify, String imagePath) {
        Optional<File[]> imgObject = FileUtils.getFileList(imagePath);
        if (imgObject.isEmpty()) {
            LOGGER.error("modifyImageName: directory or file not exists!");
            return;
        }
        if (imageNameNeedModify == null || imageNameNeedModify.isEmpty()) {
            LOGGER.info("modifyImageName: not need modify image name.");
            return;
        }
        File[] imgList = imgObject.get();
        // namePattern accepts names that can be left as they are, and pattern removes every other
        // character. For example, "icon-home@2x" matches no rule, loses its "-" and "@", and
        // "iconhome2x" is passed to NamingUtil.getNameByString.
        String namePattern = "^[a-zA-Z0-9_]{1,}$";
        String pattern = "[^0-9a-zA-Z_]";
        Map<PsiFile, String> fileNewNameMap = new HashMap<>();
        for (File img : imgList) {
            String oldFullName = img.getName();
            if (oldFullName.lastIndexOf('.') >= 0) {
                String oldName = oldFullName.substring(0, oldFullName.lastIndexOf('.'));
                String newName;
                // An explicit mapping from the parser wins even when the old name already matches
                // namePattern.
                if (imageNameNeedModify.containsKey(oldName)) {
                    newName = imageNameNeedModify.get(oldName);
                } else {
                    if (oldName.matches(namePattern)) {
                        continue;
                    }
                    newName = NamingUtil.getNameByString(oldName.replaceAll(pattern, ""));
                    // If cleaning leaves nothing to use, for example for a name made only of
                    // symbols, the file keeps its name.
                    if (StringUtils.isEmpty(newName)) {
                        continue;
                    }
                }
                VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(img);
                // The PSI lookup needs read access because this method runs on the background
                // thread.
                ReadAction.run(() -> {
                    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
                    fileNewNameMap.put(psiFile, newName);
                });
            }
        }
        // RenameDialog and RenameProcessor are used on the UI thread, so the whole batch is queued
        // with invokeLater. The background task may have finished before these renames run.
        ApplicationManager.getApplication().invokeLater(() -> fileNewNameMap.forEach((key, value) -> {
            RenameDialog rename = new RenameDialog(project, key, null, editor);
            RenameProcessor processor = rename.createRenameProcessorEx(value);
            processor.run();
        }));
    }

    /**
     * Maps each output file name to its prompt tree. releasePages first moves every PAGE-typed
     * build result out of the main tree into classList, and the main page is then added last. With
     * equal keys the later entry overwrites the earlier one, so the main page wins. HashMap gives
     * no fixed order for the later code generation.
     */
    private Map<String, CreatePromptResult> getPageMap(CommonParsing parsingJson) {
        CreatePromptResult pagePrompt = parsingJson.getPagePrompt();
        List<CreatePromptResult> classList = PixsoParsing.CREATE_VIEW_SERVICE.getClassCreatePrompt();
        releasePages(pagePrompt, classList);
        classList.add(pagePrompt);
        HashMap<String, CreatePromptResult> pageMap = new HashMap<>();
        // The key is the obtain key plus ".ets", for example "Index" becomes "Index.ets".
        // generateCode uses this key directly as the output file name.
        classList.forEach(v -> pageMap.put(v.getObtainKey() + ".ets", v));
        return pageMap;
    }

    /**
     * For each page, fills in the code from the prompts and resolves imports against the other
     * pages in pageMap. It then runs the post-process chain and writes the text under
     * <base>/<module>/<type path>/<key>. The returned list holds only the files that were written.
     */
    private List<Path> generateCode(Map<String, CreatePromptResult> pageMap, Project project, String module) {
        UxMessageManager instance = UxMessageManager.getInstance(project);
        List<Path> filePathList = new ArrayList<>();
        pageMap.forEach((etsFileName, pageCreatePromptResult) -> {
            // A null value is skipped and produces no file.
            if (pageCreatePromptResult == null) {
                return;
            }
            getCodeByPrompt(pageCreatePromptResult, instance);
            // Replaces the page's class name list with the import set derived from it and pageMap,
            // before the post-process chain reads it.
            Set<String> importClassSet = CodeProcessUtil.getImportClassSet(pageCreatePromptResult.getClassNameList(),
                    pageMap);
            pageCreatePromptResult.setClassNameList(importClassSet);
            postProcessHandler.process(pageCreatePromptResult);
            // PAGE results are written to the page folder, and every other prompt type goes to the
            // model folder.
            FileType fileType = pageCreatePromptResult.getPromptType() == CreatePromptType.PAGE ?
                    FileType.PAGE : FileType.MODEL;
            Path filePath = Paths.get(project.getBasePath(), module, fileType.getPath(), etsFileName);
            // A failed write is logged and that path is left out of the list, so the other pages
            // are still written and formatted.
            try {
                FileUtil.writeToFile(filePath.toFile(), pageCreatePromptResult.getPromptText());
                filePathList.add(filePath);
            } catch (IOException e) {
                LOGGER.error("Failed to save the file.");
            }
        });
        return filePathList;
    }

    /**
     * Recursively fills promptText for a node, its sub-results and its build results, in that
     * order. A chat call is made only for nodes with non-blank prompt text whose type is not CODE
     * or CLASS. Each visited node advances progress once, whether or not it sent a prompt.
     */
    private void getCodeByPrompt(@NotNull CreatePromptResult component,
                                 @NotNull UxMessageManager instance) throws ProcessCanceledException {
        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        indicator.checkCanceled();
        if (StringUtils.isNotBlank(component.getPromptText()) &&
                component.getPromptType() != CreatePromptType.CODE &&
                component.getPromptType() != CreatePromptType.CLASS) {
            String promptText = component.getPromptText();
            // The original prompt is kept in a local and the field is cleared, so the loop
            // condition tests whether an answer has arrived and not whether the prompt is present.
            component.setPromptText("");
            int retryTimes = 0;
            // Sends the prompt again while the text stays blank, up to myRetryTimes attempts. With
            // 3 retries and three blank answers, the node ends with a blank text and falls back to
            // the placeholder below.
            while (StringUtils.isBlank(component.getPromptText()) && retryTimes < myRetryTimes) {
                indicator.checkCanceled();
                retryTimes++;
                try {
                    // A failed chat call is not retried. The indicator is cancelled, and
                    // checkCanceled then throws ProcessCanceledException, which ends the whole
                    // generation through the catch block in beginUXCodeGeneration.
                    component.setPromptText(instance.sendPrompt(promptText));
                } catch (ChatRuntimeException e) {
                    LOGGER.warn(e.getMessage());
                    indicator.cancel();
                    indicator.checkCanceled();
                    return;
                }
                // CodeProcessUtil.getCodeText works on the node inside a write command after each
                // reply. The loop condition reads promptText again only after this step has run.
                WriteCommandAction.runWriteCommandAction(instance.getMyProject(),
                        () -> CodeProcessUtil.getCodeText(instance.getMyProject(), component));
            }
            // Only a non-blank final answer is reported through the accept event.
            if (StringUtils.isNotBlank(component.getPromptText())) {
                dotAccept(component.getPromptText(), instance.getMyProject());
            }
        }
        // Placeholder code is used when no answer exists. This covers CODE and CLASS nodes and
        // prompts that failed every retry. Carriage returns are removed so that line endings are
        // only \n.
        if (StringUtils.isBlank(component.getPromptText()) && StringUtils.isNotBlank(component.getPlaceholderCode())) {
            component.setPromptText(component.getPlaceholderCode().replaceAll("\r", ""));
        }
        // CODE nodes are changed to IN_FUNCTION after they are handled, so later steps see the
        // changed type.
        if (component.getPromptType() == CreatePromptType.CODE) {
            component.setPromptType(CreatePromptType.IN_FUNCTION);
        }
        if (PROMPT_COUNT.get() != null) {
            // Adds one step of 1/total to the fraction. For example, with a total of 4, the
            // fraction goes 0, 0.25, 0.5, and so on. This works because getCountOfPrompt counted
            // exactly the nodes this method visits.
            indicator.setFraction((indicator.getFraction() * PROMPT_COUNT.get() + 1) / PROMPT_COUNT.get());
        }

        if (component.getSubResults() != null) {
            for (CreatePromptResult subResult : component.getSubResults()) {
                // Skip wrappers that have no prompt of their own and a single child
                while (StringUtils.isBlank(subResult.getPromptText()) && subResult.getSubResults() != null
                        && subResult.getSubResults().size() == 1) {
                    subResult = subResult.getSubResults().get(0);
                }
                getCodeByPrompt(subResult, instance);
            }
        }
        // Build results are visited after the sub-results, and each visit adds its own progress
        // step.
        component.getBuildResultList().forEach(createPromptResult -> getCodeByPrompt(createPromptResult, instance));
    }

    /**
     * Reports the generated text as an accepted "COPY" answer for the current chat answer and
     * session. The line count comes from splitting on \n, and trailing empty parts are dropped, so
     * "a\nb\n" counts as 2.
     */
    private void dotAccept(String responseContext, Project project) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        AcceptInfo acceptInfo = AcceptInfo.builder()
                .requestId(chatMessageManager.getAnswerId())
                .acceptContent(responseContext)
                .sessionId(chatMessageManager.getMyChatId())
                .acceptType("COPY")
                .acceptLines(String.valueOf(responseContext.split("\n").length))
                .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    /**
     * Counts the nodes that getCodeByPrompt will visit, using the same wrapper-skipping rule and
     * the same child order, so the progress steps add up to 1. Throws ProcessCanceledException if
     * the indicator is already cancelled.
     */
    private void getCountOfPrompt(@NotNull CreatePromptResult component) throws ProcessCanceledException {
        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        if (indicator.isCanceled()) {
            throw new ProcessCanceledException();
        }
        // Math.addExact throws ArithmeticException on int overflow instead of wrapping to a
        // negative total.
        PROMPT_COUNT.set(PROMPT_COUNT.get() != null ? Math.addExact(PROMPT_COUNT.get(), 1) : 1);
        if (component.getSubResults() != null) {
            for (CreatePromptResult subResult : component.getSubResults()) {
                while (StringUtils.isBlank(subResult.getPromptText()) && subResult.getSubResults() != null
                        && subResult.getSubResults().size() == 1) {
                    subResult = subResult.getSubResults().get(0);
                }
                getCountOfPrompt(subResult);
            }
        }
        component.getBuildResultList().forEach(this::getCountOfPrompt);
    }

    /**
     * Moves every PAGE-typed build result, at any depth, into list and removes it from its
     * parent's build results, so that each page becomes its own file. Sub-results are searched but
     * never removed.
     */
    private void releasePages(@NotNull CreatePromptResult component, @NotNull List<CreatePromptResult> list) {
        // Copies the list before iterating, so iterator.remove works even when the original list
        // cannot be changed, and the parent owns its own list from now on.
        component.setBuildResultList(new ArrayList<>(component.getBuildResultList()));
        Iterator<CreatePromptResult> iterator = component.getBuildResultList().iterator();
        while (iterator.hasNext()) {
            CreatePromptResult next = iterator.next();
            if (next.getPromptType() == CreatePromptType.PAGE) {
                list.add(next);
                iterator.remove();
            }
            // A removed page is still searched, so pages nested inside it are extracted as well.
            releasePages(next, list);
        }
        if (component.getSubResults() != null) {
            component.getSubResults().forEach(v -> releasePages(v, list));
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // The action is disabled only while a chat exchange is initialised and not yet done. In
        // every other case the presentation is left unchanged.
        if (ChatMessageManager.getInstance(project).isInit() && !ChatMessageManager.getInstance(project).isDone()) {
            e.getPresentation().setEnabled(false);
        }
    }

    /**
     * Extracts zipFile into descDir and sends image entries to the project's media folder. Returns
     * true on success, and false when the archive cannot be opened or any entry fails. Files
     * extracted before a failure stay in place.
     */
    private boolean unZipFiles(Project project, String zipFile, String descDir) {
        File destFile = new File(descDir);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
        String mediaDir = Paths.get(project.getBasePath(), "entry", "src", "main", "resources", "base", "media").toString();
        ZipFile zip = null;
        byte[] buf = new byte[1024];
        try {
            zip = new ZipFile(zipFile);
            // writeFile returns true on failure, so the result is inverted here.
            if (writeFile(zipFile, descDir, zip, mediaDir, buf)) {
                return false;
            }
        } catch (IOException e) {
            LOGGER.error("file {} create ZipFile error", zipFile);
            return false;
        } finally {
            // The archive is closed on every path. A close error is only logged and does not
            // change the result.
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                LOGGER.error("Failed to close ZipFile for {}", zipFile);
            }
        }
        return true;
    }

    // Returns true if extracting an entry failed
    private boolean writeFile(String zipFile, String descDir, ZipFile zip, String mediaDir, byte[] buf) {
        // Stops at the first bad entry and returns true, so one failure aborts the rest of the
        // extraction.
        Enumeration<? extends ZipEntry> entries = zip.entries();
        ZipEntry entry;
        String outPath;
        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            // Image entries skip the containment check because getOutPath keeps only their file
            // name and writes it into mediaDir. Every other entry must resolve inside descDir,
            // otherwise extraction stops.
            if (!isImageFile(entry.getName()) && !isInsideDir(descDir, entry.getName())) {
                LOGGER.error("file {} extractor error", zipFile);
                return true;
            }
            // Images from different folders that share a file name go to the same media path, and
            // the entry read later overwrites the earlier one.
            outPath = getOutPath(descDir, entry, mediaDir);
            File outFile = new File(outPath);
            // Directory entries such as "pages/" are skipped. getOutPath has already created the
            // folder for them.
            if (outFile.isDirectory()) {
                continue;
            }
            // The same buffer is reused for every entry, and only the first len bytes of each read
            // are written.
            try (InputStream in = zip.getInputStream(entry);
                 OutputStream out = new FileOutputStream(outPath)){
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                LOGGER.error("file {} extractor error", zipFile);
                return true;
            }
        }
        return false;

    }

    /**
     * Resolves descDir joined with the entry name, after replacing each '*' with '/'. It then
     * normalises both paths and checks that the result still starts with descDir. For example,
     * "../x.json" normalises to a path outside descDir and returns false. A path the platform
     * cannot parse also returns false.
     */
    private static boolean isInsideDir(String descDir, String entryName) {
        try {
            Path base = Paths.get(descDir).toAbsolutePath().normalize();
            Path target = Paths.get((descDir + File.separator + entryName).replaceAll("\\*", "/"))
                    .toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Null or empty names are never images. Other names match on their lower-cased suffix, so
     * "img/Logo.PNG" counts as an image.
     */
    private boolean isImageFile(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        return IMG_EX_LIST.stream().anyMatch(ex -> fileName.toLowerCase(Locale.ROOT).endsWith("." + ex));
    }

    /**
     * Builds the target path for an entry and creates its parent folders when the entry name still
     * contains '/'. For example, "pages/export.json" goes to <descDir>/pages/export.json and
     * creates <descDir>/pages.
     */
    @NotNull
    private String getOutPath(String descDir, ZipEntry entry, String mediaDir) {
        String outPath;
        String curEntryName = entry.getName();
        if (isImageFile(curEntryName)) {
            // Only the last path element is kept, so "assets/img/a.png" becomes <mediaDir>/a.png.
            // Because that name has no '/', the folder creation below is skipped for images.
            curEntryName = Paths.get(curEntryName).getFileName().toString();
            String imagePath = mediaDir + File.separator + curEntryName;
            outPath = imagePath.replaceAll("\\*", "/");
        } else {
            outPath = (descDir + File.separator + curEntryName).replaceAll("\\*", "/");
        }
        int endIndex = curEntryName.lastIndexOf('/');
        if (endIndex != -1) {
            File file = new File(outPath.substring(0, outPath.lastIndexOf("/")));
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return outPath;
    }

    /**
     * Deletes tempDir and everything inside it. A path that cannot be deleted is logged and the
     * rest are still tried. A folder that does not exist makes Files.walk fail, and that is
     * logged.
     */
    private void deleteFolder(String tempDir) {
        Path directory = Paths.get(tempDir);
        // Paths are sorted in reverse order, so every child sorts before its parent, for example
        // temp/a/b.json comes before temp/a. Each folder is therefore empty when it is deleted.
        try (Stream<Path> pathStream = Files.walk(directory).sorted((p1, p2) -> -p1.compareTo(p2));) {
            pathStream.forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    LOGGER.error("deleteFolder failed {}", p);
                }
            });
        } catch (IOException e) {
            LOGGER.error("Failed to delete: {}", tempDir);
        }
    }

    /**
     * Used as the chooser filter. Files without an extension are rejected, and otherwise the
     * extension must equal an entry of DSL_FILE_EX_LIST exactly.
     */
    private static boolean isDslFile(VirtualFile virtualFile) {
        String extension = virtualFile.getExtension();
        if (extension == null) {
            return false;
        }
        return DSL_FILE_EX_LIST.contains(extension);
    }
}
