/*
 * Caches how PSI elements resolve, keyed by each element's text, while a subclass supplies the
 * resolve step, the element classes that count and the conversion of a result into a Context.
 * resolveElement runs inside a read action. It skips keys already cached and still fresh, resolves
 * the element, finds the enclosing file, and stores either a context, only the resolved element,
 * or an empty marker entry. checkContains compares each entry's resolve time with the per-file
 * edit time kept by XlContextTimeStampService and evicts stale entries, while getCacheContext and
 * getCacheClass read entries without that check. getNodeByRange collects elements of the resolve
 * types that lie inside or overlap an offset range.
 */
package com.huawei.localcore.common.xl;

import com.huawei.localcore.common.model.Context;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract class
 *
 */
public abstract class XlContextFileCache {
    private static final Logger log = LoggerFactory.getLogger(XlContextFileCache.class);

    /**
     * ResolveInfo context
     *
     */
    protected static class ResolveInfo {
        /**
         * Null when translate produced no context or when the resolved file was not accepted.
         */
        private Context context;
        private PsiElement psiClass;
        /**
         * Null only for marker entries, and checkContains skips the freshness check for those, so
         * it never evicts them.
         */
        private String filePath;
        /**
         * Wall-clock milliseconds taken before resolving, compared against the file's last
         * recorded edit time.
         */
        private long timeStamp;

        /**
         * Constructor for context，psiClass，filePath, timeStamp
         *
         * @param context context
         * @param psiClass psiElement
         * @param filePath filePath
         * @param timeStamp timeStamp
         */
        public ResolveInfo(Context context, PsiElement psiClass, String filePath, long timeStamp) {
            this.context = context;
            this.psiClass = psiClass;
            this.filePath = filePath;
            this.timeStamp = timeStamp;
        }

        public Context getContext() {
            return context;
        }

        public PsiElement getPsiClass() {
            return psiClass;
        }

        public String getFilePath() {
            return filePath;
        }

        public long getTimeStamp() {
            return timeStamp;
        }
    }

    /**
     * Keyed by element text, so two different elements with identical text share one entry and the
     * later put overwrites the earlier one.
     */
    protected Map<String, ResolveInfo> resolveCache = new ConcurrentHashMap<>();

    /**
     * resolvElement,file is not legal ,must discard
     *
     * @param element element
     * @param currentFile currentFile
     * @param isInGenerate isInGenerate
     */
    public void resolveElement(PsiElement element, PsiFile currentFile, boolean isInGenerate) {
        // PSI access needs read access, so resolving and updating the cache both run in one read
        // action; an exception is logged and not rethrown.
        ReadAction.run(() -> {
            try {
                if (checkContains(element)) {
                    return;
                }
                // Taken before resolving, so an edit recorded during resolution has a time at or
                // after this stamp and makes the entry stale at once.
                long timeStamp = System.currentTimeMillis();
                PsiElement resolvedResult = resolve(element);
                PsiFile resolvedFile = getFile(resolvedResult);

                // Only a file other than the current one and inside the project qualifies for a
                // full entry.
                if (checkFileIsLegal(resolvedFile, currentFile)) {
                    String filePath = resolvedFile.getVirtualFile().getPath();
                    Context context = translate(resolvedResult);
                    if (context != null) {
                        resolveCache.put(element.getText(),
                                new ResolveInfo(context, resolvedResult, filePath, timeStamp));
                        log.debug("[XlCache]: Resolve Success: " + element.getText());
                    } else {
                        resolveCache.put(element.getText(), new ResolveInfo(null, resolvedResult,
                                filePath, timeStamp));
                        log.debug("[XlCache]: Only resolve PsiClass: " + element.getText());
                    }
                } else if (isInGenerate || resolvedResult != null) {
                    resolveCache.put(element.getText(), new ResolveInfo(null, null, null, timeStamp));
                    log.debug("[XlCache] Resolve unLegal element :" + element.getText());
                }
            } catch (Exception exc) {
                log.error("[XlContext] resolveElement error :", exc);
            }
        });
    }

    private boolean checkFileIsLegal(PsiFile resolvedFile, PsiFile currentFile) {
        Project project = currentFile.getProject();
        // A null file (nothing resolved) and a reference back into the current file are both
        // rejected; currentFile itself must be non-null.
        if (resolvedFile == null || resolvedFile == currentFile) {
            return false;
        }
        VirtualFile virtualFile = resolvedFile.getVirtualFile();
        return ModuleUtilCore.projectContainsFile(project, virtualFile, false);
    }

    /**
     * May return null, in which case resolveElement caches only the resolved element.
     */
    protected abstract Context translate(PsiElement resolvedResult);

    /**
     * Walks parent links up to the enclosing PsiFile; a null input or a chain that never reaches a
     * file gives null.
     */
    private PsiFile getFile(PsiElement node) {
        while (node != null && !(node instanceof PsiFile)) {
            node = node.getParent();
        }
        if (node instanceof PsiFile) {
            return (PsiFile)node;
        }
        return null;
    }

    /**
     * May return null; getFile then yields null and the result is treated as not legal.
     */
    protected abstract PsiElement resolve(PsiElement element);

    /**
     * checkContains, drops the cached entry if its file was modified after resolving
     *
     * @param key key
     * @return  true if a valid cached entry exists
     */
    public boolean checkContains(PsiElement key) {
        String keyString = key.getText();
        ResolveInfo info = resolveCache.getOrDefault(keyString, null);
        if (info != null) {
            // Example: an entry resolved at 1000 whose file was edited at 1500 fails checkValid,
            // is removed, and false is returned so resolveElement resolves it again.
            if (info.filePath != null && !XlContextTimeStampService.checkValid(info.filePath, info.getTimeStamp())) {
                resolveCache.remove(keyString);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * get CacheContext
     *
     * @param key key
     * @return  cacheContext
     */
    public Context getCacheContext(PsiElement key) {
        // No staleness check here, and a marker entry yields null just like a miss, so callers
        // cannot tell the two apart.
        String keyString = key.getText();
        ResolveInfo resolveInfo = resolveCache.getOrDefault(keyString, null);
        if (resolveInfo != null) {
            log.debug("[XlCache][Catch cache] " + keyString);
            return resolveInfo.context;
        }

        return null;
    }

    /**
     * getCacheClass
     *
     * @param key key
     * @return  psiElement
     */
    public PsiElement getCacheClass(PsiElement key) {
        String keyString = key.getText();
        ResolveInfo resolveInfo = resolveCache.getOrDefault(keyString, null);
        if (resolveInfo != null) {
            log.debug("[XlCache][Catch cache] " + keyString);
            return resolveInfo.psiClass;
        }
        return null;
    }

    protected abstract List<Class> getResolveType();

    /**
     * can resolve, whether the element is an instance of one of the resolve types
     *
     * @param element element
     * @return  true if the element can be resolved
     */
    protected boolean canResolve(PsiElement element) {
        // An element matches if it is an instance of any listed class.
        List<Class> needResolveType = getResolveType();
        for (Class type : needResolveType) {
            if (type.isInstance(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * return  psiElementList
     *
     * @param orlginList orlginList
     * @return  psiElementList
     */
    protected List<PsiElement> getResolveableList(List<PsiElement> orlginList) {
        // Keeps the input order; the break stops an element from being added twice when it matches
        // several types.
        List<Class> needResolveType = getResolveType();
        List<PsiElement> ret = new ArrayList<PsiElement>();
        for (PsiElement element : orlginList) {
            for (Class type : needResolveType) {
                if (type.isInstance(element)) {
                    ret.add(element);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * get PsiElement
     *
     * @param element element
     * @param start start
     * @param end end
     * @param ret ret
     */
    protected void getNodeByRange(PsiElement element, int start, int end, List<PsiElement> ret) {
        // Example for range [10,20]: a child at [12,18] lies fully inside and all its descendants
        // of each type are collected, a child at [5,15] overlaps and is searched further, and a
        // child at [20,25] is skipped because 20 < 20 fails.
        List<Class> needResolveType = getResolveType();
        for (PsiElement child : element.getChildren()) {
            if (child.getTextRange().getStartOffset() >= start && child.getTextRange().getEndOffset() <= end) {
                // Collecting once per type adds an element twice when it is an instance of two
                // listed types.
                for (Class type : needResolveType) {
                    Collection<PsiElement> nodes = PsiTreeUtil.collectElementsOfType(child, new Class[]{type});
                    for (PsiElement node : nodes) {
                        ret.add(node);
                    }
                }
            } else if (child.getTextRange().getStartOffset() < end && start < child.getTextRange().getEndOffset()) {
                if (child.getChildren() == null) {
                    if (canResolve(child)) {
                        ret.add(child);
                    }
                } else {
                    getNodeByRange(child, start, end, ret);
                }
            }
        }
    }

    /**
     * get NodeByRange
     *
     * @param root root
     * @param start start
     * @param end end
     * @return ret
     */
    public List<PsiElement> getNodeByRange(PsiElement root, int start, int end) {
        // A new list per call, filled in depth-first child order.
        List<PsiElement> ret = new ArrayList<PsiElement>();
        getNodeByRange(root, start, end, ret);
        return ret;
    }
}
