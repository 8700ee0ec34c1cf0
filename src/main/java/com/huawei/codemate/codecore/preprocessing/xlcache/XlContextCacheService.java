/*
 * A project-level service that keeps one XlContextFileCache per file path and feeds it PSI nodes
 * to process. getService chooses the cache implementation from the file's language display name
 * and stores it in a concurrent map. resolveRangeElement asks that cache for the nodes in an
 * offset range under a read action and queues each non-blank node on XlContextBackgroundQueue.
 * resolveDocument delegates to the owned XlCacheDebounce, which later calls back into
 * resolveRangeElement. getCache only reads the map, so it returns null until getService has
 * created an entry for the file.
 */
package com.huawei.codemate.codecore.preprocessing.xlcache;

import com.huawei.code.spirit.xl.PythonXlContextFileCache;
import com.huawei.codemate.codecore.service.OhCppReflectService;
import com.huawei.codemate.codecore.service.ReflectService;
import com.huawei.localcore.common.util.CommonUtil;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.huawei.localcore.common.xl.XlCacheSwitch;
import com.huawei.localcore.common.xl.XlContextBackgroundQueue;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlContextTimeStampService;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlContextCacheService {
    private static final Logger log = LoggerFactory.getLogger(XlContextCacheService.class);
    /**
     * Keyed by the virtual file's path.
     */
    private Map<String, XlContextFileCache> cacheMap = new ConcurrentHashMap<>();

    private XlCacheDebounce debounce;
    Project project;

    @NotNull
    public static XlContextCacheService getInstance(@NotNull Project project) {
        // Resolved through the platform service container, so there is one instance per project.
        return project.getService(XlContextCacheService.class);
    }

    private XlContextCacheService(Project project) {
        this.project = project;
        // Creating the debouncer also registers it for disposal with the project.
        this.debounce = new XlCacheDebounce(project);
    }

    /**
     * 根据文件语言获取或创建对应的缓存服务
     *
     * @param file 需要解析的file
     * @return 缓存服务，不支持的语言返回null
     */
    public XlContextFileCache getService(PsiFile file) {
        String filePath = file.getVirtualFile().getPath();
        // A cached entry is returned without checking the language or the plugin state again.
        XlContextFileCache cache = cacheMap.getOrDefault(filePath, null);
        if (cache != null) {
            return cache;
        }
        // Lowercasing with Locale.ROOT keeps the matching independent of the default locale.
        switch (file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT)) {
            case "python":
                // If the plugin check fails, nothing is stored, so the check runs again on the
                // next call and null is returned.
                if (CommonUtil.hasEnablePythonPlugin()) {
                    cache = new PythonXlContextFileCache();
                    cacheMap.put(filePath, cache);
                }
                break;
            case "java":
                if (CommonUtil.hasEnableJavaPlugin()) {
                    cache = new JavaXlContextFileCache();
                    cacheMap.put(filePath, cache);
                }
                break;
            case "c/c++":
                if (PluginInfoUtils.supportOhos()) {
                    // An empty Optional leaves cache null and stores nothing.
                    Optional<XlContextFileCache> optionalService = OhCppReflectService.getInstance().getOhCppCacheInstance();
                    if (optionalService.isPresent()) {
                        cache = optionalService.get();
                        cacheMap.put(filePath, cache);
                    }
                }
                break;
            case "arkts":
            // ArkTS, JavaScript and TypeScript files all obtain their cache from the same
            // reflection service.
            case "javascript":
            case "typescript":
                if (PluginInfoUtils.supportOhos()) {
                    Optional<XlContextFileCache> optionalService = ReflectService.getInstance().getArkTsCacheInstance();
                    if (optionalService.isPresent()) {
                        cache = optionalService.get();
                        cacheMap.put(filePath, cache);
                    }
                }
                break;
            // Any other language returns null and is not cached.
            default:
        }
        return cache;
    }

    /**
     * 对指定范围内的PsiElement进行索引。
     */
    public void resolveRangeElement(PsiElement root, PsiFile file, int start, int end) {
        // The timing covers getService and the node scan only, and is used just for the debug log.
        long startTime = System.currentTimeMillis();
        XlContextFileCache service = getService(file);
        if (service == null) {
            return;
        }
        // getNodeByRange walks the PSI tree, so it runs inside a read action; the returned list is
        // then used outside it.
        List<PsiElement> resolvedElement = ReadAction.compute(() -> service.getNodeByRange(root, start, end));
        long endTime = System.currentTimeMillis();
        log.debug("[XlCache] scan file used " + (endTime - startTime) + " ms " + resolvedElement.size());
        for (PsiElement element : resolvedElement) {
            // Each element's text is read in its own read action, and blank nodes are not queued.
            if (!ReadAction.compute(element::getText).isBlank()) {
                XlContextBackgroundQueue.addResolveTask(service, element, file,false);
            }
        }
    }

    /**
     * 手动触发全文档检索抽取
     */
    public void resolveDocument() {
        // Schedules a scan of the selected editor's whole file after the debounce delay.
        debounce.processHoleDocument();
    }

    /**
     * 收到document变更通知时，更新时间戳
     */
    public void processDocumentChanged(DocumentEvent event) {
        // Only the file's timestamp is updated here; no rescan is triggered.
        XlContextTimeStampService.updateFileTimeStamp(event.getDocument());
    }

    /**
     * 获取文件已有的缓存服务
     *
     * @param file 需要解析的file
     * @return 缓存服务，文件为空、服务关闭或未缓存时返回null
     */
    public XlContextFileCache getCache(PsiFile file) {
        // Returns null while the service switch is off, even if an entry exists.
        if (file == null || !XlCacheSwitch.getServiceStatus()) {
            return null;
        }
        // Never creates an entry, so files that have not gone through getService yield null.
        String filePath = file.getVirtualFile().getPath();
        return cacheMap.getOrDefault(filePath, null);
    }

}
