/*
 * Finds the source files of the classes a method uses and parses each one into a class element.
 * The source root is found by locating the class's package path inside the canonical path of its
 * file. Each used import is then resolved under that root to a .java file and parsed with
 * JavaClassParser. A missing root directory yields an empty list, and a missing source file yields
 * a null entry.
 */
package com.huawei.aicoder.ut.ut.parser;

import com.huawei.aicoder.ut.ut.ast.ClassElement;
import com.huawei.aicoder.ut.ut.ast.ImportElement;
import com.huawei.aicoder.ut.ut.ast.MethodElement;
import com.huawei.aicoder.ut.ut.ast.PackageElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaReferenceClassFactory {
    private static final Logger log = LoggerFactory.getLogger(JavaReferenceClassFactory.class);
    private static final String SEPARATOR = File.separator;

    public static List<ClassElement> createReferenceClasses(
        String sourceFilePath, ClassElement clazz, MethodElement method) {
        File sourceFile = new File(sourceFilePath);
        List<ClassElement> referenceClasses = new ArrayList<>();
        if (isSourceRootDirExists(sourceFile, clazz)) {
            File sourceBaseDir =
                getSourceRootDirectory(sourceFile, clazz.getPackageElement());
            // Each entry comes from loadReferenceClass and is null when the import has no matching
            // source file, so the returned list may contain nulls.
            if (ObjectUtils.isNotEmpty(sourceBaseDir)) {
                clazz
                    .getUsedClasses(method)
                    .forEach(
                        importElement ->
                            referenceClasses.add(loadReferenceClass(sourceBaseDir, importElement)));
            }
        }
        return referenceClasses;
    }

    private static boolean isSourceRootDirExists(File sourceFile, ClassElement clazz) {
        // All five checks must pass, meaning the file exists and the class has both imports and a
        // package; otherwise no reference classes are searched.
        return ObjectUtils.isNotEmpty(sourceFile)
            && sourceFile.exists()
            && ObjectUtils.isNotEmpty(clazz)
            && CollectionUtils.isNotEmpty(clazz.getImportElements())
            && ObjectUtils.isNotEmpty(clazz.getPackageElement());
    }

    private static File getSourceRootDirectory(File sourceFile, PackageElement packageElement) {
        try {
            String filePath = sourceFile.getCanonicalPath();
            String relativePath = packageElement.getName().replace(".", SEPARATOR);
            // indexOf takes the first occurrence, so for /w/src/main/java/a/b/C.java with package
            // a.b the root becomes /w/src/main/java/; a path that does not contain the package
            // path returns null.
            int pos = filePath.indexOf(relativePath);
            if (pos < 0) {
                return null;
            }
            File baseDir = new File(filePath.substring(0, pos));
            if (!baseDir.exists() || !baseDir.isDirectory()) {
                return null;
            }
            return baseDir;
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    private static ClassElement loadReferenceClass(File baseDir, ImportElement importElement) {
        try {
            // The dots of the import name become path separators under the root, so root
            // /w/src/main/java and import a.b.Util give /w/src/main/java/a/b/Util.java.
            String importClassPath =
                baseDir.getCanonicalPath()
                    + SEPARATOR
                    + importElement.getName().replace(".", SEPARATOR)
                    + ".java";
            // 打印输出
            log.info("[loadReferenceClass] CanonicalPath ==> {}", baseDir.getCanonicalPath());
            log.info("[loadReferenceClass] importClassPath ==> {}", importClassPath);
            File importClassFile = new File(importClassPath);
            if (!importClassFile.exists() || !importClassFile.isFile()) {
                return null;
            }
            // The canonical path keeps the .java suffix that the parser's constructor requires.
            JavaClassParser parser = new JavaClassParser(importClassFile.getCanonicalPath());
            parser.parse();
            return parser.constructClassElement();
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }
    }
}
