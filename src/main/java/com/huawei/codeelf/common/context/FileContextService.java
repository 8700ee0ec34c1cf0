/*
 * Builds ranked, paged lists of project files and folders for a file picker, from two sources:
 * recently opened editor files scored by recency, and keyword search results merged with recent
 * files whose names match. Each instance keeps the last result in two lists, so a page-0 (or
 * unpaged) call rebuilds a list and later pages slice what that call left behind; later pages
 * therefore rely on an earlier page-0 call with the same type and keyword. Keyword search runs
 * asynchronously through FileContextUtil.searchFiles, and its results reach the caller only
 * through the callback. A breadth-first listing of a folder's descendants, capped at a count, is
 * also offered.
 */
package com.huawei.codeelf.common.context;

import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.util.FileUtil;
import com.intellij.ide.highlighter.ArchiveFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 封装文件搜索的缓存, 服务
 */
public class FileContextService {
    private final Project project;
    // 当前项目缓存文件列表(用于前端传参 offset)
    private final List<FileSearchInfo> targetRecentFileList = new ArrayList<>();
    // 搜索用户输入关键字得到的文件列表
    private final List<FileSearchInfo> targetSearchedFileList = new ArrayList<>();

    public FileContextService(Project project) {
        this.project = project;
    }

    /**
     * 获取 project 的文件上下文服务
     *
     * @param project 项目实例
     * @return 文件上下文服务
     */
    public static FileContextService getInstance(Project project) {
        // The cached lists belong to the instance returned by the project's service container, so
        // they are kept per project.
        return project.getService(FileContextService.class);
    }

    /**
     * 获取当前 IDEA 最近打开的文件列表(最近在编辑器中打开过的排前)
     *
     * @param type 搜索文件类型, 文件/文件夹/全部
     */
    private void initCurrentOpenedFiles(FileSearchType type) {
        // Passing false reads the editor history rather than only the edited files;
        // FileContextUtil has already dropped invalid, non-file/jar, quoted and project-level-root
        // entries.
        List<VirtualFile> recentOpenedFiles = FileContextUtil.getRecentOpenedFiles(project, false);

        List<FileSearchInfo> fileList = new ArrayList<>();
        List<FileSearchInfo> dirList = new ArrayList<>();
        int size = recentOpenedFiles.size();

        // The index i sets the usage score, so later history entries score higher; the walk
        // direction only changes insertion order before the final sort.
        for (int i = size - 1; i >= 0; i--) {
            VirtualFile virtualFile = recentOpenedFiles.get(i);
            // The file index is read inside a ReadAction because the platform requires read access
            // for it; files outside project content and archive files are skipped.
            if (!ReadAction.compute(() -> ProjectRootManager.getInstance(project).getFileIndex().isInContent(virtualFile))
                    || virtualFile.getFileType() instanceof ArchiveFileType) {
                continue;
            }
            String url = virtualFile.getUrl();
            // Entries whose URL still names a jar or a MAVEN path are dropped as well.
            if (url.contains("jar:") || url.contains("MAVEN/")) {
                continue;
            }

            String filename = virtualFile.getName();
            String fileRelativePath = FileUtil.getRelativeFilePath(virtualFile, project);
            String dirRelativePath = FileUtil.getRelativeFilePath(virtualFile.getParent(), project);
            long modificationStamp = virtualFile.getModificationStamp();
            double scoreMatch = 0.0;
            // Scores grow linearly with position: with 4 entries, i=2 gives file 500*2/4=250 and
            // folder 200, i=1 gives 125 and 100, and i=0 gives 0 and 0.
            double fileScoreUsage = 500d * i / size;
            double dirScoreUsage = 400d * i / size;
            // The last history entry is lifted to 1000/800 rather than 375/300, so it jumps
            // clearly ahead; the match score is 0 here, so only these values rank the list.
            if (i == recentOpenedFiles.size() - 1) {
                fileScoreUsage = 1000;
                dirScoreUsage = 800;
            }

            switch (type) {
                case FILE:
                    fileList.add(new FileSearchInfo(filename, fileRelativePath, virtualFile.getUrl(), false,
                            modificationStamp, fileScoreUsage, scoreMatch));
                    break;
                case DIRECTORY:
                    // A parent whose relative path is blank is not offered as a folder entry.
                    if (StringUtils.isNotBlank(dirRelativePath)) {
                        dirList.add(new FileSearchInfo(virtualFile.getParent().getName(), dirRelativePath,
                                virtualFile.getParent().getUrl(), true, modificationStamp, dirScoreUsage, scoreMatch));
                    }
                    break;
                case ALL:
                default:
                    fileList.add(new FileSearchInfo(filename, fileRelativePath, virtualFile.getUrl(), false,
                            modificationStamp, fileScoreUsage, scoreMatch));
                    if (StringUtils.isNotBlank(dirRelativePath)) {
                        dirList.add(new FileSearchInfo(virtualFile.getParent().getName(), dirRelativePath,
                                virtualFile.getParent().getUrl(), true, modificationStamp, dirScoreUsage, scoreMatch));
                    }
            }
        }
        // Folders are appended after files, but the sort below decides the final order.
        fileList.addAll(dirList);

        // The list is cleared and refilled in place, because unpaged calls hand out this same list
        // object and the paging methods read it later.
        targetRecentFileList.clear();
        // 图片不能放进代码上下文
        targetRecentFileList.addAll(fileList.stream()
                .distinct()
                .filter(file -> !FileUtil.isSupportPictureType(file.getName()))
                .sorted(FileContextUtil::compareSearchedFiles)
                .collect(Collectors.toList()));
    }

    /**
     * 根据offset, 从项目缓存文件列表中获取其中一部分
     *
     * @param pageNum  分页搜索页数, 从 0 开始
     * @param pageSize 分页搜索大小
     * @param type     搜索文件类型, 文件/文件夹/全部
     * @return 文件总数和当前页的文件列表
     */
    public Pair<Integer, List<FileSearchInfo>> getCurrentOpenedFilesByOffset(Integer pageNum, Integer pageSize, FileSearchType type) {
        // Without paging, the whole live list is returned, not a copy.
        if (pageNum == null || pageSize == null) {
            initCurrentOpenedFiles(type);
            return Pair.create(targetRecentFileList.size(), targetRecentFileList);
        }
        // Only page 0 rebuilds; later pages slice the snapshot taken then, so history changes in
        // between do not shift the pages.
        if (pageNum == 0) {
            initCurrentOpenedFiles(type);
        }
        // Example: pageNum 2 and pageSize 20 skip 40 entries; with 45 entries 5 come back, and
        // with exactly 40 an empty list comes back along with the total of 40.
        int offset = pageNum * pageSize;
        if (offset >= targetRecentFileList.size()) {
            return Pair.create(targetRecentFileList.size(), new ArrayList<>());
        }
        List<FileSearchInfo> limitFiles = targetRecentFileList.stream()
                .skip(offset)
                .limit(pageSize)
                .collect(Collectors.toList());
        return Pair.create(targetRecentFileList.size(), limitFiles);
    }

    /**
     * 合并搜索结果与最近打开文件中匹配关键字的文件, 并排序
     */
    private List<FileSearchInfo> getResortedFileList(Set<FileSearchInfo> searchedFileSet, FileSearchType type, String keyword) {
        // The recent list is rebuilt for this type before merging, so the recent entries reflect
        // the current history.
        initCurrentOpenedFiles(type);

        List<FileSearchInfo> resortedFileList = new ArrayList<>(searchedFileSet);
        for (FileSearchInfo fileInfo : targetRecentFileList) {
            // Entries already found by the search are skipped, which relies on FileSearchInfo
            // equality to detect the overlap.
            if (searchedFileSet.contains(fileInfo)) {
                continue;
            }
            // calcScoreMatch is case-sensitive and gets the raw name here; a blank keyword gives
            // every non-empty name 1500 through the prefix rule.
            double scoreMatch = FileContextUtil.calcScoreMatch(fileInfo.getName(), keyword);
            if (scoreMatch > 0) {
                // This changes the entry stored in targetRecentFileList itself, so the new match
                // score stays on it until the next rebuild.
                fileInfo.updateScoreMatch(scoreMatch);
                resortedFileList.add(fileInfo);
            }
        }

        // 图片不能放进代码上下文
        resortedFileList = resortedFileList.stream()
                .filter(file -> !FileUtil.isSupportPictureType(file.getName()))
                .sorted(FileContextUtil::compareSearchedFiles)
                .collect(Collectors.toList());

        return resortedFileList;
    }

    /**
     * 根据用户输入关键字搜索文件
     */
    private void initSearchedFiles(boolean reset, FileSearchType type, String keyword, Runnable runnable) {
        // When not resetting, the runnable runs at once on the caller's thread against the results
        // left by the last reset.
        if (!reset) {
            runnable.run();
            return;
        }

        // The results are cleared before the search starts; they are filled and the runnable is
        // run later, on the pooled thread inside the read action that searchFiles opens.
        targetSearchedFileList.clear();
        initCurrentOpenedFiles(type);
        FileContextUtil.searchFiles(project, keyword, type, targetRecentFileList, (fileSearchInfoSet) -> {
            targetSearchedFileList.addAll(getResortedFileList(fileSearchInfoSet, type, keyword));
            runnable.run();
        });
    }

    /**
     * 根据用户输入关键字搜索文件, 分批获取
     *
     * @param pageNum  分页搜索页数, 从 0 开始
     * @param pageSize 分页搜索大小
     * @param type     搜索文件类型, 文件/文件夹/全部
     * @param keyword  用户输入的关键字
     * @param callback 接收文件总数和当前页文件列表的回调
     */
    public void searchFilesByOffset(Integer pageNum, Integer pageSize, FileSearchType type, String keyword,
                                    Consumer<Pair<Integer, List<FileSearchInfo>>> callback) {
        // Unpaged calls always search again and hand the callback the live result list.
        if (pageNum == null || pageSize == null) {
            initSearchedFiles(true, type, keyword,
                    () -> callback.accept(Pair.create(targetSearchedFileList.size(), targetSearchedFileList)));
            return;
        }

        // Only page 0 searches again; other pages are computed synchronously from the stored
        // results.
        initSearchedFiles(pageNum == 0, type, keyword, () -> {
            int offset = pageNum * pageSize;
            if (offset >= targetSearchedFileList.size()) {
                callback.accept(Pair.create(targetSearchedFileList.size(), new ArrayList<>()));
                return;
            }
            List<FileSearchInfo> limitFiles = targetSearchedFileList.stream()
                    .skip(offset)
                    .limit(pageSize)
                    .collect(Collectors.toList());
            callback.accept(Pair.create(targetSearchedFileList.size(), limitFiles));
        });
    }

    /**
     * 广度优先遍历(BFS)，查找文件夹下的文件
     *
     * @param virtualFile 起始文件夹
     * @param searchNum   需要查找的文件数量
     * @return 包含起始文件夹在内的文件列表
     */
    public List<VirtualFile> getFilesInFolderBFS(VirtualFile virtualFile, int searchNum) {
        // The start folder is the first element and counts toward searchNum, so searchNum 1 or
        // less returns just that folder.
        List<VirtualFile> virtualFileList = new ArrayList<>();
        virtualFileList.add(virtualFile);
        getFilesInFolderBFS(virtualFileList, 0, searchNum);
        return virtualFileList;
    }

    /**
     * 递归查找 virtualFileList 下的文件
     *
     * @param virtualFileList 已找到的文件列表, 新文件追加到其中
     * @param offset          本层待展开文件在列表中的起始下标
     * @param searchNum       需要查找的文件数量
     * @return 查找结束时返回 true
     */
    private boolean getFilesInFolderBFS(List<VirtualFile> virtualFileList, int offset, int searchNum) {
        // Each call expands one level: the items between offset and sizeBefore are the previous
        // level's entries, and their children are appended after them.
        if (virtualFileList.size() >= searchNum) {
            return true;
        }
        int sizeBefore = virtualFileList.size();
        for (int i = offset; i < sizeBefore; i++) {
            for (final VirtualFile virtualFile : virtualFileList.get(i).getChildren()) {
                virtualFileList.add(virtualFile);
                if (virtualFileList.size() >= searchNum) {
                    return true;
                }
            }
            if (virtualFileList.size() >= searchNum) {
                return true;
            }
        }
        // When a whole level adds no children, the tree is exhausted and the search stops below
        // the requested count.
        if (virtualFileList.size() == sizeBefore) {
            return true; // 表示没有新增子文件了
        }
        // Example: folder A has children B and C, and B has child D; with searchNum 10 the list
        // grows [A], then [A,B,C], then [A,B,C,D], then stops. Recursion depth equals the depth
        // reached.
        return getFilesInFolderBFS(virtualFileList, sizeBefore, searchNum);
    }
}
