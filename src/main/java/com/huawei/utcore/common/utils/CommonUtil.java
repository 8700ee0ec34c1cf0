/*
 * Static helpers for the plugin: saving and committing editor documents, cancellation checks,
 * balloon notifications, small array, list and map helpers, reflective construction and time
 * formatting. The central part measures how much of an original text survives an edit:
 * calcAcceptedLineNum and getSimilarLines both diff the original lines against the new lines, drop
 * deleted lines and changed blocks whose word-token sets are not similar enough (isSimilarByToken
 * over getTokens and PATTERN, threshold 0.5), and then count or return the surviving original
 * lines. The doSuccessOrFailure and execute overloads run a supplier and send its result or its
 * exception to callbacks, with copyProperties carrying context over from an earlier UTResult. No
 * state is kept between calls apart from the compiled pattern.
 */
package com.huawei.utcore.common.utils;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.ChangeDelta;
import com.github.difflib.patch.DeleteDelta;
import com.github.difflib.patch.Patch;
import com.huawei.utcore.common.bean.UTFailure;
import com.huawei.utcore.common.bean.UTResult;
import com.huawei.utcore.common.bean.UTSuccess;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.text.Strings;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CommonUtil {
    /**
     * Matches runs of letters, digits and underscores, so "foo(bar_1, 2)" yields the tokens foo,
     * bar_1 and 2; punctuation and whitespace never form tokens.
     */
    private static final Pattern PATTERN = Pattern.compile("\\w+");

    /**
     * 保存所有文档内容
     */
    public static void saveAllDocuments() {
        // The core's document manager has no getUnsavedDocuments/saveAllDocuments: the open files' unsaved documents.
        Document[] unsavedDocuments = java.util.Arrays.stream(ProjectManager.getInstance().getOpenProjects())
            .flatMap(project -> java.util.Arrays.stream(FileEditorManager.getInstance(project).getOpenFiles()))
            .map(FileDocumentManager.getInstance()::getCachedDocument)
            .filter(document -> document != null && FileDocumentManager.getInstance().isDocumentUnsaved(document))
            .toArray(Document[]::new);
        // The unsaved documents are collected first; saving then happens in a single invokeAndWait
        // block on the dispatch thread under the default modality, and the caller blocks until
        // every save has run.
        if(ArrayUtils.isNotEmpty(unsavedDocuments)) {
            ApplicationUtil.invokeAndWait(() -> java.util.Arrays.stream(unsavedDocuments).forEach(FileDocumentManager.getInstance()::saveDocument));
        }
    }

    /**
     * 提交文件对应的文档
     *
     * @param project     工程
     * @param virtualFile 虚拟文件
     */
    public static void commit(Project project, VirtualFile virtualFile) {
        // 加载文档
        Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
        // There is nothing to commit when the file has no text document.
        if (document == null) {
            return;
        }
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        // The commit makes the file's PSI match the current document text, so PSI read after this
        // call sees unsaved edits.
        psiDocumentManager.commitDocument(document);
    }

    /**
     * 检测是否中断
     *
     * @param indicator 进程
     */
    public static void checkCanceled(ProgressIndicator indicator) {
        // A null indicator means the caller runs without progress, so no cancellation check is
        // made; otherwise checkCanceled throws ProcessCanceledException once the user has
        // cancelled.
        if (indicator != null) {
            indicator.checkCanceled();
        }
    }

    /**
     * 信息提示
     *
     * @param msg         消息
     * @param notification 信息类型
     * @param project    工程
     */
    public static void notification(String msg, NotificationType notification, Project project) {
        // The group is looked up by its fixed id on each call, and the balloon is shown for the
        // given project.
        NotificationGroupManager.getInstance()
            .getNotificationGroup("com.huawei.codebot.codeelf")
            .createNotification(msg, notification)
            .notify(project);
    }

    /**
     * 信息提示
     *
     * @param msg     消息
     * @param project 工程
     */
    public static void notificationInfo(String msg, Project project) {
        notification(msg, NotificationType.INFORMATION, project);
    }

    /**
     * 错误提示
     *
     * @param msg     消息
     * @param project 工程
     */
    public static void notificationError(String msg, Project project) {
        notification(msg, NotificationType.ERROR, project);
    }

    /**
     * 告警提示
     *
     * @param msg     消息
     * @param project 工程
     */
    public static void notificationWarning(String msg, Project project) {
        notification(msg, NotificationType.WARNING, project);
    }

    public static void commitDocument(Project project) {
        // Commits every uncommitted document of the project, where commit works on one file's
        // document.
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        psiDocumentManager.commitAllDocuments();
    }

    /**
     * 统计行数
     *
     * @param path 路径
     * @return 行数
     */
    public static int countLines(String path) {
        int cnt = 0;
        // Every line is read and discarded only so that the reader's line counter advances;
        // afterwards getLineNumber holds the number of lines read.
        try (LineNumberReader lnr = new LineNumberReader(new FileReader(path))) {
            String line;
            while ((line = lnr.readLine()) != null) {
            }
            cnt = lnr.getLineNumber();
        } catch (IOException e) {
            // On any read error the count stays 0, because cnt is assigned only after the loop has
            // finished.
            LogUtil.error("countLines error", e);
        }
        return cnt;
    }

    public static <T> Optional<T> getLast(T[] ts) {
        if (ArrayUtils.isEmpty(ts)) {
            return Optional.empty();
        }
        // Optional.of rejects null, so the last element must not be null.
        return Optional.of(ts[ts.length - 1]);
    }

    public static <T> Optional<T> getLast(List<T> ts) {
        if (CollectionUtils.isEmpty(ts)) {
            return Optional.empty();
        }
        return Optional.of(ts.get(ts.size() - 1));
    }

    public static <T> boolean isLast(T t, List<T> ts) {
        if (CollectionUtils.isEmpty(ts)) {
            return false;
        }
        // The list is converted to an array and checked by the array overload.
        return isLast(t, ts.toArray());
    }

    public static <T> boolean isLast(T t, T[] ts) {
        if (ArrayUtils.isEmpty(ts)) {
            return false;
        }
        // t is dereferenced here, so it must not be null; the comparison uses t's equals.
        return t.equals(ts[ts.length - 1]);
    }

    public static <T> boolean isFirst(T t, List<T> ts) {
        if (CollectionUtils.isEmpty(ts)) {
            return false;
        }
        return isFirst(t, ts.toArray());
    }

    public static <T> boolean isFirst(T t, T[] ts) {
        if (ArrayUtils.isEmpty(ts)) {
            return false;
        }
        // Only the element at index 0 is compared, using t's equals, so t must not be null.
        return t.equals(ts[0]);
    }

    /**
     * 统计有效代码行
     *
     * @param originContent 原文本
     * @param newContent    新文本
     * @return 行数
     */
    public static int calcAcceptedLineNum(List<String> originContent, List<String> newContent) {
        // Worked example: an original of 10 lines with one deleted block of 2 lines and one
        // changed block of 3 lines that is not similar gives 10 - 2 - 3 = 5. Inserted lines never
        // change the result, since the count starts from the original size.
        int ignoreLine = 0;
        // 删除行不计入有效代码行，修改行需计算相似度
        // 计算 diff
        Patch<String> diff = DiffUtils.diff(originContent, newContent);
        for (AbstractDelta<String> delta : diff.getDeltas()) {
            if (delta instanceof DeleteDelta) {
                // Every source line of a deleted block is ignored.
                ignoreLine += delta.getSource().size();
            } else if (delta instanceof ChangeDelta) {
                // 获取改变前后内容
                String beforeChange =
                    Strings.join(delta.getSource().getLines(), System.lineSeparator());
                // The changed block's lines are joined into one string on each side, so similarity
                // is judged for the block as a whole and not line by line.
                String afterChange =
                    Strings.join(delta.getTarget().getLines(), System.lineSeparator());
                // 计算相似度
                if (!isSimilarByToken(beforeChange, afterChange, 0.5F)) {
                    // 不相似 忽略行数增加
                    ignoreLine += delta.getSource().size();
                }
            }
        }
        // 总计行数
        int totalLine = originContent.size();
        // 有效行数
        return (totalLine - ignoreLine);
    }

    /**
     * 统计有效代码行
     *
     * @param originFile 原文件
     * @param newFile    新文件
     * @return 行数
     */
    public static int calcAcceptedLineNum(File originFile, File newFile) {
        try {
            // Files.readAllLines decodes the file as UTF-8; an unreadable file is logged and
            // counted as 0 accepted lines.
            List<String> originContent = Files.readAllLines(originFile.toPath());
            List<String> newContent = Files.readAllLines(newFile.toPath());
            return calcAcceptedLineNum(originContent, newContent);
        } catch (IOException | ArithmeticException e) {
            LogUtil.error("calcAcceptedLineNum error", e);
            return 0;
        }
    }

    /**
     * 获取内容中的相似行
     *
     * @param originContent 原文本
     * @param newContent    新文本
     * @return 相似内容
     */
    public static String getSimilarContent(String originContent, String newContent) {
        // The surviving lines are joined with the line break that CommonContentUtil reports for
        // the original text.
        List<String> similarLines =
            getSimilarLines(CommonContentUtil.getLines(originContent),
                CommonContentUtil.getLines(newContent));
        return String.join(CommonContentUtil.getLineBreak(originContent), similarLines);
    }

    /**
     * 获取内容中的相似行
     *
     * @param originContent 原文本
     * @param newContent    新文本
     * @return 相似内容
     */
    public static String getSimilarContent(List<String> originContent,
                                           List<String> newContent) {
        // The list overload always joins with the platform line separator.
        return String.join(System.lineSeparator(), getSimilarLines(originContent, newContent));
    }

    /**
     * 获取内容中的相似行
     *
     * @param originContent 原文本
     * @param newContent    新文本
     * @return 相似行
     */
    public static List<String> getSimilarLines(String originContent, String newContent) {
        return getSimilarLines(CommonContentUtil.getLines(originContent),
            CommonContentUtil.getLines(newContent));
    }

    /**
     * 获取内容中的相似行
     *
     * @param originContent 原文本
     * @param newContent    新文本
     * @return 相似行
     */
    public static List<String> getSimilarLines(List<String> originContent,
                                               List<String> newContent) {
        // 计算 diff
        Patch<String> diff = DiffUtils.diff(originContent, newContent);
        // The result starts as a copy of the original lines; the positions of rejected lines are
        // collected first and removed only at the end, so the diff's source positions stay valid
        // while the deltas are read.
        List<String> acceptedLines = new ArrayList<>(originContent);
        List<Integer> deletePos = new ArrayList<>();
        for (AbstractDelta<String> delta : diff.getDeltas()) {
            // Positions are indexes into the original list, the same indexes as acceptedLines
            // before any removal.
            int pos = delta.getSource().getPosition();
            int size = delta.getSource().size();
            // A deleted block of size 2 at position 1 adds positions 1 and 2.
            if (delta instanceof DeleteDelta) {
                while (size >= 1) {
                    deletePos.add(pos);
                    pos = pos + 1;
                    size = size - 1;
                }
            } else if (delta instanceof ChangeDelta) {
                // 获取改变前后内容
                String beforeChange =
                    Strings.join(delta.getSource().getLines(), System.lineSeparator());
                String afterChange =
                    Strings.join(delta.getTarget().getLines(), System.lineSeparator());
                // 计算相似度
                if (isSimilarByToken(beforeChange, afterChange, 0.5F)) {
                    // 相似 同源码计算
                } else {
                    while (size >= 1) {
                        deletePos.add(pos);
                        pos = pos + 1;
                        size = size - 1;
                    }
                }
            }
        }
        // 从后往前删除，避免下标偏移
        Collections.reverse(deletePos);
        // Positions are added in ascending order and reversed above, so larger indexes are removed
        // first. For [A, B, C, D] with positions [1, 2], removing 2 then 1 leaves [A, D]; removing
        // 1 first would shift C to index 1, and index 2 would then take D.
        deletePos.forEach(pos -> {
            // intValue() makes this call remove(int), by index; passing the Integer would call
            // remove(Object) and look for an equal element instead.
            acceptedLines.remove(pos.intValue());
        });
        return acceptedLines;
    }

    public static <T> Predicate<T> distinctByKey(
        Function<? super T, ?> keyExtractor) {
        // The map lives inside the returned predicate, so one predicate keeps only the first
        // element per key across every call made on it. ConcurrentHashMap lets it be called from
        // several threads, and it rejects null keys, so the key extractor must not return null.
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        // putIfAbsent returns null only the first time a key is seen, which is when the element is
        // kept.
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * 计算文本相似度
     *
     * @param s            源文本
     * @param t            目标文本
     * @param defaultValue 阈值
     * @return 是否相似
     */
    public static boolean isSimilarByHamming(String s, String t, float defaultValue) {
        SimHash simHash1 = new SimHash(s);
        SimHash simHash2 = new SimHash(t);
        // 计算海明距离
        int distance = simHash1.hammingDistance(simHash2);
        // 计算文本相似度
        float sim = (simHash1.getHashBit() - distance) / (float) simHash1.getHashBit();
        // Similarity is the share of hash bits that agree: a distance of a quarter of the bits
        // gives 0.75. The threshold is exclusive, so a similarity equal to defaultValue counts as
        // not similar.
        return sim > defaultValue;
    }

    private static boolean isSimilarByToken(String beforeChange,
                                           String afterChange,
                                           float defaultValue) {
        // Each side becomes a set, so repeated tokens count once.
        Set<String> set1 = getTokens(beforeChange);
        Set<String> set2 = getTokens(afterChange);
        int s1 = set1.size();
        set1.removeAll(set2);
        // removeAll strips the shared tokens from set1, so the drop in its size is the number of
        // shared tokens.
        int hit = s1 - set1.size();
        int s2 = set2.size();
        // This is the Dice ratio over the two token sets: {a, b, c} against {a, b, d} has 2 shared
        // tokens, giving 2 * 2 / 6 = 0.67, which is similar at 0.5. When both sides have no tokens
        // the ratio is 0/0, NaN, which fails the comparison, so the change is treated as not
        // similar.
        float sim = hit * 2 / (float) (s1 + s2);
        return sim > defaultValue;
    }

    private static Set<String> getTokens(String content) {
        Set<String> tokens = new HashSet<>();
        // Whitespace-only text yields an empty set without running the matcher.
        if (StringUtils.isBlank(content.trim())) {
            return tokens;
        }
        Matcher matcher = PATTERN.matcher(new StringSlice(content));
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return tokens;
    }

    public static <T> List<T> getAllJComboBoxIterm(JComboBox<T> jComboBox) {
        // A null combo box gives an empty list; otherwise the items are copied in display order.
        List<T> result = new ArrayList<>();
        if (jComboBox == null) {
            return result;
        }
        int itermCount = jComboBox.getItemCount();
        for (int i = 0; i < itermCount; i++) {
            result.add(jComboBox.getItemAt(i));
        }
        return result;
    }

    /**
     * The product code of the running build decides this; it is true only for the two codes
     * listed, and the other isIn methods work the same way.
     */
    public static boolean isInIdea() {
        String productCode = BuildNumber.currentVersion().getProductCode();
        return "IU".equals(productCode) || "IC".equals(productCode);
    }

    public static boolean isInPyCharm() {
        String productCode = BuildNumber.currentVersion().getProductCode();
        return "PY".equals(productCode) || "PC".equals(productCode);
    }

    public static boolean isInClion() {
        String productCode = BuildNumber.currentVersion().getProductCode();
        return "CL".equals(productCode);
    }

    public static boolean isInGoLand() {
        String productCode = BuildNumber.currentVersion().getProductCode();
        return "GO".equals(productCode);
    }

    /**
     * 成功失败回调框架
     * task执行成功的结果写入到utTask对应的字段中
     * 执行失败的异常写入到utTask对应的字段中
     *
     * @param task      任务
     * @param onSuccess 成功回调
     * @param onFailed  失败回调
     */
    public static void doSuccessOrFailure(Supplier<String> task,
                                          Consumer<UTSuccess> onSuccess,
                                          Consumer<UTFailure> onFailed) {
        // Exceptions thrown by onSuccess are inside the try as well, so they are also handed to
        // onFailed. ProcessCanceledException is a RuntimeException and goes the same way, while an
        // Error propagates. A null callback is skipped.
        try {
            // 获取用例
            String testCode = task.get();
            // 写入成功
            if (onSuccess != null) {
                UTSuccess utTask = new UTSuccess().setTestCode(testCode);
                onSuccess.accept(utTask);
            }
        } catch (Exception e) {
            // 写入错误
            if (onFailed != null) {
                UTFailure utTask = new UTFailure().setException(e);
                onFailed.accept(utTask);
            }
        }
    }

    /**
     * 成功失败回调框架
     * task执行成功的结果写入到utTask对应的字段中
     * 执行失败的异常写入到utTask对应的字段中
     *
     * @param task      任务
     * @param utResult 上一次的使用结果
     * @param onSuccess 成功回调
     * @param onFailed  失败回调
     */
    public static void doSuccessOrFailure(Supplier<String> task,UTResult utResult,
                                          Consumer<UTSuccess> onSuccess,
                                          Consumer<UTFailure> onFailed) {
        try {
            // 获取用例
            String testCode = task.get();
            // 写入成功
            if (onSuccess != null) {
                UTSuccess utTask = new UTSuccess().setTestCode(testCode);
                // The new success or failure object takes the class, file, test file and methods
                // of the earlier result, so callbacks can tell which target the outcome belongs
                // to.
                copyProperties(utTask,utResult);
                onSuccess.accept(utTask);
            }
        } catch (Exception e) {
            // 写入错误
            if (onFailed != null) {
                UTFailure utTask = new UTFailure().setException(e);
                copyProperties(utTask,utResult);
                onFailed.accept(utTask);
            }
        }
    }

    /**
     * 复制属性
     * @param utTask 当前对象
     * @param utResult 上一个任务的结果
     */
    public static void copyProperties(UTResult utTask, UTResult utResult) {
        // Only these four fields are set from utResult's getters; every other field of utTask
        // keeps its value.
        utTask.setPsiClass(utResult.getPsiClass());
        utTask.setPsiFile(utResult.getPsiFile());
        utTask.setTestFile(utResult.getTestFile());
        utTask.setPsiMethods(utResult.getPsiMethods());
    }

    /**
     * 成功回调框架
     * task执行成功的结果交给onSuccess处理
     * 执行失败时记录日志
     *
     * @param task      任务
     * @param onSuccess 成功回调
     */
    public static <T> void doSuccessOrFailure(Supplier<T> task,
                                              Consumer<T> onSuccess) {
        // This overload has no failure callback: exceptions from the task or from onSuccess are
        // only logged.
        try {
            T task1 = task.get();
            // 写入成功
            if (onSuccess != null) {
                onSuccess.accept(task1);
            }
        } catch (Exception e) {
            LogUtil.error("doSuccessOrFailure error", e);
        }
    }


    public static <L,R> void execute(Supplier<Pair<L,R>> task,
                                     Consumer<L> consumer1,
                                     Consumer<R> consumer2
                                     ) {
        // Left is delivered before right; if consumer1 throws, consumer2 is not called and the
        // exception is only logged.
        try {
            Pair<L, R> pair = task.get();
            if (consumer1 != null) {
                consumer1.accept(pair.getLeft());
            }
            if (consumer2 != null) {
                consumer2.accept(pair.getRight());
            }
        } catch (Exception e) {
            LogUtil.error("execute error", e);
        }
    }

    public static <K, E> void mergeMapSet(Map<K, Set<E>> a, Map<K, Set<E>> b) {
        // b is the target and is changed in place, while a is only read. A key new to b gets an
        // insertion-ordered set first, then a's elements are added, so a = {k: [1]} and b = {k:
        // [2, 3]} leave b's set for k holding 2, 3 and 1.
        a.forEach((k, v) -> {
            b.putIfAbsent(k, new LinkedHashSet<>());
            b.get(k).addAll(v);
        });
    }

    public static <K, V> void mergeMap(Map<K, V> a, Map<K, V> b) {
        // Entries of a are copied into b only for keys that b lacks, so b's values win: a = {x: 1,
        // y: 2} and b = {x: 9} leave b = {x: 9, y: 2}.
        a.forEach(b::putIfAbsent);
    }


    public static <T> Optional<T> getInstance(Class<? extends T> clazz, List<Class<?>> argclazz, List<Object> arg) {
        try {
            // The constructor is matched by exact parameter types, and the values in arg must line
            // up with argclazz in count and order. Reflection failures, including an exception
            // thrown by the constructor itself, are logged and give an empty Optional.
            Constructor<? extends T> constructor = clazz.getDeclaredConstructor(argclazz.toArray(new Class[0]));
            return Optional.of(constructor.newInstance(arg.toArray(new Object[0])));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            LogUtil.error("newInstance error", e);
        }
        return Optional.empty();
    }

    public static String getTime(String timeForm) {
        // A new formatter is built on each call because SimpleDateFormat instances must not be
        // shared between threads; the current time is formatted in the default time zone and
        // locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeForm);
        return simpleDateFormat.format(System.currentTimeMillis());
    }
}
