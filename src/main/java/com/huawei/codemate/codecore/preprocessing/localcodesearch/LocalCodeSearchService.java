/*
 * Routes a local code search for the editor's file to a handler chosen by file extension. Java
 * files (as judged by JavaXlExtractor) are tried first, then "vue", and finally, when the plugin
 * reports ArkTS support, an ArkTS search through ReflectService. A fresh handler is built on every
 * call, and any unmatched case returns "", including an empty ArkTS result.
 */
package com.huawei.codemate.codecore.preprocessing.localcodesearch;

import com.huawei.code.spirit.localcodesearch.handler.VueLocalCodeSearchHandler;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.handler.JavaLocalCodeSearchHandler;
import com.huawei.codemate.codecore.preprocessing.xl.JavaXlExtractor;
import com.huawei.codemate.codecore.service.ReflectService;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地代码搜索工作门面
 */
public class LocalCodeSearchService {

    private static final Logger log = LoggerFactory.getLogger(LocalCodeSearchService.class);

    /**
     * 执行检索任务
     *
     * @param project 工程
     * @param editor  编辑器
     * @param offSet  光标偏移量
     * @return 上下文内容
     */
    public String doSearch(Project project, Editor editor, int offSet) {
        Document document = editor.getDocument();
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        // ext stays null when the document has no backing file; the vue branch excludes null,
        // while isJavaFile and the ArkTS call receive it as is.
        String ext = null;
        if (file != null) {
            ext = file.getExtension();
        }
        log.info("file ext {}", ext);
        if (JavaXlExtractor.isJavaFile(ext)) {
            JavaLocalCodeSearchHandler javaHandler = new JavaLocalCodeSearchHandler();
            return javaHandler.doSearch(project, editor, offSet);
        } else if (ext != null && ext.equals("vue")) {
            VueLocalCodeSearchHandler vueHandler = new VueLocalCodeSearchHandler();
            return vueHandler.doSearch(project, editor, offSet);
        } else if (PluginInfoUtils.supportArkTs()) {
            Optional<String> arkTSSearchOptional =
                    ReflectService.getInstance().arkTSLocalCodeSearch(project, editor, offSet, ext);
            // An empty Optional falls through to the final "".
            if (arkTSSearchOptional.isPresent()) {
                return arkTSSearchOptional.get();
            }
        }
        return "";
    }

}
