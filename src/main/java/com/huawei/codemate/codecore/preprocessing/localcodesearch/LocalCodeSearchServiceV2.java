/*
 * Keeps a per-project in-memory index from source file paths to MinHash-signed text chunks and
 * answers similarity queries against it. A background task started by init collects project files
 * with the extensions for the running IDE. It reuses chunks from a JSON index stored under the
 * project's .idea folder when their block hashes still match, re-chunks the other files, and then
 * writes the whole index back to that file. Static maps guarded by one lock hold each project's
 * load flag and instance, and getInstance returns null until that task has published the instance.
 * Editor events and addLocalCodeSearchIndex patch the index afterwards, and searchByQuery returns
 * the chunks whose MinHash similarity to a query text is highest, skipping one given file.
 */
package com.huawei.codemate.codecore.preprocessing.localcodesearch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.minhash.MinHash;
import com.huawei.localcore.common.i18n.I18nBundle;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are created only by the background task in initIndex; callers reach them through
 * getInstance, keyed by Project.
 */
public class LocalCodeSearchServiceV2 {
    private static final Logger log = LoggerFactory.getLogger(LocalCodeSearchServiceV2.class);
    /**
     * Maximum number of lines taken above or below the trigger line when building query context.
     */
    private static final int WINDOW_SIZE = 20;
    private static final String EXTRACT_ABOVE = "Above";
    private static final String EXTRACT_NONE = "None";

    /**
     * File last entered in the editor; searchByQuery re-chunks it before every search so its entry
     * follows its current contents.
     */
    private VirtualFile currentFile = null;

    private static final String INDEX_FILE_PATH = ".idea/.workspace_index/index.json";

    /**
     * Maps a file's full path to its chunks in file order; null until the constructor or
     * addLocalCodeSearchIndex fills it, and searchByQuery returns an empty list while it is null.
     */
    private HashMap<String, List<Chunk>> searchIndex;

    /**
     * Changed together with loaded under LOCK; holds null for a project whose build has not yet
     * finished.
     */
    private static HashMap<Project, LocalCodeSearchServiceV2> instance = new HashMap<>();

    /**
     * Extensions without a leading dot, set by each initIndex task and read by checkFile.
     */
    private static List<String> extensionsFile;

    /**
     * A false flag means the project is registered but still loading; a project missing from this
     * map has been closed or was never registered.
     */
    private static HashMap<Project, AtomicBoolean> loaded = new HashMap<>();
    /**
     * One analyzer hashes both indexed chunks and queries, so their MinHash signatures can be
     * compared with each other.
     */
    private Analyzer analyzer = MinHash.createAnalyzer(new StandardTokenizer(), 2, 0, 128);
    private static final Object LOCK = new Object();
    /**
     * Filled from the i18n bundle on the first init call.
     */
    private static String PROGRESS_BAR_TITLE = "";
    private static String TITLE_LOADING_INDEX = "";

    /**
     * Counts files, not bytes: collection stops descending once more than this many matching files
     * have been gathered.
     */
    private static int MAX_FILE_SIZE = 10000;
    /**
     * Cap on the number of chunks counted while building the index.
     */
    private static int MAX_INDEX_SIZE = 50000;
    /**
     * Cap on entries visited in one directory walk.
     */
    private static int MAX_VISIT_FILE_SIZE = 50000;

    /**
     * Registers the project as loading with no instance, replacing any earlier registration, then
     * starts the index build; does nothing when isUnsupportedIde is true.
     */
    public static void init(Project project) {
        if (isUnsupportedIde()) {
            return;
        }

        if (PROGRESS_BAR_TITLE.equals("") || TITLE_LOADING_INDEX.equals("")) {
            PROGRESS_BAR_TITLE = I18nBundle.message("code.generation.retrievalInProject.progressBarTitle");
            TITLE_LOADING_INDEX = I18nBundle.message("code.generation.retrievalInProject.loadingIndexTitle");
        }

        synchronized (LOCK) {
            loaded.put(project, new AtomicBoolean(false));
            instance.put(project, null);
        }

        initIndex(project);
    }

    private static void initIndex(Project project) {
        // Runs as a cancellable background task, so scanning and chunking happen off the calling
        // thread.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, PROGRESS_BAR_TITLE, true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                extensionsFile = initFileExtentions();
                indicator.setIndeterminate(false);
                LocalCodeSearchServiceV2 loadInstance = new LocalCodeSearchServiceV2(project, extensionsFile, indicator);

                // The project may have been closed while the build ran, so the instance is
                // published only if its flag still exists, and the flag is set only after the
                // instance is stored.
                synchronized (LOCK) {
                    AtomicBoolean finish = loaded.getOrDefault(project, null);
                    if (finish != null) {
                        instance.put(project, loadInstance);
                        finish.set(true);
                    }
                }
            }
        });
    }

    public static boolean isUnsupportedIde() {
        return !PluginInfoUtils.isIDEAVersion()
                && !PluginInfoUtils.isDevEcoVersion()
                && !PluginInfoUtils.isWebstormVersion();
    }

    /**
     * Starts a new build for each registered project whose flag is still false; on completion that
     * build replaces the project's instance.
     */
    public static void initAllProject() {
        for (Project project : loaded.keySet()) {
            AtomicBoolean finish = loaded.getOrDefault(project, null);
            if (finish != null && !finish.get()) {
                initIndex(project);
            }
        }
    }

    /**
     * Removing the flag makes getInstance return null and stops a build that is still running from
     * publishing its instance.
     */
    public static void close(Project project) {
        if (isUnsupportedIde()) {
            return;
        }
        synchronized (LOCK) {
            loaded.remove(project);
            instance.remove(project);
        }
    }

    /**
     * Returns null while the project is loading, after close, or when the project was never
     * registered.
     */
    public static LocalCodeSearchServiceV2 getInstance(Project project) {
        if (isUnsupportedIde()) {
            return null;
        }
        AtomicBoolean finish = loaded.getOrDefault(project, null);
        if (finish != null && finish.get()) {
            return instance.getOrDefault(project, null);
        }
        return null;
    }

    /**
     * When a readable index file exists, its entries are checked against the current files and
     * reused where unchanged; otherwise every matching file is chunked from scratch. Either way
     * the resulting index is then written back over the stored file.
     */
    private LocalCodeSearchServiceV2(Project project, List<String> fileExtensions, ProgressIndicator indicator) {
        if (checkIndexfile(project)) {
            checkIndexValidityAndFix(project, fileExtensions, indicator);
        } else {
            createSearchIndex(project, fileExtensions, indicator);
        }

        // 创建一个新的index.json
        createIndexFile(project);
    }

    /**
     * 用提供的这个文件来补充代码块检索的语料
     *
     * @param project Project
     * @param filePath 补充代码块的路径，全路径
     */
    public void addLocalCodeSearchIndex(Project project, String filePath) {
        ProgressManager.getInstance().run(new Task.Backgroundable(project, PROGRESS_BAR_TITLE, true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Uses the list for additions, which for a DS-prefixed IDE version is ets and ts
                // instead of the init list.
                List<String> extensionsFile = addRetrievalFileExtensions();
                List<VirtualFile> virtualFiles = collectFilesOfInterest(filePath, extensionsFile, project);

                // 过滤oh_modules的代码
                virtualFiles = virtualFiles.stream()
                        .filter(file -> !file.getPath().contains("/oh_modules"))
                        .collect(Collectors.toList());
                // Nothing is indexed or written when no file survives the filter.
                if (virtualFiles.size() > 0) {
                    // With an existing index each file is re-chunked and its entry replaced;
                    // without one, loadIndex builds an index holding only these files.
                    if (searchIndex != null) {
                        virtualFiles.forEach(file -> updateIndex(file));
                    } else {
                        loadIndex(indicator, virtualFiles);
                    }

                    // 创建一个新的index.json
                    createIndexFile(project);
                }
            }
        });
    }

    /**
     * Returns true only when the file parses into a non-null map, and in that case also stores the
     * map as searchIndex, which checkIndexValidityAndFix then reads. Gson yields null for empty
     * content, so an empty file counts as absent.
     */
    private boolean checkIndexfile(Project project) {
        String projectBasePath = project.getBasePath();
        if (projectBasePath == null) {
            log.info("[checkIndexfile] Project base path is null.");
            return false;
        }

        Path indexPath = Paths.get(projectBasePath, INDEX_FILE_PATH);
        if (!Files.exists(indexPath)) {
            log.info("[checkIndexfile] Index file does not exist: {}", indexPath);
            return false;
        }

        try {
            long t1 = System.currentTimeMillis();
            String jsonContent = Files.readString(indexPath);
            long t2 = System.currentTimeMillis() - t1;
            log.info("[checkIndexFile] read file: {} mil seconds.", t2);

            Gson gson = new Gson();
            Type searchIndexType = new TypeToken<HashMap<String, List<Chunk>>>(){}.getType();
            HashMap<String, List<Chunk>> mysearchIndex = gson.fromJson(jsonContent, searchIndexType);
            if (mysearchIndex != null) {
                log.info("[checkIndexfile] Index file is valid: {}", indexPath);
                searchIndex = mysearchIndex;
                return true;
            } else {
                log.info("[checkIndexfile] Index file is empty or has invalid format: {}", indexPath);
            }
        } catch (IOException e) {
            log.error("[checkIndexfile] Failed to read index file: {}", e.getMessage());
        } catch (JsonSyntaxException e) {
            log.error("[checkIndexfile] JSON syntax error in index file: {}", e.getMessage());
        }

        return false;
    }

    /**
     * Rebuilds the index from the current project files, reusing stored chunks; returns whether
     * any file had to be re-chunked.
     */
    private boolean checkIndexValidityAndFix(Project project, List<String> fileExtensions, ProgressIndicator indicator) {
        List<VirtualFile> files = collectFilesOfInterest(project, fileExtensions);

        return updateIndex(indicator, files);
    }

    /**
     * The new map holds only files in the list, so entries for files that no longer exist are
     * dropped. A file whose content cannot be read is left out of the new index.
     */
    private boolean updateIndex(ProgressIndicator indicator, List<VirtualFile> files) {
        HashMap<String, List<Chunk>> newIndex = new HashMap<>();

        int finishFileNumber = 0;
        boolean hasInconsistency = false;
        int finishBlockNumber = 0;
        for (VirtualFile file : files) {
            // Only chunks reused from the stored index add to finishBlockNumber, so the cap counts
            // those alone.
            if (finishBlockNumber >= MAX_INDEX_SIZE) {
                break;
            }
            String fileContext = "";
            try {
                fileContext = new String(file.contentsToByteArray(), file.getCharset());
            } catch (IOException e) {
                log.error("[checkIndexValidityAndFix] Exception: {}", e.getMessage());
                continue;
            }

            boolean checkSuccess = isCheckSuccess(file, fileContext);

            if (!checkSuccess) {
                // A stale or unknown file is chunked again with the same 20 and 10 arguments that
                // isCheckSuccess uses to build its blocks.
                List<Chunk> chunks = FileChunker.chunkFileContent(analyzer, fileContext,
                        20, 10, file.getPath());
                newIndex.put(file.getPath(), chunks);

                hasInconsistency = true;
            } else {
                List<Chunk> chunks = searchIndex.get(file.getPath());
                finishBlockNumber += chunks.size();
                newIndex.put(file.getPath(), chunks);
            }

            finishFileNumber++;
            indicator.setText(TITLE_LOADING_INDEX); // 文件chunk信息进度(i/n or blockSize/MAX_BLOCKSIZE)
            // The progress bar follows whichever ratio is further along; for example, 5 of 100
            // files (0.05) against 1000 of 50000 chunks (0.02) shows 5/100.
            if ((double)finishFileNumber / files.size() > (double)finishBlockNumber / MAX_INDEX_SIZE) {
                indicator.setText2(finishFileNumber + "/" + files.size());
                indicator.setFraction((double) finishFileNumber / files.size());
            } else {
                indicator.setText2(finishBlockNumber + "/" + MAX_INDEX_SIZE);
                indicator.setFraction((double) finishBlockNumber / MAX_INDEX_SIZE);
            }
        }

        searchIndex = newIndex;

        return hasInconsistency;
    }

    /**
     * A file passes only when it is in the index and its freshly built blocks match the stored
     * chunks one for one. The 20 and 10 arguments must stay equal to those given to
     * chunkFileContent, or blocks and chunks stop lining up.
     */
    private boolean isCheckSuccess(VirtualFile file, String fileContext) {
        boolean checkSuccess;
        if (searchIndex.containsKey(file.getPath()) ) {
            List<String> blocks = FileChunker.makeBlock(fileContext,
                    20, 10);

            List<Chunk> chunks = searchIndex.get(file.getPath());
            checkSuccess = checkChunks(blocks, chunks);
        } else {
            checkSuccess = false;
        }
        return checkSuccess;
    }

    /**
     * Compares each block's String hashCode with the hashCode field of the chunk at the same
     * position; a different count or any mismatch fails. Matching hash codes are taken to mean
     * unchanged content.
     */
    private static boolean checkChunks(List<String> blocks, List<Chunk> chunks) {
        boolean checkSuccess = true;
        if (blocks.size() == chunks.size()) {
            for (int i = 0; i < blocks.size(); i++) {
                if (blocks.get(i).hashCode() != chunks.get(i).hashCode) {
                    checkSuccess = false;
                    break;
                }
            }
        } else {
            checkSuccess = false;
        }
        return checkSuccess;
    }

    /**
     * Serializes the whole current index with Gson and overwrites the stored file as UTF-8,
     * creating its parent folders first if needed; an IOException is only logged.
     */
    private void createIndexFile(Project project) {
        try {
            Path indexPath = Paths.get(project.getBasePath(), INDEX_FILE_PATH);

            Files.createDirectories(indexPath.getParent());
            Gson gson = new Gson();
            String json = gson.toJson(searchIndex);
            Files.write(indexPath, json.getBytes(StandardCharsets.UTF_8));
            log.info("[LocalCodeSearchServiceV2] Index file created: " + indexPath);
        } catch (IOException e) {
            log.error("[LocalCodeSearchServiceV2] Exception while creating index file: " + e.getMessage());
        }
    }

    /**
     * Public, and also called by the constructor when no stored index could be read.
     */
    public boolean createSearchIndex(Project project, List<String> fileExtensions, ProgressIndicator indicator) {

        List<VirtualFile> filesOfInterest = collectFilesOfInterest(project, fileExtensions);

        return loadIndex(indicator, filesOfInterest);
    }

    /**
     * Starts from an empty index, so any earlier entries are discarded. Once the running chunk
     * total reaches MAX_INDEX_SIZE, it stops and returns true, keeping the file that crossed the
     * cap. A read failure on any file ends the loop and returns false, leaving the files indexed
     * so far.
     */
    private boolean loadIndex(ProgressIndicator indicator, List<VirtualFile> filesOfInterest) {
        searchIndex = new HashMap<>();
        try {
            int finishNumber = 0;
            int finishBlockNumber = 0;
            for (VirtualFile vFile : filesOfInterest) {
                finishNumber++;

                String fileContent = new String(vFile.contentsToByteArray(), vFile.getCharset());
                List<Chunk> chunks = FileChunker.chunkFileContent(analyzer, fileContent,
                        20, 10, vFile.getPath());
                searchIndex.put(vFile.getPath(), chunks);

                finishBlockNumber += chunks.size();
                if (finishBlockNumber >= MAX_INDEX_SIZE) {
                    return true;
                }

                indicator.setText(TITLE_LOADING_INDEX); // 文件chunk信息进度(i/n or blockSize/MAX_BLOCKSIZE)
                if ((double)finishNumber / filesOfInterest.size() > (double)finishBlockNumber / MAX_INDEX_SIZE) {
                    indicator.setText2(finishNumber + "/" + filesOfInterest.size());
                    indicator.setFraction((double) finishNumber / filesOfInterest.size());
                } else {
                    indicator.setText2(finishBlockNumber + "/" + MAX_INDEX_SIZE);
                    indicator.setFraction((double) finishBlockNumber / MAX_INDEX_SIZE);
                }
            }

            return true;
        } catch (IOException e) {
            log.error("[LocalCodeSearchServiceV2] Exception: " + e.getMessage());
        }

        return false;
    }

    /**
     * Matches the file name's suffix against extensionsFile, so it depends on an initIndex task
     * having set that list.
     */
    private boolean checkFile(VirtualFile file) {
        if (file == null) {
            return false;
        }
        String name = file.getName();

        for(String suffix : extensionsFile) {
            if(name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-chunks the file the editor leaves and remembers the one it enters, so that later searches
     * refresh the latter.
     */
    public void fileChange(VirtualFile oldFile, VirtualFile newFile) {
        if (oldFile != null && checkFile(oldFile)) {
            updateIndex(oldFile);
        }

        if (newFile != null && checkFile(newFile)) {
            currentFile = newFile;
        }
    }

    /**
     * Adds a file whose name matches an extension; a read failure leaves the index unchanged.
     */
    public void createFile(VirtualFile file) {
        boolean check = checkFile(file);
        if (!check) {
            return;
        }

        String fileContext = "";
        try {
            fileContext = new String(file.contentsToByteArray(), file.getCharset());
        } catch (IOException e) {
            log.error("[checkIndexValidityAndFix] Exception: " + e.getMessage());
            return;
        }

        List<Chunk> chunks = FileChunker.chunkFileContent(analyzer, fileContext,
                20, 10, file.getPath());
        searchIndex.put(file.getPath(), chunks);
    }

    /**
     * Files whose name matches no extension are ignored even if an entry exists for their path.
     */
    public void deleteFile(VirtualFile file) {
        boolean check = checkFile(file);
        if (!check) {
            return;
        }

        if (searchIndex.containsKey(file.getPath())) {
            searchIndex.remove(file.getPath());
        }
    }

    /**
     * The old path is dropped whatever the file's extension is; the file is added back only if
     * createFile accepts it.
     */
    public void changeFile(VirtualFile file, String oldPath) {
        if (searchIndex.containsKey(oldPath)) {
            searchIndex.remove(oldPath);
        }

        createFile(file);
    }

    /**
     * Re-chunks one file and replaces its entry without checking its extension; a null file or a
     * read failure leaves the index as it was.
     */
    public void updateIndex(VirtualFile file) {
        if (file == null) {
            return;
        }

        String fileContext = "";
        try {
            fileContext = new String(file.contentsToByteArray(), file.getCharset());
        } catch (IOException e) {
            log.error("[LocalCodeSearchServiceV2] Update Index Exception: " + e.getMessage());
            return;
        }

        List<Chunk> chunks = FileChunker.chunkFileContent(analyzer, fileContext,
                20, 10, file.getPath());
        searchIndex.put(file.getPath(), chunks);
    }

    /**
     * For example, ["read", "file"] becomes the query "read file"; no file is excluded.
     */
    public List<Pair<Chunk, Double>> searchByKeyWords(List<String> keyWords, int num) {
        // 将关键词列表转换为一个查询字符串
        return searchByQuery(StringUtils.join(keyWords, " "), num, null);
    }

    /**
     * num must be at least 1, since PriorityQueue rejects a smaller initial capacity. Results come
     * highest score first; chunks from currentFilePath are skipped, and a null path skips none.
     */
    public List<Pair<Chunk, Double>> searchByQuery(String query, int num, String currentFilePath) {
        if (searchIndex == null) {
            return new ArrayList<>();
        }

        // The remembered current file is re-chunked first; with none set, this call returns at
        // once.
        updateIndex(currentFile);

        try {
            byte[] queryMinHashSig = MinHash.calculate(analyzer, query);

            // PriorityQueue内的chunk代表了它与当前query最接近的top K个chunk
            // 堆顶代表的是距离当前query最远的那个
            PriorityQueue<Pair<Chunk, Double>> queue = new PriorityQueue<>(num, (t0, t1) -> {
                // Lower scores sit at the head, so the head is the weakest kept result and is the
                // one evicted.
                return Double.compare(t0.getSecond(), t1.getSecond());
            });

            // 做索引遍历
            for (Map.Entry<String, List<Chunk>> entry : searchIndex.entrySet()) {
                String filePath = entry.getKey();
                if (filePath.equals(currentFilePath)) {
                    continue;
                }

                // 获取某个文件的chunk
                List<Chunk> singleFileList = entry.getValue();

                // 遍历该文件内的chunk
                for (Chunk chunk : singleFileList) {
                    // 计算该chunk和query之间的相似距离
                    float minHashValue = MinHash.compare(queryMinHashSig, chunk.minHashSig);

                    // 如果堆栈内的数量少于k个
                    // 那么我们总是将此chunk放入堆栈中
                    if (queue.size() < num) {
                        queue.offer(Pair.create(chunk, (double)minHashValue));
                    } else {
                        // 如果该chunk与query的距离小于堆栈顶部的距离
                        if (minHashValue > queue.peek().getSecond()) {
                            // With num 2 and scores 0.3, 0.7, 0.5: the first two fill the queue,
                            // then 0.5 beats the head 0.3 and replaces it. A tie with the head
                            // keeps the earlier chunk.
                            queue.poll();
                            queue.offer(Pair.create(chunk, (double) minHashValue));
                        }
                    }
                }
            }

            // List里面保存的就是距离当前query最接近的几个Chunk
            List<Pair<Chunk, Double>> ret = new ArrayList<>();
            while(!queue.isEmpty()) {
                Pair<Chunk, Double> head = queue.poll();
                ret.add(new Pair(head.first, head.second));
            }

            // 结果逆序存储
            Collections.reverse(ret);
            // Polling yields ascending scores, so after the reversal the example above returns 0.7
            // then 0.5.
            return ret;
        } catch (IOException e) {
            log.error("[LocalCodeSearchServiceV2] searchByQuery Exception: " + e.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Returns the lines above the trigger point, at most WINDOW_SIZE of them, as query text; the
     * text is empty when the trigger is on the first line.
     */
    public String createQuery(PsiFile psiFile, int offSet) {
        return extractContextAroundTriggerPointV2(psiFile, offSet).getFirst();
    }

    private List<VirtualFile> collectFilesOfInterest(Project project, List<String> fileExtensions) {
        String projectBasePath = project.getBasePath();
        if (projectBasePath == null) {
            return new ArrayList<>();
        }

        VirtualFile projectBaseFolder = LocalFileSystem.getInstance().findFileByPath(projectBasePath);
        if (projectBaseFolder == null) {
            return new ArrayList<>();
        }

        return collectFilesRecrusively(projectBaseFolder, fileExtensions, project);
    }

    private List<VirtualFile> collectFilesOfInterest(String filePath, List<String> fileExtensions,
                                                     Project project) {
        if (filePath == null) {
            return new ArrayList<>();
        }

        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        if (virtualFile == null) {
            return new ArrayList<>();
        }

        return collectFilesRecrusively(virtualFile, fileExtensions, project);
    }

    /**
     * Walks the subtree under the given file. Returning false from visitFile skips that entry's
     * children rather than ending the walk, so once a cap is reached the remaining entries are
     * still visited but their subtrees are pruned. The size check runs after a file is added, so
     * the list can end up slightly above MAX_FILE_SIZE.
     */
    private List<VirtualFile> collectFilesRecrusively(VirtualFile file,
                                                      List<String> fileExtensions, Project project) {
        List<VirtualFile> filesOfInterest = new ArrayList<>();

        // A one-element array, so the anonymous visitor can update the count.
        int[] visitNumber = {0};
        VfsUtilCore.visitChildrenRecursively(
                file,
                new VirtualFileVisitor<Object>() {
                    @Override
                    public boolean visitFile(@NotNull final VirtualFile file) {
                        if (visitNumber[0] >= MAX_VISIT_FILE_SIZE) {
                            return false;
                        }
                        visitNumber[0]++;
                        // 检查文件是否在项目中
                        boolean isInPorject = ReadAction.compute(
                                () -> ModuleUtilCore.projectContainsFile(project, file, false));

                        // projectContainsFile needs read access, hence ReadAction; an entry it
                        // rejects is skipped together with its children.
                        if (!isInPorject) {
                            return false;
                        }

                        if (!file.isDirectory()) {
                            final String extension = file.getExtension();
                            // getExtension returns the part after the last dot, so list entries
                            // carry no dot; a file without an extension is skipped.
                            if (extension != null && fileExtensions.contains(extension)) {
                                filesOfInterest.add(file);
                            }
                        }

                        if (filesOfInterest.size() > MAX_FILE_SIZE) {
                            return false;
                        }

                        return super.visitFile(file);
                    }
                });
        return filesOfInterest;
    }

    /**
     * Returns the query text and a tag: "None" with empty text when no document exists or the
     * trigger is on the first line; otherwise "Above" with the text from the start of line
     * minAbove through the end of the line before the trigger.
     */
    public Pair<String, String> extractContextAroundTriggerPointV2(PsiFile psiFile, int offSet) {
        Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
        if (document != null) {
            psiFile.getTextRange();
            int fileStartLineIndex = 0;
            int fileEndLineIndex = document.getLineCount() - 1;
            int triggerPointLineIndex = document.getLineNumber(offSet);

            if (triggerPointLineIndex == 0) {
                return Pair.create("", EXTRACT_NONE);
            }

            Pair<Integer, Integer> minAboveAndMaxBelow = calculateRangeOfExtractionV2(triggerPointLineIndex, fileStartLineIndex, fileEndLineIndex);

            return Pair.create(new TextRange(document.getLineStartOffset(minAboveAndMaxBelow.getFirst()),
                        document.getLineEndOffset(triggerPointLineIndex - 1)).subSequence(document.getCharsSequence()).toString(), EXTRACT_ABOVE);
        }
        return Pair.create("", EXTRACT_NONE);
    }

    /**
     * Clamps a WINDOW_SIZE window to the given bounds. With trigger 30, start 0 and end 100, 30
     * lines are above, so the low end is 10, and 70 are below, so the high end is 50. With trigger
     * 12, the low end falls back to 0.
     */
    private Pair<Integer, Integer> calculateRangeOfExtractionV2(int triggerPointLineIndex, int classStartLineIndex, int classEndLineIndex) {
        int minAbovePoint;
        int maxBelowPoint;
        int numAvailableAboveLines = triggerPointLineIndex - classStartLineIndex;
        int numAvailableBelowLines = classEndLineIndex - triggerPointLineIndex;

        if (numAvailableAboveLines > WINDOW_SIZE) {
            minAbovePoint = triggerPointLineIndex - WINDOW_SIZE;
        } else {
            minAbovePoint = classStartLineIndex;
        }

        if (numAvailableBelowLines > WINDOW_SIZE) {
            maxBelowPoint = triggerPointLineIndex + WINDOW_SIZE;
        } else {
            maxBelowPoint = classEndLineIndex;
        }

        return Pair.create(minAbovePoint, maxBelowPoint);
    }

    /**
     * Picks extensions from the IDE version's text before the first dash: IU or IC gives java, WS
     * gives vue, and anything else gives an empty list, which leaves the index empty.
     */
    private static List<String> initFileExtentions() {
        String ideVersion = PluginInfoUtils.getIdeaVersion();
        String[] result = ideVersion.split("-");
        if ("IU".equals(result[0]) || "IC".equals(result[0])) {
            return List.of("java");
        } else if ("WS".equals(result[0])) {
            return List.of("vue");
        }

        return new ArrayList<>();
    }

    private static List<String> addRetrievalFileExtensions() {
        String ideVersion = PluginInfoUtils.getIdeaVersion();
        String[] result = ideVersion.split("-");
        // Only a DS prefix gives a different list from initFileExtentions.
        if ("DS".equals(result[0])) {
            return List.of("ets", "ts");
        }

        return initFileExtentions();
    }
}
