/*
 * Static helpers for an IDE plugin that write, find, read and delete files, find IntelliJ modules
 * for paths, parse a pitest HTML report and open a method in the editor. Writes pass string paths
 * through getPath, whose checkPath rejects parent-directory segments, before writeToFile creates
 * missing parent directories and writes the bytes. Generated Java source goes through
 * createTestClass, which takes the class name from the text and writes the file under a
 * .codemate/prompt directory at the project's content root. Path lookups go through getFileByPath,
 * which tries several virtual file system routes and finally resolves relative paths against the
 * project base path. Many methods catch exceptions, log them and return an empty, null or partly
 * filled result instead of throwing.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.agent.bean.CreateFileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.MutationCoverage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * File tool class
 *
 */
public class FileUtil {
    /**
     * Matches a '..' segment followed or preceded by a slash or backslash, or a whole path made
     * only of two or more dots. For example 'a/../b' and '..\x' match, while 'a..b' and '.hidden'
     * do not.
     */
    private static final Pattern UNSAFE_SAFE_PATH_PATTERN = Pattern.compile(
        "(\\.\\.[/\\\\]{1})|([/\\\\]{1}\\.\\.)|(^\\.{2,}$)");

    /**
     * Write content to a file
     *
     * @param content    Text content
     * @param targetFile Path of the target file
     * @param charset    Code of target file
     * @throws IOException IOException
     */
    public static void writeToFile(String content, Path targetFile, Charset charset) throws IOException {
        // Empty content counts as nothing to write, so no file is created or truncated. A null
        // path, as getPath returns for empty or rejected input, also stops here.
        if (targetFile == null || StringUtils.isEmpty(targetFile.toString()) || StringUtils.isEmpty(content)) {
            LogUtil.error("file path or content is empty. paeth");
            return;
        }
        Path parent = targetFile.getParent();
        if (parent != null) {
            // Missing parent directories are created first, because Files.write creates only the
            // file itself and fails if its directory is absent.
            FileUtil.createDir(parent);
        }
        // With no open options, Files.write creates the file or truncates an existing one, so
        // earlier content is replaced rather than appended to.
        Files.write(targetFile, content.getBytes(charset));
    }

    /**
     * Create directory
     *
     * @param dir Target directory
     */
    public static void createDir(Path dir) throws IOException {
        if (dir == null) {
            LogUtil.error("createDir failed, because path is null.");
            return;
        }
        // An existing directory needs no work. An existing non-directory at this path is only
        // logged and left in place, so nothing is created.
        if (Files.exists(dir)) {
            if (!Files.isDirectory(dir)) {
                LogUtil.error("createDir failed, because the path has existed and is not a directory.");
            }
            return;
        }
        // createDirectories builds every missing ancestor in one call, and its IOException
        // propagates to the caller.
        Files.createDirectories(dir);
    }

    /**
     * Obtain the Path instance of the specified file path
     *
     * @param first File path string
     * @return Path: the path of the file
     */
    public static Path getPath(String first) {
        // Empty or null input yields null rather than a Path. writeToFile treats a null path as
        // nothing to write.
        if (StringUtils.isEmpty(first)) {
            return null;
        }
        // A path with a '..' segment is refused, and null is returned just as for empty input.
        if (!checkPath(first)) {
            LogUtil.error("Invalid file path:" + first);
            return null;
        }
        return Paths.get(first);
    }

    /**
     * Check the validity of the file path.
     *
     * @param path The file path to be processed.
     * @return boolean: If true, it is a valid file. If false, the input parameter is invalid.
     */
    public static boolean checkPath(String path) {
        // A null path throws NullPointerException instead of returning false; getPath calls this
        // only after its empty check.
        Objects.requireNonNull(path);
        String normalizePath = Normalizer.normalize(path, Normalizer.Form.NFKC);
        String tmpPath = normalizePath.toLowerCase(Locale.ENGLISH).replace("\\u002e", ".");
        Matcher matcher = UNSAFE_SAFE_PATH_PATTERN.matcher(tmpPath);
        // find() searches anywhere in the string, so a single unsafe segment inside a long path is
        // enough to reject it.
        if (matcher.find()) {
            LogUtil.info("Invalid path : {}", path);
            return false;
        }
        return true;
    }

    /**
     * Obtain VirtualFile instance of a specified file path.
     *
     * @param filePath absolute target file path
     * @return VirtualFile file corresponding to the specified file path
     */
    public static VirtualFile getFileByPath(String filePath, Project project) {
        try {
            // Three lookups are tried in turn: the URL form in the virtual file manager, then a
            // refresh-and-find on the local file system, then a lookup from a java.io.File with
            // refresh. The first non-null hit is returned.
            String vfsPath = PathUtil.buildVfsPath(filePath);
            VirtualFile virtualFile = VirtualFileManager.getInstance().findFileByUrl(vfsPath);
            if (virtualFile != null) {
                return virtualFile;
            }
            virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
            if (virtualFile != null) {
                return virtualFile;
            }
            virtualFile = VfsUtil.findFileByIoFile(new File(filePath), true);
            if (virtualFile != null) {
                return virtualFile;
            }
            // A relative path is resolved against the project base path only when all three
            // lookups miss. For example 'src/A.java' under base '/work/p' becomes
            // '/work/p/src/A.java'. An absolute path is retried unchanged, and a null base path
            // leaves the path relative.
            if (!Paths.get(filePath).isAbsolute()) {
                String basePath = project.getBasePath();
                if (basePath != null) {
                    filePath = Paths.get(basePath, filePath).toString();
                }
            }
            LogUtil.info("getFileByPath {}", filePath);
            return LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
        } catch (Exception e) {
            LogUtil.error("getFileByPath fail. ", e);
            // On any exception, one last refresh-and-find runs on filePath, which already holds
            // the base-path form if the failure came after that rewrite.
            return LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
        }
    }

    /**
     * Obtain the text content of a file.
     *
     * @param file target file
     * @return String the content of the file, or an empty string if it cannot be read
     */
    public static String getFileContent(VirtualFile file, Project project) {
        if (file == null) {
            LogUtil.info("getFileContent::VirtualFile is null");
            return "";
        }
        // PSI access needs read access, so both the file lookup and getText run inside
        // ReadAction.compute.
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        if (psiFile == null) {
            LogUtil.info("getFileContent::psiFile is null");
            return "";
        }
        // getText is computed twice, once for this log line and once for the return value.
        LogUtil.info("getFileContent:: {}", ReadAction.compute(psiFile::getText));
        return ReadAction.compute(psiFile::getText);
    }

    /**
     * Write code to the file that has been created
     *
     * @param project       project
     * @param fileContent   Code content
     */
    public static CreateFileResult createTestClass(Project project, String fileContent) {
        LogUtil.info("Enter CreateFileResult");
        CreateFileResult createFileResult = new CreateFileResult();
        try {
            // Each early exit returns a result with only its message set, plus code 3 for a
            // missing class name. File name and paths stay unset.
            if (StringUtil.isEmpty(fileContent)) {
                LogUtil.error("The code content does not exist");
                createFileResult.setMessage("The code content does not exist");
                return createFileResult;
            }
            ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
            // The content root that holds the project file is the base. A null root throws at
            // getPath and is caught below, so the caller gets a result with nothing set.
            VirtualFile baseDir = fileIndex.getContentRootForFile(project.getProjectFile());
            // createDirectory reuses an existing .codemate directory, so repeated calls write into
            // the same place.
            String testSourceDir = createDirectory(baseDir.getPath(), ".codemate");

            if (testSourceDir == null) {
                LogUtil.error("The.idea directory cannot be found in the project.");
                createFileResult.setMessage("The.idea directory cannot be found in the project.");
                return createFileResult;
            }
            // The class name decides the file name, so text containing 'public class FooTest' is
            // written to FooTest.java.
            String className = getClassName(fileContent);
            if (StringUtil.isEmpty(className)) {
                LogUtil.info("can not get className");
                createFileResult.setCode(3);
                createFileResult.setMessage("can not get className");
                return createFileResult;
            }
            String fileName = className + ".java";
            String newTestSourceDir = createDirectory(testSourceDir, "prompt");
            if (newTestSourceDir == null) {
                LogUtil.error("promptDirectory creation failed");
                createFileResult.setMessage("promptDirectory creation failed");
                return createFileResult;
            }
            // An existing file with the same name is replaced. A failed write throws
            // UncheckedIOException into the catch below, so the name and path fields stay unset.
            createTestClass(project, newTestSourceDir, fileName, fileContent);
            String filePath = newTestSourceDir + File.separator + fileName;
            createFileResult.setFileName(fileName);
            createFileResult.setClassName(className);
            createFileResult.setTestDirectory(newTestSourceDir);
            createFileResult.setFilePath(filePath);
        } catch (Exception e) {
            // The failure is only logged, and the returned result holds whatever fields were set
            // before it.
            LogUtil.error("create test class failed", e);
        }
        return createFileResult;
    }

    /**
     * Creates one directory level under parentPath and returns its canonical path. The mkdir
     * result is not checked, so an existing directory is simply reused. Any exception yields an
     * empty string.
     */
    private static String createDirectory(String parentPath, String dirName) {
        LogUtil.info("createDirectory" + dirName);
        String newDirPath = "";
        try {
            File newDir = new File(parentPath, dirName);
            newDir.mkdir();
            newDirPath = newDir.getCanonicalPath();
        } catch (Exception e) {
            LogUtil.error("createDirectory fail", e);
        }
        return newDirPath;
    }

    /**
     * Writes fileContent as UTF-8 into a fresh file and replaces any file with the same name. I/O
     * failures are logged and rethrown unchecked, so the catch in the public overload handles
     * them.
     */
    private static void createTestClass(Project project, String myTestSourceDir, String fileName, String fileContent) {
        LogUtil.info("Enter createTestClass");
        File newDir = new File(myTestSourceDir, fileName);
        // The file is deleted first so createNewFile can succeed. If the delete fails,
        // createNewFile returns false and an exception is thrown to the caller.
        if (newDir.exists()) {
            newDir.delete();
        }
        try {
            if (newDir.createNewFile()) {
                // try-with-resources closes the writer, which flushes the text, even if write
                // throws.
                try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(newDir), StandardCharsets.UTF_8)) {
                    writer.write(fileContent);
                }
            } else {
                throw new IOException("Cannot create Java file " + fileName);
            }
        } catch (IOException e) {
            LogUtil.error("Error creating Java file", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * get Class Name
     *
     * @param fileContent current fileContent
     * @return String
     */
    public static String getClassName(String fileContent) {
        LogUtil.info("Enter getClassName");
        String result = "";
        try {
            // Matches 'class Name' at the start of a line, after optional leading whitespace and
            // any run of public, final or abstract. The first match wins, so text with 'package
            // a;' followed by 'public final class Foo extends Bar' yields 'Foo'. A line that
            // starts with an annotation, 'static class', 'private class', an interface, enum or
            // record does not match, and the result is then an empty string.
            String regex = "(?m)^\\s*(?:public\\s+|final\\s+|abstract\\s+)*class\\s+([A-Za-z_$][A-Za-z0-9_$]*)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(fileContent);
            if (!matcher.find()) {
                return "";
            }
            return matcher.group(1);
        } catch (Exception e) {
            LogUtil.error("getClassName fail");
            return result;
        }
    }

    /**
     * Deletes a specified directory and all its subdirectories and files.
     *
     * @param dirPath The directory path to delete
     */
    public static boolean deleteDirectoryAndContents(String dirPath) {
        // Returns false when the path does not exist. Otherwise the result is whether the final
        // delete succeeded, which fails if any child could not be removed. A plain file path is
        // deleted directly, because listing its contents yields null.
        File targetDir = new File(dirPath);
        if (!targetDir.exists()) {
            return false;
        }
        deleteContents(targetDir);
        return targetDir.delete();
    }

    /**
     * Recursively delete the contents of a directory.
     *
     * @param dir The directory to delete the contents of
     */
    private static void deleteContents(File dir) {
        // listFiles returns null for a non-directory or on an I/O error, which ends the recursion
        // at that entry.
        File[] contents = dir.listFiles();
        if (contents == null) {
            return;
        }
        for (File file : contents) {
            // Children are emptied before a directory is deleted, because File.delete removes only
            // empty directories. A failed delete is logged and the walk goes on.
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                LogUtil.error("delete file fail:" + file.getName());
            }
        }
    }

    /**
     * Obtains the module name corresponding to the file Path.
     *
     * @param project  project
     * @param filePath currend filePath
     * @return String
     */
    public static String getModuleNameByFilePath(Project project, String filePath) {
        // Both module lookups resolve the path through getFileByPath, so relative paths fall back
        // to the project base path. Null means that no file or no owning module was found.
        VirtualFile virtualFile = getFileByPath(filePath, project);
        if (virtualFile == null) {
            LogUtil.error("module is null");
            return null;
        }
        Module module = ModuleUtil.findModuleForFile(virtualFile, project);
        if (module == null) {
            LogUtil.error("module is null");
            return null;
        }
        return module.getName();
    }

    /**
     * Obtains the module corresponding to the file Path.
     *
     * @param project  project
     * @param filePath currend filePath
     * @return Module
     */
    public static Module getModuleByFilePath(Project project, String filePath) {
        LogUtil.info("getModuleByFilePath: {}", filePath);
        // Unlike getModuleNameByFilePath, this returns null for a null path before any lookup is
        // made.
        if (filePath == null) {
            return null;
        }
        VirtualFile virtualFile = getFileByPath(filePath, project);
        if (virtualFile == null) {
            return null;
        }
        Module module = ModuleUtil.findModuleForFile(virtualFile, project);
        if (module == null) {
            LogUtil.error("module is null");
            return null;
        }
        return module;
    }

    /**
     * Write file content
     *
     * @param filePath    filePath
     * @param fileContent content
     * @param project     project
     */
    public static void saveContentByOriRelativePath(String filePath, String fileContent, Project project) {
        // FileParam maps filePath to the test file's absolute path. If that path is empty or has a
        // '..' segment, getPath gives null and writeToFile returns without writing. Exceptions,
        // including I/O failures, are logged at info level and not rethrown.
        FileParam fileParam = new FileParam(project, filePath);
        try {
            Path newFilePath = FileUtil.getPath(fileParam.getTestAbsolutePath());
            FileUtil.writeToFile(fileContent, newFilePath, StandardCharsets.UTF_8);
            LogUtil.info("[saveRepairContent] File saved successfully to {}", newFilePath);
        } catch (Exception e) {
            LogUtil.info("saveRepairContent: ", e);
        }
    }

    /**
     * Write file content
     *
     * @param filePath    current filePath
     * @param fileContent content
     */
    public static void saveContentByTestAbsolutePath(String filePath, String fileContent) {
        try {
            // Uses the same write path as above, without the FileParam mapping. Only the exception
            // message is logged.
            Path newFilePath = FileUtil.getPath(filePath);
            FileUtil.writeToFile(fileContent, newFilePath, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.info("saveContent: {}", e.getMessage());
        }
    }

    /**
     * Verify the file path
     *
     * @param project      project
     * @param testFilePath current filePath
     * @return String
     */
    public static String checkFilePath(Project project, String testFilePath) {
        LogUtil.info("enter checkFilePath {}", testFilePath);
        try {
            // The path to compare against comes from the file path stored in the project's
            // DTAgentPersistentState, not from testFilePath.
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            FileParam fileParam = new FileParam(project, filePath);
            String testAbsolutePath = fileParam.getTestAbsolutePath();
            // An empty derived path, or one equal to testFilePath, returns testFilePath; a
            // different one returns the derived path. For example, a given '/p/src/test/A.java'
            // compared with a derived '/p/src/test/B.java' returns the B path.
            if (StringUtils.isEmpty(testAbsolutePath)) {
                LogUtil.info("return testFilePath1 {}", testFilePath);
                return testFilePath;
            }
            if (testFilePath.equals(testAbsolutePath)) {
                LogUtil.info("return testFilePath2 {}", testFilePath);
                return testFilePath;
            } else {
                LogUtil.info("return testFilePath3 {}", testAbsolutePath);
                return testAbsolutePath;
            }
        } catch (Exception e) {
            LogUtil.error("checkFilePath error", e);
            LogUtil.info("exit checkFilePath");
            return testFilePath;
        }
    }

    /**
     * Parsing pitest report is used to obtain killed and total mutations.
     *
     * @param mutationReportFile pitest report
     * @return MutationCoverage
     */
    public static MutationCoverage parseMutationCoverage(File mutationReportFile) {
        MutationCoverage mutationCoverage = new MutationCoverage();

        try {
            // The report is read as UTF-8 HTML. The summary table is the first table directly
            // after an h3 whose text contains 'Project Summary'.
            Document doc = Jsoup.parse(mutationReportFile, "UTF-8");
            Element projectSummaryTable = doc.select("h3:contains(Project Summary) + table").first();
            if (projectSummaryTable == null) {
                LogUtil.error("parseMutationCoverage Project Summary is null");
                return mutationCoverage;
            }
            Elements thElements = projectSummaryTable.select("thead tr th");
            // -1 marks that no header cell with the exact text 'Mutation Coverage' was found.
            int mutationCoverageColIndex = -1;
            for (int i = 0; i < thElements.size(); i++) {
                if (thElements.get(i).text().equals("Mutation Coverage")) {
                    mutationCoverageColIndex = i;
                    break;
                }
            }
            if (mutationCoverageColIndex == -1) {
                LogUtil.error("parseMutationCoverage coverage_legend is null");
                return mutationCoverage;
            }
            // The cells of all body rows are flattened into one list, so the header index picks
            // the cell from the first body row. Too few cells throw IndexOutOfBoundsException,
            // which the catch turns into the default result.
            Element mutationTd = projectSummaryTable.select("tbody tr td").get(mutationCoverageColIndex);
            if (mutationTd == null) {
                LogUtil.error("parseMutationCoverage mutationTd is null");
                return mutationCoverage;
            }
            // The legend reads 'killed/total'; for example '45/60' gives killed 45 and total 60.
            // Text without a slash, or with non-numbers, throws, and mutationCoverage is returned
            // without killed or total set.
            String legendText = mutationTd.select(".coverage_legend").text().trim();
            String[] parts = legendText.split("/");
            int killed = Integer.parseInt(parts[0].trim());
            int total = Integer.parseInt(parts[1].trim());
            mutationCoverage.setKilled(killed);
            mutationCoverage.setTotal(total);
            return mutationCoverage;
        } catch (Exception e) {
            LogUtil.error("parseMutationCoverage fail ", e);
            return mutationCoverage;
        }
    }

    /**
     * Delete mutation test report.
     *
     * @param project project
     * @return boolean
     */
    public static boolean deletePitestReports(Project project) {
        try {
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            // The report directory is target/pit-reports under the first content root of the
            // module that owns the source method held in the project's WorkFlowContext, the same
            // base MutationUtil uses. A missing method, module or content root throws and ends in
            // the catch with false.
            PsiMethod sourceMethod = workFlowContext.getSourceMethod();
            Module module = ProjectUtil.getModule(sourceMethod);
            ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
            VirtualFile[] contentRoots = rootManager.getContentRoots();
            String root = contentRoots[0].getPath();
            String reportFilePath = root + "/target/pit-reports";
            return deleteDirectoryAndContents(reportFilePath);
        } catch (Exception e) {
            LogUtil.error("deletePitestReports fail ", e);
            return false;
        }
    }

    /**
     * Navigate to the specified method and code position.
     *
     * @param messageValue messageValue
     * @param project      project
     */
    public static void openAndScrollToMethodSignature(String messageValue, Project project) {
        // messageValue must be JSON with sourceFilePath and methodSignature keys. Parse errors are
        // not caught here and propagate to the caller.
        JSONObject jsonObjectMessage = JSONObject.parseObject(messageValue);
        String sourceFilePath = jsonObjectMessage.getString("sourceFilePath");
        String methodSignature = jsonObjectMessage.getString("methodSignature");
        PsiClass sourcePsiClass = PsiClassUtil.getPsiClassByFilePath(sourceFilePath, project);
        PsiMethod sourcePsiMethod = null;
        // When the class is not found, both the method and the file stay null and are passed to
        // openAndScroll as they are.
        if (sourcePsiClass != null) {
            sourcePsiMethod = PsiMethodUtil.findMethodBySignature(sourcePsiClass, methodSignature);
        }
        VirtualFile virtualFile = null;
        if (sourcePsiClass != null) {
            virtualFile = FileUtils.getVirtualFile(sourcePsiClass.getContainingFile());
        }
        FileUtils.openAndScroll(virtualFile, sourcePsiMethod);
    }
}
