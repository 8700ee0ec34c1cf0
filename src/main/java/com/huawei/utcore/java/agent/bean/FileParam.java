/*
 * Resolves a source file and its test file from a project and a path: absolute paths, virtual
 * files and text. The test path is derived from the source path by string replacement. Text is
 * read through PSI under read actions, so a missing file gives an empty string rather than an
 * exception. The second constructor falls back to given content when the test text is empty.
 * getJSONFileParam exports the two paths and two contents.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import lombok.Data;

@Data
public class FileParam {
    private String root;
    private String oriRelativePath;
    private String oriAbsolutePath;
    private String testRelativePath;
    private String testAbsolutePath;

    private VirtualFile oriVirtualFile;
    private VirtualFile testVirtualFile;

    private String oriFileContent;
    private String testFileContent;

    /**
     * 初始化原始文件和测试文件路径
     *
     * @param project IDE当前项目
     * @param oriPath 原始文件路径
     */
    public FileParam(Project project, String oriPath) {
        // 获取原始文件路径和测试文件路径
        oriAbsolutePath = PathUtil.getAbsolutePath(project, oriPath);
        // String.replace swaps every occurrence, so ".../src/main/java/Foo.java" becomes
        // ".../src/test/java/FooTest.java".
        testAbsolutePath = oriAbsolutePath.replace("/main/", "/test/").replace(".java", "Test.java");

        // 获取原始文件和测试文件的虚拟文件对象
        oriVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(oriAbsolutePath);
        // The test file may not exist yet; refreshAndFindFileByPath then returns null, and
        // getFileContent turns that into "".
        testVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(testAbsolutePath);

        // 获取原始文件的文件内容和测试文件的文件内容
        oriFileContent = getFileContent(oriVirtualFile, project);
        testFileContent = getFileContent(testVirtualFile, project);
    }

    public FileParam(Project project, String oriPath, String writeFileContent) {
        // 获取原始文件路径和测试文件路径
        oriAbsolutePath = PathUtil.getAbsolutePath(project, oriPath);
        testAbsolutePath = oriAbsolutePath.replace("/main/", "/test/").replace(".java", "Test.java");

        // 获取原始文件和测试文件的虚拟文件对象
        oriVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(oriAbsolutePath);
        testVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(testAbsolutePath);

        // 获取原始文件的文件内容和测试文件的文件内容
        oriFileContent = getFileContent(oriVirtualFile, project);
        testFileContent = getFileContent(testVirtualFile, project);

        // Empty covers a missing test file, no PSI file, or a test file with no text; each case
        // takes writeFileContent instead.
        if (testFileContent.isEmpty()) {
            testFileContent = writeFileContent;
        }
    }

    /**
     * 根据VirtualFile获取文件内容
     *
     * @param file    VirtualFile对象
     * @param project IDE当前项目
     * @return VirtualFile的文件内容
     */
    private static String getFileContent(VirtualFile file, Project project) {
        // A null file yields "" so callers can test emptiness rather than null.
        if (file == null) {
            LogUtil.info("FileParam getFileContent::" + "VirtualFile is null");
            return "";
        }
        PsiManager psiManager = PsiManager.getInstance(project);
        // 在允许慢操作的上下文中读取PsiFile
        PsiFile psiFile = ReadAction.compute(
                () -> ReadAction.compute(
                        () -> psiManager.findFile(file)
                )
        );
        // A file the PSI layer cannot resolve also yields "".
        if (psiFile == null) {
            LogUtil.info("FileParam getFileContent::" + "psiFile is null");
            return "";
        }
        // The whole file text is read a second time just for the log line.
        LogUtil.info("FileParam getFileContent:: {}", ReadAction.compute(psiFile::getText));

        // 返回文件内容
        return ReadAction.compute(psiFile::getText);
    }

    /**
     * Only the two absolute paths and two contents are exported; root, the relative paths and the
     * virtual files are left out.
     */
    public JSONObject getJSONFileParam() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("oriAbsolutePath", oriAbsolutePath);
        jsonObject.put("testAbsolutePath", testAbsolutePath);
        jsonObject.put("oriFileContent", oriFileContent);
        jsonObject.put("testFileContent", testFileContent);

        return jsonObject;
    }
}
