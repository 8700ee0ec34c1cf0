/*
 * Holds one generated test for a source method: the PSI method, the ClassMethod it targets, its
 * parameters, the mock initiations, pieces of text and the value combination that shaped it.
 * Initiations live in one list and are split on demand by type into class, field and parameter
 * views. generateMethodName builds the test name in a fixed chain: a template name, a uniqueness
 * pass against the shared name set (widened with the existing test class's methods in MERGE mode),
 * suffix and style rules, then restoring the camelCase source method name. classMethod and
 * methodNameTemplate must be set before naming, since both are dereferenced there.
 */
package com.huawei.utcore.java.codegen.template.bean;

import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.GenerateStrategyEnum;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 测试方法数据存储
 *
 */
public class TestMethod extends TestElement {
    /**
     * psi方法声明
     */
    private PsiMethod method;

    /**
     * 待测试的方法
     */
    private ClassMethod classMethod;

    /**
     * 方法参数列表
     */
    private List<MethodParameter> methodParameters = new ArrayList<>();

    /**
     * mock的初始化信息
     */
    private List<Initiation> initiations = new ArrayList<>();

    /**
     * 方法名称模板数据存储
     */
    private MethodNameTemplate methodNameTemplate;

    /**
     * 文本测试内容
     */
    private String text;

    /**
     * psi主体部分
     */
    private String body;

    /**
     * 参数断言
     */
    private String beforeAssertion;

    /**
     * 参数变量组合
     */
    private ValueCombination valueCombination;

    /**
     * 测试结果
     */
    private String result;

    /**
     * 构造函数
     *
     * @param method          测试方法声明
     * @param valueCombination 值组合
     */
    public TestMethod(PsiMethod method, ValueCombination valueCombination) {
        // classMethod, methodNameTemplate and the text fields start null and are filled later
        // through setters; a null valueCombination is handled by generateDisplayName.
        this.method = method;
        this.valueCombination = valueCombination;
    }

    /**
     * 获取 psi方法声明
     *
     * @return PsiMethod psi方法声明
     */
    public PsiMethod getMethod() {
        return method;
    }

    /**
     * 设置 psi方法声明
     *
     * @param method psi方法声明
     */
    public void setMethod(PsiMethod method) {
        this.method = method;
    }

    /**
     * 获取 方法类
     *
     * @return ClassMethod 方法类
     */
    public ClassMethod getClassMethod() {
        return classMethod;
    }

    /**
     * 设置 方法类
     *
     * @param classMethod 方法类
     */
    public void setClassMethod(ClassMethod classMethod) {
        this.classMethod = classMethod;
    }

    /**
     * 获取 方法参数列表
     *
     * @return List<MethodParameter> 方法参数列表
     */
    public List<MethodParameter> getMethodParameters() {
        return methodParameters;
    }

    /**
     * 获取 mock的初始化信息
     *
     * @return List<Initiation> mock的初始化信息
     */
    public List<Initiation> getInitiations() {
        return initiations;
    }

    /**
     * 获取 值组合
     *
     * @return ValueCombination 值组合
     */
    public ValueCombination getValueCombination() {
        return valueCombination;
    }

    /**
     * 获取 测试结果
     *
     * @return String 测试结果
     */
    public String getResult() {
        return result;
    }

    /**
     * 设置 测试结果
     *
     * @param result 测试结果
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * 添加 初始化信息
     *
     * @param initiation 初始化信息
     */
    public void addInitiation(Initiation initiation) {
        initiations.add(initiation);
    }

    /**
     * 获取 类的mock初始化信息
     *
     * @return List<Initiation> 类的mock初始化信息
     */
    public List<Initiation> getClassInitiations() {
        // The HashSet records each element as it passes, so only the first CLASS initiation per
        // element survives, in list order, because add returns false for a repeat. A new list is
        // built on every call.
        Set<Object> filters = new HashSet<>();
        return initiations.stream()
            .filter(initiation -> initiation.getType() == Initiation.Type.CLASS)
            .filter(init -> filters.add(init.getElement()))
            .collect(Collectors.toList());
    }

    /**
     * 判断是否有mock的类
     *
     * @return boolean 是否有mock的类
     */
    public boolean hasMockedClass() {
        // Builds the full deduplicated list only to test whether it is empty.
        return !getClassInitiations().isEmpty();
    }

    /**
     * 获取 字段mock的初始化信息
     *
     * @return List<Initiation> 字段mock的初始化信息
     */
    public List<Initiation> getFieldInitiations() {
        // Unlike getClassInitiations, the FIELD and PARAM views keep duplicates.
        return initiations.stream()
            .filter(initiation -> initiation.getType() == Initiation.Type.FIELD)
            .collect(Collectors.toList());
    }

    /**
     * 获取 方法名称模板数据存储
     *
     * @return MethodNameTemplate 方法名称模板数据存储
     */
    public MethodNameTemplate getMethodNameTemplate() {
        return methodNameTemplate;
    }

    /**
     * 设置 方法名称模板数据存储
     *
     * @param methodNameTemplate 方法名称模板数据存储
     */
    public void setMethodNameTemplate(MethodNameTemplate methodNameTemplate) {
        this.methodNameTemplate = methodNameTemplate;
    }

    /**
     * 获取 文本测试内容
     *
     * @return String 文本测试内容
     */
    public String getText() {
        return text;
    }

    /**
     * 设置 文本测试内容
     *
     * @param text 文本测试内容
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * 获取 psi主体
     *
     * @return String psi主体
     */
    public String getBody() {
        return body;
    }

    /**
     * 设置 psi主体
     *
     * @param body psi主体
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * 获取 参数断言
     *
     * @return String 参数断言
     */
    public String getBeforeAssertion() {
        return beforeAssertion;
    }

    /**
     * 设置 参数断言
     *
     * @param beforeAssertion 参数断言
     */
    public void setBeforeAssertion(String beforeAssertion) {
        this.beforeAssertion = beforeAssertion;
    }

    /**
     * 获取 参数初始化信息
     *
     * @return List<Initiation> 参数初始化信息
     */
    public List<Initiation> getParamInitiations() {
        return initiations.stream()
            .filter(initiation -> initiation.getType() == Initiation.Type.PARAM)
            .collect(Collectors.toList());
    }

    /**
     * 生成方法名，风格遵循上下文
     *
     * @param model         生成模型
     * @param methodNames   方法名称集合
     * @return String 新的方法名
     */
    public String generateMethodName(GenerateTestsModel model, Set<String> methodNames) {
        // An empty template, as under the TEMPLATE_EMPTY_METHOD strategy, makes generateBasicName
        // fall back to the preferred name and tells the style step that no template was used.
        String template = generateMethodNameByTemplate(model);
        String name = generateBasicName(model, methodNames, template);
        name = ContentUtil.getTestMethodNameWithNameSuffix(name);
        name = ContentUtil.getTestMethodNameWithNameStyle(name, StringUtils.isNotBlank(template));
        // 还原被转换为下划线风格的源方法名
        name = name.replaceFirst(CommonContentUtil.camel2Snake(classMethod.getName()), classMethod.getName());
        return name;
    }

    /**
     * 生成基本测试方法名
     *
     * @param model       生成模型
     * @param methodNames 方法名称集合
     * @param template    模板
     * @return String 基本测试方法名
     */
    private String generateBasicName(GenerateTestsModel model, Set<String> methodNames, String template) {
        String name;
        if (StringUtils.isNotBlank(template)) {
            // 如果模板不为空，以模板生成的名字为准
            name = template;
        } else if (StringUtils.isNotBlank(this.name)) {
            // 如果的首选方法名不为空，以方法名为准
            name = this.name;
        } else {
            // 否则根据默认规则生成名字
            name = classMethod.getTestMethodName();
        }
        name = CommonContentUtil.getUniqueName(methodNames, name);
        // Outside MERGE mode, or when no existing test class can be extracted from the model, the
        // first unique name is final.
        if (model.getWriteMode() != WriteMode.MERGE) {
            return name;
        }
        Optional<PsiClass> testClass = ConvertUtil.extractTestClass(model);
        if (testClass.isEmpty()) {
            return name;
        }
        // In MERGE mode the names of all methods already in the existing test class join the
        // caller's methodNames set, which stays widened after this call. Removing the candidate
        // first keeps it from counting as a clash with itself before the second getUniqueName
        // pass.
        List<String> testNames = Arrays.stream(testClass.get().getMethods())
            .map(PsiMethod::getName)
            .collect(Collectors.toList());
        methodNames.remove(name);
        methodNames.addAll(testNames);
        name = CommonContentUtil.getUniqueName(methodNames, name);
        return name;
    }

    /**
     * 通过模板生成测试方法名
     *
     * @param model 生成模型
     * @return String 测试方法名
     */
    private String generateMethodNameByTemplate(GenerateTestsModel model) {
        // The TEMPLATE_EMPTY_METHOD strategy skips template naming and returns an empty string.
        if (model.getGenerateStrategy() == GenerateStrategyEnum.TEMPLATE_EMPTY_METHOD) {
            return StringUtils.EMPTY;
        }
        String testMethodTemplate = "test_${methodName}_should_${should}";
        if (StringUtils.isBlank(testMethodTemplate)) {
            return StringUtils.EMPTY;
        }
        // Each replace swaps one entry of Constant.METHOD_NAME_TEMPLATE_VARS: index 0 takes the
        // source method name, and index 1 takes the should description, or not_throw_exception
        // when that is null.
        testMethodTemplate = testMethodTemplate.replace((CharSequence) Constant.METHOD_NAME_TEMPLATE_VARS.get(0),
            methodNameTemplate.getSourceMethodName());
        String should = methodNameTemplate.getShouldDescription();
        testMethodTemplate = testMethodTemplate.replace((CharSequence) Constant.METHOD_NAME_TEMPLATE_VARS.get(1),
            Objects.requireNonNullElse(should, "not_throw_exception"));
        // Counters are kept in the map from classMethod.getNameIndex(), keyed by should plus when;
        // a null should gives the key prefix "null". Example: with should "return_null" and when
        // "empty", a new key "return_nullempty" substitutes "empty" and stores 0; once the key
        // holds 0, the next use increments it to 1 and substitutes "empty1". When when is null,
        // index 2 is left unreplaced.
        Map<String, AtomicInteger> nameIndex = classMethod.getNameIndex();
        String when = methodNameTemplate.getWhenDescription();
        if (when != null) {
            String key = should + when;
            if (nameIndex.containsKey(key)) {
                testMethodTemplate = testMethodTemplate.replace((CharSequence) Constant.METHOD_NAME_TEMPLATE_VARS.get(2),
                    when + nameIndex.get(key).incrementAndGet());
            } else {
                testMethodTemplate = testMethodTemplate.replace((CharSequence) Constant.METHOD_NAME_TEMPLATE_VARS.get(2),
                    when);
                nameIndex.put(key, new AtomicInteger(0));
            }
        }
        return testMethodTemplate;
    }

    /**
     * 生成要显示的名字
     *
     * @return String 显示名
     */
    public String generateDisplayName() {
        // The result starts with "test " plus the method name, e.g. "test save". An expected
        // exception takes precedence over a mocked throw, giving "test save should throw X" rather
        // than "test save when mock throws Y", with the type texts from getPresentableText. With
        // no valueCombination, or neither type set, only "test save" is returned.
        StringBuilder builder = new StringBuilder();
        builder.append("test ").append(method.getName());
        if (valueCombination == null) {
            return builder.toString();
        }
        if (valueCombination.assertThrowType() != null) {
            builder.append(" should throw ").append(valueCombination.assertThrowType().getPresentableText());
        } else if (valueCombination.throwType() != null) {
            builder.append(" when mock throws ")
                .append(valueCombination.throwType().getRight().getPresentableText());
        }
        return builder.toString();
    }
}
