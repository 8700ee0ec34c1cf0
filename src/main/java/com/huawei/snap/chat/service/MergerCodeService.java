package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.localcore.common.utils.PsiUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ContextFile;
import com.huawei.snap.chat.model.ContextPromptDto;
import com.huawei.snap.chat.model.ContextSnippet;
import com.huawei.snap.chat.model.PromptElementRequest;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.PsiClassUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合并代码
 */
public class MergerCodeService {
    private static final Logger log = LoggerFactory.getLogger(MergerCodeService.class);

    /**
     * Matches an optional run of slash-terminated segments, then a file name that starts with an
     * uppercase letter and ends in .java. For example, in "see src/main/Foo.java now" group 0 is
     * "src/main/Foo.java", while "util/foo.java" does not match because of the lowercase start.
     */
    private static final Pattern pattern = Pattern.compile(
            "([a-zA-Z0-9_-]+\\/)*([A-Z][a-zA-Z0-9_]*\\.java)", Pattern.DOTALL);

    /**
     * 合并代码接口
     *
     * @param project project
     * @param messageValue messageValue
     * @param messageChatId messageChatId
     */
    public static void mergingCode(Project project, String messageValue, String messageChatId) {
        // Work is deferred to the event dispatch thread, so the selected editor and caret are read
        // there. Any exception is caught and logged at the end of the lambda, so a malformed
        // message produces only a log entry.
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                if (StringUtils.isEmpty(messageValue)) {
                    log.error("indices is null or empty.");
                    return;
                }

                // Keys read from the message: requestBody (edited in place and finally submitted),
                // operation (the selected text, which may name .java paths), userQuestion (an
                // array of typed input items) and chatId.
                JSONObject data = JSONObject.parseObject(messageValue);
                JSONObject requestBody = data.getJSONObject("requestBody");
                String selectText = data.getString("operation");
                JSONArray userQuestion = data.getJSONArray("userQuestion");
                PsiMethod currentPsiMethod = getCurrentPsiMethod(project);
                // 光标所在位置未检测到方法
                if (currentPsiMethod == null) {
                    // The tip is sent from a pooled thread, so this thread does not wait for it
                    // before sending the done notification below.
                    AppExecutorUtil.getAppExecutorService().submit(() -> {
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setType(ChatMessagePostType.SHOW_TIP.getType());
                        chatMessage.setValue("未检测到需要合并的方法，请将光标移动至需要合并处");
                        ChatMessageManager.getInstance(project).sendChatMessage(
                                JSON.toJSONString(chatMessage), false, false);
                    });
                    // menuTask stays empty when requestBody is missing, so the done message can
                    // still be sent.
                    String menuTask = "";
                    if (requestBody != null) {
                        menuTask = requestBody.getString("menuTask");
                    }
                    ChatMessageManager.getInstance(project).doneTheMessage(
                            data.getString("chatId"),
                            menuTask,
                            true,
                            ChatMessagePostType.RESPONSE_DONE.getType(),
                            false,
                            messageChatId);
                    return;
                }
                // From here on requestBody must be present: updateInputMessage skips a null body,
                // but updateContents dereferences it. The resulting exception is logged by the
                // catch below and nothing is submitted.
                updateInputMessage(project, requestBody, selectText, userQuestion, currentPsiMethod);
                updateContents(project, requestBody, selectText, currentPsiMethod);
                updateTaskParams(requestBody, currentPsiMethod);
                // Submitted only after all three updates have written into requestBody, so the
                // serialized body carries the prompt, the contexts and the method text together.
                ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
            } catch (Exception e) {
                log.error("mergingCode error: ", e);
            }
        });
    }

    /**
     * 分析指定路径下的JAVA文件路径
     *
     * @param project project
     * @param selectText selectText
     * @param contexts contexts
     */
    private static void getPsiClassBySelectPath(Project project, String selectText, JSONArray contexts) {
        // A blank selection adds no path-based context.
        if (StringUtils.isBlank(selectText)) {
            return;
        }
        // matchJavaFilePaths keeps at most one match, so this loop runs zero or one times.
        List<String> pathList = matchJavaFilePaths(selectText);
        for (String selectFilePath : pathList) {
            // Matched paths are taken as relative to the project base directory. For example, base
            // /ws/app and match src/Foo.java give /ws/app/src/Foo.java when the separator is '/'.
            String filePath = project.getBasePath() + File.separator + selectFilePath.trim();
            // refreshAndFindFileByPath refreshes the virtual file system first, so a file written
            // to disk but not yet seen by the IDE can still be found; a path that does not exist
            // ends the method.
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
            if (virtualFile == null) {
                return;
            }
            // Looking up PSI needs read access, hence ReadAction.compute.
            PsiFile file = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
            PsiClass psiClassByPsiFile = FileUtils.getPsiClassByPsiFile(file);
            if (psiClassByPsiFile == null) {
                return;
            }
            // 构建类信息
            JSONObject classJsonObject = createClassJsonObject(project, psiClassByPsiFile);
            // createClassJsonObject returns null for classes outside the accepted package prefix,
            // and those are skipped.
            if (classJsonObject != null) {
                // 添加上下文
                addContext(classJsonObject, contexts);
            }
        }
    }

    /**
     * 从文本中匹配Java文件路径
     *
     * @param filePath filePath
     * @return 匹配到的路径列表
     */
    public static List<String> matchJavaFilePaths(String filePath) {
        // Only the first match is kept, so the list is empty or has one entry. For example,
        // "A.java and b/C.java" yields [A.java].
        List<String> pathList = new ArrayList<>();
        Matcher matcher = pattern.matcher(filePath);
        String fullPath = "";
        if (matcher.find()) {
            pathList.add(matcher.group(0));
        }
        return pathList;
    }

    /**
     * 更新任务参数及产物代码
     *
     * @param requestBody 请求参数
     * @param currentMethod 当前所在的函数
     */
    private static void updateTaskParams(JSONObject requestBody, PsiMethod currentMethod) {
        // taskParameters is created when absent; existing keys in it are kept. The method's full
        // source is then stored under artifaceLines, read inside a read action.
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        if (taskParameters == null) {
            taskParameters = new JSONObject();
            requestBody.put("taskParameters", taskParameters);
        }

        // 产物代码
        taskParameters.put("artifaceLines", ReadAction.compute(currentMethod::getText));
        requestBody.put("taskParameters", taskParameters);
    }

    /**
     * 更新 上下文
     *
     * @param project 当前IDE信息
     * @param messageJson 请求JSON
     * @param selectText 选中文本
     * @param currentMethod 当前所在的函数
     */
    private static void updateContents(@NotNull Project project,
                                JSONObject messageJson, String selectText,
                                PsiMethod currentMethod) {
        // mergingCode already returns before reaching here when no method was found.
        if (currentMethod == null) {
            return;
        }
        // 上下文信息
        JSONObject moduleInfo = messageJson.getJSONObject("moduleInfo");
        // moduleInfo is created when missing, so globalContextList always has a parent object.
        if (moduleInfo == null) {
            moduleInfo = new JSONObject();
            messageJson.put("moduleInfo", moduleInfo);
        }
        JSONArray contexts = new JSONArray();
        // An existing globalContextList is reused, so client-supplied contexts are kept and new
        // ones are merged into the same array.
        if (moduleInfo.containsKey("globalContextList")) {
            contexts = moduleInfo.getJSONArray("globalContextList");
        }
        JSONArray globalContexts = prepareGlobalContexts(project, contexts, currentMethod, selectText);
        // Needed for the case where a fresh array was created above; when the array was reused,
        // this rebinds the same object.
        moduleInfo.put("globalContextList", globalContexts);
    }

    /**
     * 准备上下文
     *
     * @param project 当前IDE信息
     * @param contexts 当前上下文信息
     * @param method 当前所在的函数
     * @param selectText 选中文本
     * @return 补充的上下文信息
     */
    private static JSONArray prepareGlobalContexts(@NotNull Project project, JSONArray contexts,
                                                   PsiMethod method, String selectText) {
        PsiClass parentClass = method.getContainingClass();
        JSONObject classInfo = createClassJsonObject(project, parentClass);
        if (classInfo != null) {
            // The containing class is inserted at index 0 so it leads the list. The addContext
            // call that follows finds the class's own path already at index 0 and adds nothing, so
            // the class appears once. The resulting order is containing class, then parameter and
            // return classes, then classes from paths in the selection.
            contexts.add(0, classInfo);
            addContext(classInfo, contexts);
        }
        // 处理参数和返回值类
        processPsiClassList(project, method, contexts);
        // 根据选中文本中的Java文件路径补充上下文
        getPsiClassBySelectPath(project, selectText, contexts);
        return contexts;
    }

    /**
     * 获取当前所在文件的函数
     *
     * @param project 工程属性信息
     * @return PsiMethod
     */
    private static PsiMethod getCurrentPsiMethod(Project project) {
        // Uses whichever text editor is selected in the project, not a file named in the message.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            log.error("[updateContents] editor is null.");
            return null;
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (ObjectUtils.anyNull(project, editor, psiFile)) {
            log.info("[updateContents] project or editor or psiFile is null.");
            return null;
        }
        // 获取当前光标的offset
        int offset = editor.getCaretModel().getOffset();

        // 获取当前offset的元素
        PsiElement elementAt = psiFile.findElementAt(offset);

        // findElementAt gives the leaf element at the caret offset, which may be null; then no
        // method is reported.
        return elementAt == null ? null : findPsiMethod(elementAt);
    }

    /**
     * 获取当前元素所属的函数
     *
     * @param elementAt elementAt
     * @return PsiMethod
     */
    private static PsiMethod findPsiMethod(PsiElement elementAt) {
        PsiMethod psiMethod = null;
        // The walk up the tree is bounded to 51 steps. If no PsiMethod parent is found within that
        // depth, or a PsiClass or PsiFile parent is met first, it returns null. Stopping at the class means a
        // caret inside a nested or anonymous class is not attributed to the outer method.
        for (int count = 0; count <= 50; count++) {
            // Only parents are tested, never the starting element itself. A caret on a method's
            // name identifier still matches, because the identifier's parent is the method.
            if (elementAt.getParent() instanceof PsiMethod) {
                psiMethod = (PsiMethod)elementAt.getParent();
                break;
            }
            if (elementAt.getParent() instanceof PsiClass || elementAt.getParent() instanceof PsiFile) {
                break;
            }
            elementAt = elementAt.getParent();
        }
        return psiMethod;
    }

    /**
     * 处理参数和返回值类
     *
     * @param project 当前IDE信息
     * @param psiMethod 函数信息
     * @param contexts 上下文
     */
    private static void processPsiClassList(Project project, PsiMethod psiMethod, JSONArray contexts) {
        // Each parameter or return class is turned into a file context and merged. JDK and library
        // types such as java.lang.String drop out in createClassJsonObject because of the package
        // prefix check.
        List<PsiClass> psiClassList = getParamAndReturnClass(psiMethod);
        for (PsiClass psiClass : psiClassList) {
            // 构建类信息
            JSONObject classJsonObject = createClassJsonObject(project, psiClass);
            if (classJsonObject != null) {
                // 添加上下文
                addContext(classJsonObject, contexts);
            }
        }
    }

    /**
     * 添加上下文
     *
     * @param context 上下文
     * @param contexts 上下文集合
     */
    private static void addContext(JSONObject context, JSONArray contexts) {
        // Deduplicates by the value.path string, compared case-insensitively. For example, an
        // entry with path src/Foo.java blocks a new one with SRC/foo.java.
        boolean isExistPath = false;
        for (Object obj : contexts) {
            // Non-object entries in the array take no part in the comparison.
            if (!(obj instanceof JSONObject)) {
                continue;
            }
            JSONObject jsonObject = (JSONObject) obj;
            JSONObject valueObj = jsonObject.getJSONObject("value");
            String path = valueObj.getString("path");
            JSONObject newValueObj = context.getJSONObject("value");
            String newPath = newValueObj.getString("path");
            if (StringUtils.equalsIgnoreCase(path, newPath)) {
                isExistPath = true;
                break;
            }
        }

        // 不存在，添加
        if (!isExistPath) {
            // Appended at the end, so insertion order reflects the order in which
            // prepareGlobalContexts gathers classes.
            contexts.add(context);
        }
    }

    /**
     * 构建类信息
     *
     * @param project 工程信息
     * @param psiClass 当前类
     * @return 构建后的json文件
     */
    private static JSONObject createClassJsonObject(Project project, PsiClass psiClass) {
        String qualifiedName = psiClass.getQualifiedName();
        // Classes outside the com.huawei package prefix yield null and are left out of the
        // context. Classes without a qualified name, such as anonymous and local classes, are left out too.
        if (qualifiedName == null || !qualifiedName.startsWith("com.huawei")) {
            return null;
        }
        // Each context has the shape {isFromMessages:false, type:"file", value:{startLine:-1,
        // endLine:-1, path, displayName, absolutePath}}; the line bounds are fixed at -1 for every
        // class context.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isFromMessages", false);
        jsonObject.put("type", "file");
        JSONObject value = new JSONObject();
        value.put("startLine", -1);
        value.put("endLine", -1);
        // A class with no backing virtual file gets empty path strings. All such classes then
        // share the path "" in addContext, so only the first of them is kept.
        VirtualFile invokedVirtualFile = psiClass.getContainingFile().getVirtualFile();
        value.put("path",
                invokedVirtualFile != null ? FileUtil.getRelativeFilePath(invokedVirtualFile, project) : "");
        value.put("displayName", psiClass.getName());
        value.put("absolutePath", invokedVirtualFile != null ? invokedVirtualFile.getPath() : "");
        jsonObject.put("value", value);
        return jsonObject;
    }

    /**
     * 获取当前函数的参数和返回信息
     *
     * @param method 函数
     * @return 类的集合
     */
    public static List<PsiClass> getParamAndReturnClass(PsiMethod method) {
        // Type resolution needs read access, hence the read action. The HashSet removes
        // duplicates, so a method taking Foo and returning Foo yields one Foo, but the returned
        // list has no fixed order.
        return ReadAction.compute(() -> {
            Set<PsiClass> paramList = new HashSet<>();
            for (PsiParameter parameter : method.getParameterList().getParameters()) {
                PsiType type = parameter.getType();
                // Only class types are resolved, so primitives and arrays are skipped. For a
                // generic such as List<Foo>, resolve gives List, not Foo.
                if (type instanceof PsiClassType) {
                    PsiClassType returnType = (PsiClassType)type;
                    PsiClass psiClass = returnType.resolve();
                    if (psiClass != null) {
                        paramList.add(psiClass);
                    }
                }
            }
            // 收集返回值类的类型
            List<PsiType> responseType = PsiClassUtils.getResponseType(method);
            for (PsiType psiType : responseType) {
                if (psiType instanceof PsiClassType) {
                    PsiClassType returnType = (PsiClassType)psiType;
                    PsiClass psiClass = returnType.resolve();
                    if (psiClass != null) {
                        paramList.add(psiClass);
                    }
                }
            }
            return new ArrayList<>(paramList);
        });
    }

    /**
     * 更新输入框里的信息
     *
     * @param project 工程信息
     * @param jsonObjectMessage 传入的参数
     * @param selectText 选中文本
     * @param userQuestion userQuestion
     * @param currentPsiMethod 当前所在的函数
     */
    private static void updateInputMessage(Project project, JSONObject jsonObjectMessage, String selectText,
                                           JSONArray userQuestion, PsiMethod currentPsiMethod) {
        try {
            // Replaces any previous "value" with a single item {type:"text", value:{input:
            // prompt}}. An error while building the prompt is logged and leaves the body
            // unchanged.
            if (jsonObjectMessage != null) {
                String content = getMergePrompt(project, currentPsiMethod, selectText, userQuestion);
                log.info("[updateInputMessage] message ==> {}", content);
                JSONObject messageVal = new JSONObject();
                messageVal.put("type", "text");
                JSONObject inputVal = new JSONObject();
                inputVal.put("input", content);
                messageVal.put("value", inputVal);
                JSONArray valArr = new JSONArray();
                valArr.add(messageVal);
                jsonObjectMessage.put("value", valArr);
            }
        } catch (Exception e) {
            log.error("updateInputMessage error: ", e);
        }
    }

    /**
     * 获取合并的Prompt
     *
     * @param project 工程
     * @param currentPsiMethod 当前所在的方法
     * @param selectText 选择的文件的路径
     * @param userQuestion userQuestion
     * @return 合并的prompt
     */
    private static String getMergePrompt(Project project, PsiMethod currentPsiMethod,
                                         String selectText, JSONArray userQuestion) {
        // Fills five inputs into one request and asks MateCodeRecommendService for the prompt
        // text. An empty Optional becomes "", which updateInputMessage still writes as the input.
        PromptElementRequest promptElementRequest = new PromptElementRequest();
        promptElementRequest.setContextFileList(getContextFiles(project));
        promptElementRequest.setContextSnippet(getContextSnippet(project, currentPsiMethod, selectText));
        promptElementRequest.setRequirement(getRequirement(userQuestion));
        // The reference context is the raw selection text; a blank selection is sent as "".
        promptElementRequest.setReferenceContext(StringUtils.isNotBlank(selectText) ? selectText : "");
        promptElementRequest.setFunctionContext(getCurrentMethodContent(currentPsiMethod, project));
        Optional<String> promptOpt = MateCodeRecommendService.queryPromptByScene(promptElementRequest);
        return promptOpt.orElse("");
    }

    /**
     * Builds the same request as getMergePrompt but asks for a structured ContextPromptDto,
     * falling back to an empty one when the Optional is empty.
     */
    private static ContextPromptDto getMergeContext(Project project, PsiMethod currentPsiMethod,
                                                    String selectText, JSONArray userQuestion) {
        PromptElementRequest promptElementRequest = new PromptElementRequest();
        promptElementRequest.setContextFileList(getContextFiles(project));
        promptElementRequest.setContextSnippet(getContextSnippet(project, currentPsiMethod, selectText));
        promptElementRequest.setRequirement(getRequirement(userQuestion));
        promptElementRequest.setReferenceContext(StringUtils.isNotBlank(selectText) ? selectText : "");
        promptElementRequest.setFunctionContext(getCurrentMethodContent(currentPsiMethod, project));
        Optional<ContextPromptDto> promptOpt = MateCodeRecommendService.queryMergeContext(promptElementRequest);
        return promptOpt.orElse(new ContextPromptDto());
    }

    /**
     * 获取代码片段
     *
     * @param project 项目工程
     * @param psiMethod 根据光标获取选择的方法
     * @param selectText 选中文本内容
     * @return 代码片段内容
     */
    private static ContextSnippet getContextSnippet(Project project, PsiMethod psiMethod, String selectText) {
        // Everything is read from the selected editor at call time within one read action, so the
        // snippet reflects a single consistent document state.
        return ApplicationManager.getApplication().runReadAction((Computable<ContextSnippet>) () -> {
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                log.error("[updateContents] editor is null.");
                return new ContextSnippet();
            }
            // The document is split at the caret. For example, for "a\nb|c\nd" with the caret at
            // |, above is "a\nb" and following is "c\nd", giving beforeLine "a" and afterLine "c".
            String aboveText = getAboveText(editor);
            String followingText = getFollowingText(editor);
            // The current line is the selected text passed in, not the text of the caret's line.
            ContextSnippet contextSnippet = new ContextSnippet();
            log.info("[getContextSnippet] getCurrentLineContent start ==> {}", System.currentTimeMillis());
            // 当前行
            contextSnippet.setCurrentLine(selectText);
            // 上一行
            contextSnippet.setBeforeLine(getBeforeLineContent(aboveText));
            // 下一行
            contextSnippet.setAfterLine(getAfterLineContent(followingText));
            // 文件名
            PsiFile file = PsiManager.getInstance(editor.getProject()).findFile(
                    FileDocumentManager.getInstance().getFile(editor.getDocument()));
            // The file name, including its extension, is stored as the class name.
            contextSnippet.setClassName(file.getName());
            // 设置光标上面与下面的代码块
            setPhaseContent(editor, psiMethod, contextSnippet);
            // 设置代码片段
            contextSnippet.setCodeType("SNIPPET");
            // 设置当前文件内的变量集合
            contextSnippet.setAllFieldList(PsiClassUtils.parseFields(psiMethod.getContainingClass()));
            // 获取当前函数名称
            contextSnippet.setFunctionName(psiMethod.getName());
            // 当前文件内所有函数
            contextSnippet.setAllFunctionList(PsiClassUtils.parseAllMethod(psiMethod,
                    psiMethod.getContainingClass(), true));
            // 当前光标所在函数的签名
            contextSnippet.setFunctionSignature(PsiUtils.getMethodSignature(psiMethod, false));
            // 当前函数所在的类存在时，设置类的信息
            PsiClass containingClass = psiMethod.getContainingClass();
            // The class signature is set only when the method belongs to a class.
            if (containingClass != null) {
                contextSnippet.setClassSignature(PsiUtils.parseClass(psiMethod.getContainingClass(),
                        true));
            }
            // The package path is set only for Java files; otherwise it is left unset.
            if (file instanceof PsiJavaFile) {
                contextSnippet.setPackagePath(((PsiJavaFile) file).getPackageName());
            }
            log.info("[getContextSnippet]  end ==> {}", System.currentTimeMillis());
            return contextSnippet;
        });
    }

    /**
     * 获取光标上面的代码内容
     *
     * @param editor 编辑器
     * @return 光标上面的代码内容
     */
    private static String getAboveText(Editor editor) {
        // runReadAction may be nested, so calling this inside getContextSnippet's read action is
        // allowed.
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            int nowOffset = editor.getCaretModel().getOffset();
            // The caret offset is the exclusive end, so the character at the caret belongs to the
            // following text.
            return editor.getDocument().getText().substring(0, nowOffset);
        });
    }

    /**
     * 获取光标下面的代码内容
     *
     * @param editor 编辑器
     * @return 光标下面的代码内容
     */
    private static String getFollowingText(Editor editor) {
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            int nowOffset = editor.getCaretModel().getOffset();
            // Takes everything from the caret offset to the end of the document.
            return editor.getDocument().getText().substring(nowOffset,
                    editor.getDocument().getText().length());
        });
    }

    /**
     * 设置光标上面与下面的代码块
     *
     * @param editor 编辑器
     * @param psiMethod 选中的方法
     * @param contextSnippet 代码子集
     */
    private static void setPhaseContent(Editor editor, PsiMethod psiMethod, ContextSnippet contextSnippet) {
        // 根据选中的方法 确定 方法体的开始和结尾的行信息
        int methodBodyStartLine = PsiClassUtils.getMethodBodyStartLineByCursor(editor,
                editor.getProject(), psiMethod);
        int methodBodyEndLine = PsiClassUtils.getMethodBodyEndLineByCursor(editor,
                editor.getProject(), psiMethod);
        // A value of -1 from either helper means the body lines were not found. In that case only
        // the function comment is set and both phases stay unset.
        if (methodBodyStartLine != -1 && methodBodyEndLine != -1) {
            // 方法体开始行信息
            int methodBodyStartOffset = editor.getDocument().getLineStartOffset(methodBodyStartLine);
            //  方法体结束行信息
            int methodBodyEndOffset = editor.getDocument().getLineStartOffset(methodBodyEndLine);
            // 获取当前选择行的偏移量
            int currentCursorPositionOffset = editor.getCaretModel().getOffset();
            String beforePhase = "";
            // When the caret lies before the body start or past the start of the end line, the
            // matching phase is left empty instead of calling substring with a reversed range.
            if (methodBodyStartOffset <= currentCursorPositionOffset) {
                beforePhase = editor.getDocument().getText().substring(methodBodyStartOffset,
                        currentCursorPositionOffset);
            }
            String afterPhase = "";
            if (currentCursorPositionOffset <= methodBodyEndOffset) {
                afterPhase = editor.getDocument().getText().substring(currentCursorPositionOffset,
                        methodBodyEndOffset);
            }
            contextSnippet.setBeforePhase(beforePhase);
            contextSnippet.setAfterPhase(afterPhase);
            contextSnippet.setFunctionComment(PsiClassUtils.getComment(psiMethod));
            return;
        }
        contextSnippet.setFunctionComment(PsiClassUtils.getComment(psiMethod));
        log.info("[setPhaseContent] method Body Start Line ==> {}, End Line ==> {}",
                methodBodyStartLine, methodBodyEndLine);
    }

    /**
     * 获取下一行内容
     *
     * @param followingText 光标后的文本
     * @return 下一行内容
     */
    private static String getAfterLineContent(String followingText) {
        // The first piece is the text from the caret to the end of its line; for example, "c\nd"
        // gives "c". An empty following text gives "", since splitting "" yields one empty
        // element.
        String[] followingTextArr = followingText.split("\n");
        return followingTextArr[0];
    }

    /**
     * 获取上一行内容
     *
     * @param aboveText 光标前的文本
     * @return 上一行内容
     */
    private static String getBeforeLineContent(String aboveText) {
        // The second-to-last piece is the whole line before the caret's line, because the last
        // piece is the part of the caret's line left of the caret. For example, "a\nb" gives "a".
        String[] aboveTextArr = aboveText.split("\n");
        return aboveTextArr[aboveTextArr.length - 2];
    }

    /**
     * 获取上下文文件列表
     *
     * @param project 工程
     * @return 上下文相关文件列表
     */
    private static List<ContextFile> getContextFiles(Project project) {
        // 获取相关文件列表
        try {
            List<ContextFile> contextFileList = new ArrayList<>();
            // Uses the selected editor, the same one getCurrentPsiMethod read. With no editor, the
            // prompt gets no context files.
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                log.error("[updateContents] editor is null.");
                return new ArrayList<>();
            }
            List<PsiClass> importClassInfo = PsiClassUtils.findImportClassInfo(editor);
            List<PsiClass> otherDirImportClass = PsiClassUtils.getParentDirClass(editor);
            importClassInfo.addAll(otherDirImportClass);
            importClassInfo.forEach(psiClass -> addClassInfo(contextFileList, psiClass));
            // The TreeSet ordered by packagePath then className both sorts the entries and drops
            // any equal on both keys, and the result is copied back into a list. Since packagePath
            // holds the file's full path, a class reached both via an import and via the parent
            // directory appears once. Any error yields an empty list.
            return contextFileList.stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(ContextFile::getPackagePath)
                                    .thenComparing(ContextFile::getClassName))), ArrayList::new));
        } catch (Exception ex) {
            log.error("getContextFiles error", ex);
        }
        return new ArrayList<>();
    }

    /**
     * 添加上下文相关文件信息
     *
     * @param contextFileList 上下文相关文件列表
     * @param psiClass psiClass
     */
    public static void addClassInfo(List<ContextFile> contextFileList, PsiClass psiClass) {
        // Reading the class name and file text needs read access, so the work runs in a read
        // action and the results are added to the caller's list afterwards.
        List<ContextFile> newContentList = ApplicationManager.getApplication().runReadAction(
                (Computable<List<ContextFile>>) () -> {
                    List<ContextFile> contextList = new ArrayList<>();
                    PsiFile containingFile = psiClass.getContainingFile();
                    String qualifiedName = psiClass.getQualifiedName();
                    // Only classes under the package prefix contribute. Each contributes its whole
                    // file text, so the prompt grows with the size of those files.
                    if (qualifiedName.startsWith("com.huawei")) {
                        ContextFile contextFile = new ContextFile();
                        // 文件名
                        contextFile.setClassName(containingFile.getName());
                        // 文件内容
                        contextFile.setContent(containingFile.getText());
                        // 文件路径
                        contextFile.setPackagePath(containingFile.getVirtualFile().getPath());
                        contextList.add(contextFile);
                    }
                    return contextList;
                });
        contextFileList.addAll(newContentList);
    }

    /**
     * 提取需求
     *
     * @param userQuestion 用户输入的问题列表
     * @return 用户问题需求
     */
    private static String getRequirement(JSONArray userQuestion) {
        // Concatenates the input of every item whose type is "text" (in any case), with no
        // separator. For example,
        // [{type:text,value:{input:"a"}},{type:image},{type:TEXT,value:{input:"b"}}] gives "ab". A
        // null array gives "". A text item without a value object throws inside the loop, and the
        // catch then turns the whole result into "".
        try {
            if (null == userQuestion) {
                return "";
            }
            StringBuilder query = new StringBuilder();
            // 拼接成用户需求输入
            for (int i = 0; i < userQuestion.size(); i++) {
                JSONObject contextObj = userQuestion.getJSONObject(i);
                if (StringUtils.equalsIgnoreCase("text", contextObj.getString("type"))) {
                    JSONObject jsonObject = contextObj.getJSONObject("value");
                    if (jsonObject.containsKey("input")) {
                        query.append(jsonObject.getString("input"));
                    }
                }
            }
            return query.toString();
        } catch (Exception e) {
            log.error("getRequirement error.", e);
            return "";
        }
    }

    /**
     * 获取当前方法体内容，光标位置以<TODO>标记
     *
     * @param currentPsiMethod 当前所在的方法
     * @param project 工程
     * @return 方法体内容
     */
    private static String getCurrentMethodContent(PsiMethod currentPsiMethod, Project project) {
        // Same body slicing as setPhaseContent. Returns "" when there is no editor or when the
        // body lines are not found.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            log.error("[updateContents] editor is null.");
            return "";
        }
        // 根据选中的方法 确定 方法体的开始和结尾的行信息
        int methodBodyStartLine = PsiClassUtils.getMethodBodyStartLineByCursor(editor, project, currentPsiMethod);
        int methodBodyEndLine = PsiClassUtils.getMethodBodyEndLineByCursor(editor, project, currentPsiMethod);
        if (methodBodyStartLine != -1 && methodBodyEndLine != -1) {
            // 方法体开始行信息
            int methodBodyStartOffset = editor.getDocument().getLineStartOffset(methodBodyStartLine);
            //  方法体结束行信息
            int methodBodyEndOffset = editor.getDocument().getLineStartOffset(methodBodyEndLine);
            // 获取当前选择行的偏移量
            int currentCursorPositionOffset = editor.getCaretModel().getOffset();
            String beforePhase = "";
            if (methodBodyStartOffset <= currentCursorPositionOffset) {
                beforePhase = editor.getDocument().getText().substring(methodBodyStartOffset,
                        currentCursorPositionOffset);
            }
            String afterPhase = "";
            if (currentCursorPositionOffset <= methodBodyEndOffset) {
                afterPhase = editor.getDocument().getText().substring(currentCursorPositionOffset,
                        methodBodyEndOffset);
            }
            return beforePhase + System.lineSeparator() + "<TODO>" + afterPhase;
        }
        return "";
    }
}
