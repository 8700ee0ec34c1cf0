/*
 * Finds named code symbols in an IntelliJ project whose names contain a search text and turns each
 * one into a SymbolInfo with its name, display type, relative and absolute path, 1-based lines,
 * jump offset and content. It then ranks and pages the results. getSymbolInfoByName calls
 * getAllSearchSymbolList, which scans the Go to Symbol model and stores the last search text and
 * its sorted result in two static fields. A later page request for the same text therefore reuses
 * that list instead of scanning again. Other helpers resolve files and elements from paths or
 * offsets, list an element's usages as JSON, collect default symbols from opened files and open
 * the editor at a symbol. Language-specific work goes to the Java, Kotlin or Python support class,
 * chosen by IDE flavour and file extension.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.code.spirit.language.KotlinLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.model.SymbolInfo;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.util.gotoByName.ChooseByNameModel;
import com.intellij.ide.util.gotoByName.GotoSymbolModel2;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jsoup.internal.StringUtil;

/**
 * 跨符号搜索工具类
 */
public class SymbolsSearchUtil {
    /**
     * 符号type映射表
     */
    static final Map<String, String> SYMBOL_TYPE_MAP = Map.of(
            // python
            "Py:TARGET_EXPRESSION", "FIELD",
            "Py:CLASS_DECLARATION", "CLASS",
            "Py:FUNCTION_DECLARATION", "FUNCTION",
            // idea
            "FUN", "FUNCTION",
            "PROPERTY", "VARIABLE"
    );

    /**
     * 查询符号缓存
     */
    static List<SymbolInfo> allInfoListCache = new ArrayList<>();

    /**
     * Paired with allInfoListCache: a full scan replaces both, and they are read only when a later
     * call repeats the same text with a page number above 1; the check ignores the project.
     */
    static String searchNameCache;

    /**
     * 通过name，查询sybolList
     *
     * @param offset 页码
     * @param limit 每页数量
     * @param name 名称
     * @param searchType 查询类型
     * @param project 对象
     * @return list
     */
    public static Pair<Integer, List<SymbolInfo>> getSymbolInfoByName(
            Integer offset,
            Integer limit,
            String name,
            String searchType,
            @NotNull Project project
    ) {
        // The full sorted list is built or taken from the cache first, so the count returned is
        // the total number of matches, not the page size.
        List<SymbolInfo> allInfoList = getAllSearchSymbolList(offset, name, project);
        // Without paging arguments the whole sorted list is returned.
        if (offset == null || limit == null) {
            return Pair.create(allInfoList.size(), allInfoList);
        }

        // A fresh typed search always starts at page 1, whatever page was asked for.
        if ("inputSearch".equals(searchType)) {
            offset = 1;
        }
        // Pages are 1-based: offset 3 with limit 20 skips 40 entries and returns entries 41 to 60.
        // The offset must be at least 1, because Stream.skip rejects a negative count.
        int skipIndex = (offset - 1) * limit;

        List<SymbolInfo> list = allInfoList.stream()
                .skip(skipIndex)
                .limit(limit)
                .collect(Collectors.toList());

        // The first value is the total match count and the second is the requested slice.
        return Pair.create(allInfoList.size(), list);
    }

    /**
     * 获取所有符号
     *
     * @param offset 页码
     * @param name 名称
     * @param project 工程
     *
     * @return 符号列表
     */
    public static List<SymbolInfo> getAllSearchSymbolList(
            Integer offset, String name, Project project) {
        // The model is built and all names are read before the cache check below, so even a cached
        // page request pays for this.
        ChooseByNameModel model = new GotoSymbolModel2(project);
        /* find the searched element */
        String[] names = model.getNames(false);
        // Matching is a case-insensitive substring test: "user" matches "getUser" and "UserDao";
        // name must not be null.
        String lowerSearchName = name.toLowerCase(Locale.ROOT);
        List<PsiElement> symbolResultList = new ArrayList<>();
        /* 实际结果 */
        List<SymbolInfo> allInfoList = new ArrayList<>();
        /* 面板点击翻页 */
        if (name.equals(searchNameCache) && offset != null && offset > 1) {
            // Returns the earlier list object itself, so every caller shares the same list.
            return allInfoListCache;
        }
        // The text is recorded here and the list only at the end, so both fields describe the same
        // search once the method returns.
        searchNameCache = name;
        for (String eachName : names) {
            /* search指定的元素 */
            if (eachName.toLowerCase(Locale.ROOT).contains(lowerSearchName)) {
                // One name can map to several elements, for example overloads or same-named
                // members in different files; items that are not PSI elements are dropped.
                Object[] elements = model.getElementsByName(eachName, false, name);
                for (Object element : elements) {
                    if (element instanceof PsiElement) {
                        symbolResultList.add((PsiElement) element);
                    }
                }
            }
        }
        // Elements that cannot be described (unnamed, blank name, no AST node or no file) come
        // back as null and are filtered out.
        Stream<SymbolInfo> allResultStream = symbolResultList.stream()
                .map(psiElement -> getSymbolInfoByPsiElement(psiElement, project))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((SymbolInfo elem) -> {
                    // Rank key for the search "User": "User" scores 0, "user" 1, "UserDao" 2,
                    // "userDao" 3 and "getUser" 4. Ties are ordered by case-sensitive name, so
                    // duplicates are kept and end up next to each other.
                    String symbolName = elem.getSymbolName();
                    String lowerCase = symbolName.toLowerCase(Locale.ROOT);
                    /* 完全相同+区分大小写 */
                    if (name.equals(symbolName)) {
                        return 0;
                    }
                    if (lowerSearchName.equals(lowerCase)) {
                        return 1;
                    }
                    if (symbolName.startsWith(name)) {
                        return 2;
                    }
                    if (lowerCase.startsWith(lowerSearchName)) {
                        return 3;
                    }
                    return 4;
                }).thenComparing(SymbolInfo::getSymbolName));
        /* sort:区分完重复值 */
        allInfoList = allResultStream.collect(Collectors.toList());
        // Kept for later page requests with the same text.
        allInfoListCache = allInfoList;
        return allInfoList;
    }

    /**
     * 获取默认的行信息
     *
     * @param project project
     *
     * @return List<SymbolInfo>
     */
    public static List<SymbolInfo> getDefaultSymbolList(@NotNull Project project) {
        // The opened-file list comes from FileContextService; only the file entries of the
        // returned pair are used.
        Pair<Integer, List<FileSearchInfo>> openedFilesPair = FileContextService.getInstance(
                project).getCurrentOpenedFilesByOffset(0, 10, FileSearchType.FILE);
        List<FileSearchInfo> fileSearchInfoList = openedFilesPair.getSecond();
        // Elements are cut to ten before conversion and the nulls are filtered afterwards, so
        // fewer than ten symbols can come back even when the files hold more.
        return fileSearchInfoList.stream()
                .map(info -> getPsiFileByPath(info.getAbsolutePath(), project))
                .filter(Objects::nonNull)
                .map(SymbolsSearchUtil::getPsiElementListByFile)
                .flatMap(Collection::stream)
                .limit(10L)
                .map(psiElement -> getSymbolInfoByPsiElement(psiElement, project))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 通过psiElement构造SymbolInfo对象
     *
     * @param element PsiElement 对象
     * @param project 文件
     * @return SymbolInfo
     */
    public static SymbolInfo getSymbolInfoByPsiElement(PsiElement element,
            @NotNull Project project) {
        /* 不是具名符号，过滤掉 */
        if (!(element instanceof PsiNamedElement)) {
            // null tells callers to skip the element: an unnamed element cannot be listed by name.
            return null;
        }
        PsiNamedElement namesEle = (PsiNamedElement) element;
        String symbolName = namesEle.getName();
        // Null, empty and whitespace-only names are rejected as well.
        if (StringUtil.isBlank(symbolName)) {
            return null;
        }
        ASTNode node = element.getNode();
        // When the element has no AST node, its navigation element's node is used instead; if that
        // is missing too, the element is skipped.
        if (node == null) {
            PsiElement navigationElement = element.getNavigationElement();
            if (navigationElement == null || navigationElement.getNode() == null) {
                return null;
            }
            node = navigationElement.getNode();
        }
        // 跳转的类型
        String originType = getSymbolTypeByASTNode(node, element);
        // 展示的类型
        String symbolType = SYMBOL_TYPE_MAP.getOrDefault(originType, originType);
        // The type comes from getSymbolTypeByASTNode and is translated through SYMBOL_TYPE_MAP, so
        // "Py:CLASS_DECLARATION" is shown as "CLASS" while unknown types pass through. Paths stay
        // null and lines stay -1 when unknown, so consumers must accept these values.
        String symbolPath = null;
        String absolutePath = null;
        // 起始-结束行号
        int startLine = -1;
        int endLine = -1;
        // json存放：offset-symbolContent
        JSONObject jumpLocation = new JSONObject();
        PsiFile psiFile = element.getContainingFile();
        if (psiFile == null) {
            return null;
        }
        VirtualFile virtualFile = psiFile.getVirtualFile();
        // A file without a virtual file keeps null paths but still yields a symbol.
        if (virtualFile != null) {
            absolutePath = virtualFile.getPath();
            // 相对路径
            symbolPath = FileUtil.getRelativeFilePath(virtualFile, project);
        }
        // 获取起始-结束行号
        Pair<Integer, Integer> lineNumber = getStartAndEndLineNumber(element);
        // Lines are 1-based; a side that cannot be computed stays at -1.
        if (lineNumber.getFirst() != null) {
            startLine = lineNumber.getFirst();
        }
        if (lineNumber.getSecond() != null) {
            endLine = lineNumber.getSecond();
        }

        // For named elements getTextOffset points at the name rather than the start of the full
        // range; navigateToSymbol takes such an offset and resolves it back to an element.
        jumpLocation.put("offset", element.getTextOffset());
        jumpLocation.put("symbol_content", getContentByPsiElement(element));
        return SymbolInfo.builder()
                .symbolName(symbolName)
                .symbolType(symbolType)
                .originType(originType)
                .symbolPath(symbolPath)
                .absolutePath(absolutePath)
                .startLine(startLine)
                .endLine(endLine)
                .jumpLocation(jumpLocation)
                .build();
    }

    /**
     * 获取起始行
     *
     * @param element PsiElement 对象
     *
     * @return (起始行, 结束行)
     */
    public static Pair<Integer, Integer> getStartAndEndLineNumber(PsiElement element) {
        // (null, null) means the lines are unknown, and callers check each side.
        Pair<Integer, Integer> result = new Pair<>(null, null);
        // 判空
        PsiFile psiFile = element.getContainingFile();
        if (psiFile == null) {
            return result;
        }
        // The document can be null for a file with no text document, and then no lines are given.
        Document doc = psiFile.getViewProvider().getDocument();
        TextRange textRange = element.getTextRange();
        if (doc == null || textRange == null) {
            return result;
        }
        // 计算行号（从1开始）
        return new Pair<>(doc.getLineNumber(textRange.getStartOffset()) + 1,
                doc.getLineNumber(textRange.getEndOffset()) + 1);
    }

    /**
     * 查询psi引用
     *
     * @param element psi元素
     *
     * @return JSONArray
     */
    public static JSONArray getSymbolUsages(PsiElement element) {
        JSONArray list = new JSONArray();
        // runProcess gives the search a progress context even outside a UI task, and findAll
        // collects every reference before the loop starts.
        ProgressIndicator progressIndicator = new EmptyProgressIndicator();
        Collection<PsiReference> usages = ProgressManager.getInstance()
                .runProcess(() -> ReferencesSearch.search(element).findAll(), progressIndicator);
        for (PsiReference usage : usages) {
            JSONObject usageObject = new JSONObject();
            PsiElement referenceElement = usage.getElement();
            PsiFile containingFile = referenceElement.getContainingFile();
            // References that are not inside a file are skipped.
            if (containingFile == null) {
                continue;
            }
            String fileName = containingFile.getName();
            usageObject.put("file_name", fileName);

            // If language support finds an enclosing method, the entry's lines and content
            // describe the whole method; otherwise they describe only the reference's own line.
            PsiElement parentMethod = getParentMethod(referenceElement);

            PsiElement matchElement = parentMethod == null ? referenceElement : parentMethod;
            Pair<Integer, Integer> sEln = getStartAndEndLineNumber(matchElement);
            // Usages whose lines cannot be computed are left out of the result.
            if (sEln.getFirst() == null || sEln.getSecond() == null) {
                continue;
            }
            usageObject.put("start_line", sEln.getFirst());
            usageObject.put("end_line", sEln.getSecond());
            if (parentMethod != null) {
                usageObject.put("content", parentMethod.getText());
            } else {
                // The document is non-null here because getStartAndEndLineNumber already read it
                // for the same file. The 1-based start line is turned back into an index, so
                // start_line 12 reads line index 11, without its line break.
                Document document = containingFile.getViewProvider().getDocument();
                int lineNumber = sEln.getFirst() - 1;
                int startLineOffset = document.getLineStartOffset(lineNumber);
                int endLineOffset = document.getLineEndOffset(lineNumber);
                String lineString = document.getText().substring(startLineOffset, endLineOffset);
                usageObject.put("content", lineString);
            }
            list.add(usageObject);
        }
        return list;
    }

    /**
     * 通过psi获取文件
     *
     * @param absolutePath absolutePath
     * @param project project
     *
     * @return PsiFile
     */
    public static PsiFile getPsiFileByPath(String absolutePath, @NotNull Project project) {
        // findFileByUrl expects a URL with a scheme, while getPsiElementByOffset looks up a plain
        // file system path.
        VirtualFileManager vfManager = VirtualFileManager.getInstance();
        VirtualFile virtualFile = vfManager.findFileByUrl(absolutePath);
        if (virtualFile == null) {
            return null;
        }
        // Unlike getPsiElementByOffset, this lookup is not wrapped in a read action, so callers
        // need read access.
        return PsiManager.getInstance(project).findFile(virtualFile);
    }

    /**
     * 获取指定偏移量处的psi元素
     *
     * @param offset offset
     * @param absolutePath absolutePath
     * @param project project
     * @return PsiElement
     */
    public static PsiElement getPsiElementByOffset(int offset, String absolutePath, @NotNull Project project) {
        // 1. 通过路径获取虚拟文件
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(absolutePath);
        if (virtualFile == null) {
            return null;
        }
        // 2.通过PsiManager，获取指定virtualFile 的psiFile
        PsiFile psiFile = ApplicationManager.getApplication().runReadAction(
                (Computable<PsiFile>) () -> PsiManager.getInstance(project).findFile(virtualFile));
        if (psiFile == null) {
            return null;
        }

        // 3.获取文件对应的Document
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document == null) {
            return null;
        }

        // 4. 越界判断
        if (offset < 0 || offset > document.getTextLength()) {
            // Valid offsets run from 0 to the text length inclusive; at the very end findElementAt
            // may return null.
            return null;
        }

        // 5. 获取指定的PsiElement
        return psiFile.findElementAt(offset);
    }

    /**
     * 获取 psi内容
     *
     * @param psiElement psi元素
     *
     * @return String
     */
    public static String getContentByPsiElement(PsiElement psiElement) {
        // In PyCharm the Python support builds the content; elsewhere the element's full text is
        // used, for example a whole method including its body.
        if (PluginInfoUtils.isPyCharmVersion()) {
            return PythonLanguageSupport.getContentByPsiElement(psiElement);
        }
        return psiElement.getText();
    }

    /**
     * 通过astNode 获取类型
     *
     * @param node node
     * @param psiElement psiElement
     *
     * @return symbolType
     */
    public static String getSymbolTypeByASTNode(ASTNode node, PsiElement psiElement) {
        PsiFile file = psiElement.getContainingFile();
        // Language support is used only in IntelliJ IDEA and only for .java and .kt files.
        // Otherwise the raw element type name is returned, for example "Py:FUNCTION_DECLARATION".
        if (PluginInfoUtils.isIDEAVersion()) {
            if (file.getName().endsWith(".java")) {
                return JavaLanguageSupport.getSymbolTypeByASTNode(node, psiElement);
            } else if (file.getName().endsWith(".kt")) {
                return KotlinLanguageSupport.getSymbolTypeByASTNode(node, psiElement);
            }
        }
        return node.getElementType().toString();
    }

    /**
     * 获取PsiElement的父元素
     *
     * @param psiElement psiElement
     *
     * @return PsiElement
     */
    public static PsiElement getParentMethod(PsiElement psiElement) {
        PsiFile file = psiElement.getContainingFile();
        if (file == null) {
            return null;
        }
        // Chosen by IDE flavour and then by file extension.
        if (PluginInfoUtils.isIDEAVersion()) {
            if (file.getName().endsWith(".java")) {
                return JavaLanguageSupport.getParentMethod(psiElement);
            } else if (file.getName().endsWith(".kt")) {
                return KotlinLanguageSupport.getParentMethod(psiElement);
            }
        } else if (PluginInfoUtils.isPyCharmVersion()) {
            return PythonLanguageSupport.getParentMethod(psiElement);
        }
        // For any other IDE or file type there is no enclosing method, so getSymbolUsages falls
        // back to the single line.
        return null;
    }

    /**
     * 获取文件中的psi元素
     *
     * @param psiFile psi文件
     *
     * @return list psiElements
     */
    public static List<PsiElement> getPsiElementListByFile(PsiFile psiFile) {
        // Chosen the same way as in getParentMethod.
        if (PluginInfoUtils.isIDEAVersion()) {
            if (psiFile.getName().endsWith(".java")) {
                return JavaLanguageSupport.getPsiElementListByFile(psiFile);
            } else if (psiFile.getName().endsWith(".kt")) {
                return KotlinLanguageSupport.getPsiElementListByFile(psiFile);
            }
        } else if (PluginInfoUtils.isPyCharmVersion()) {
            return PythonLanguageSupport.getPsiElementListByFile(psiFile);
        }
        // An empty list means files of unsupported types add nothing to getDefaultSymbolList.
        return new ArrayList<>();
    }

    /**
     * 跳转到符号定义
     *
     * @param offset offset on symbol
     * @param absolutePath absolute path of target file
     * @param project project
     */
    public static void navigateToSymbol(int offset, String absolutePath, @NotNull Project project) {
        // The offset resolves to the leaf token under it, and the editor opens there. Nothing
        // happens when the file, document or offset cannot be resolved.
        PsiElement psiElement = getPsiElementByOffset(offset, absolutePath, project);
        if (psiElement != null) {
            NavigationUtil.openFileWithPsiElement(psiElement, true, true);
        }
    }

}
