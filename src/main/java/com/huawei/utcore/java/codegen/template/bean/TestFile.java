package com.huawei.utcore.java.codegen.template.bean;

import com.huawei.utcore.java.codegen.template.model.SourceClass;
import com.huawei.utcore.java.utils.ContentUtil;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 测试文件数据存储
 *
 */
public class TestFile {
    /**
     * 源代码文件
     */
    private SourceClass sourceClass;

    /**
     * psi文件
     */
    private PsiFile psiFile;

    /**
     * 头部文件
     */
    private List<String> headers = new ArrayList<>();

    /**
     * 包名称
     */
    private String pkg;

    /**
     * 导入信息集合
     */
    private final Set<String> imports = new LinkedHashSet<>();

    /**
     * 测试类
     */
    private TestClass testClass;

    /**
     * 构造函数
     *
     * @param psiFile psi文件
     */
    public TestFile(PsiFile psiFile) {
        // Only psiFile is set here; sourceClass, pkg and testClass stay null until their setters
        // are called.
        this.psiFile = psiFile;
    }

    /**
     * 获取 源代码文件
     *
     * @return SourceClass 源代码文件
     */
    public SourceClass getSourceClass() {
        return sourceClass;
    }

    /**
     * 设置 源代码文件
     *
     * @param sourceClass 源代码文件
     */
    public void setSourceClass(SourceClass sourceClass) {
        this.sourceClass = sourceClass;
    }

    /**
     * 获取 psi文件
     *
     * @return PsiFile psi文件
     */
    public PsiFile getPsiFile() {
        return psiFile;
    }

    /**
     * 获取 头部文件
     *
     * @return List<String> 头部文件
     */
    public List<String> getHeaders() {
        // The live list is returned, so callers fill headers through it.
        return headers;
    }

    /**
     * 获取 包名称
     *
     * @return String 包名称
     */
    public String getPkg() {
        return pkg;
    }

    /**
     * 设置 包名称
     *
     * @param pkg 包名称
     */
    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    /**
     * 获取 导入信息集合
     *
     * @return Set<String> 导入信息集合
     */
    public Set<String> getImports() {
        // LinkedHashSet keeps imports in the order first added.
        return imports;
    }

    /**
     * 添加导入信息
     *
     * @param imp 导入信息
     */
    public void addImport(String imp) {
        // Goes through ContentUtil.addImport rather than adding to the set directly.
        ContentUtil.addImport(imports, imp);
    }

    /**
     * 获取 测试类
     *
     * @return TestClass 测试类
     */
    public TestClass getTestClass() {
        return testClass;
    }

    /**
     * 设置 测试类
     *
     * @param testClass 测试类
     */
    public void setTestClass(TestClass testClass) {
        this.testClass = testClass;
    }
}
