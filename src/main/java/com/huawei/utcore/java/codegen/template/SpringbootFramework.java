/*
 * Generates the source text of a Spring Boot test class by reusing the JUnit 5 generator and
 * overriding its field, annotation, initiation, execution and assertion steps. For a controller's
 * request-mapping method, it writes a MockMvc call instead of a direct method call. That call is
 * built in three stages that share one StringBuilder: URI and HTTP verb, then request parameters
 * or body, then the closing accept and return tail. Other methods fall through to the superclass.
 * The chosen HTTP verb, path variables and parameter annotations all come from the controller's
 * PSI tree.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.bean.AssertionFrameworkEnum;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.bean.AssertionEnum;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.huawei.utcore.java.codegen.template.bean.initiation.PrimitiveInitiation;
import com.huawei.utcore.java.codegen.template.model.ClassField;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.codegen.template.model.SourceClass;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The superclass drives the order in which these overridden hooks run; each hook returns or
 * appends text rather than writing files.
 */
public class SpringbootFramework extends JUnit5Framework {

    /**
     * Taken from the test file once in the constructor and used for the tested class's name, its
     * member name and its field list.
     */
    protected SourceClass sourceClass;

    public SpringbootFramework(MockFramework mockFramework, TestFile testFile, GenerateTestsModel model) {
        super(mockFramework, testFile, model);
        this.sourceClass = testFile.getSourceClass();
    }

    /**
     * These imports are added for every generated file, whether or not the tested class is a
     * controller, so MockMvc and Spring types are always imported.
     */
    @Override
    public void importFramework() {
        addImport("static org.mockito.Mockito.when");
        addImport("static org.mockito.Mockito.verify");
        addImport("static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get");
        addImport("static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post");
        addImport("static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put");
        addImport("static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete");
        addImport("static org.mockito.ArgumentMatchers.any");
        addImport("org.junit.jupiter.api.Assertions");
        addImport("org.junit.jupiter.api.Test");
        addImport("org.junit.jupiter.api.extension.ExtendWith");
        addImport("org.mockito.Answers");
        addImport("org.mockito.InjectMocks");
        addImport("org.mockito.Mockito");
        addImport("org.springframework.beans.factory.annotation.Autowired");
        addImport("org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest");
        addImport("org.springframework.boot.test.mock.mockito.MockBean");
        addImport("org.springframework.http.HttpStatus");
        addImport("org.springframework.http.MediaType");
        addImport("org.springframework.mock.web.MockHttpServletResponse");
        addImport("org.springframework.test.context.junit.jupiter.SpringExtension");
        addImport("org.springframework.test.web.servlet.MockMvc");
    }

    @Override
    public String generateClassAnnotation() {
        // SpringExtension is always written, and WebMvcTest only when the test class's source is a
        // controller; the WebMvcTest line gets no trailing line break here.
        StringBuilder builder = new StringBuilder();
        builder.append("@ExtendWith(SpringExtension.class)");
        builder.append(LINEBREAK);

        PsiClass containingClass = testFile.getTestClass().getSourceClass();
        boolean isController = PsiClassUtil.isController(containingClass);
        if (isController) {
            builder.append("@WebMvcTest(" + sourceClass.getName() + ".class)");
        }
        return builder.toString();
    }

    /**
     * Writes the MockMvc field, then the tested class as a field, then one mock field for each
     * injectable dependency type.
     */
    @Override
    String generateField() {
        StringBuilder builder = new StringBuilder();
        builder.append("@Autowired").append(LINEBREAK);
        builder.append("private MockMvc mockMvc;").append(LINEBREAK);

        // A Spring bean gets mocks injected by Mockito; otherwise the tested class is built with
        // its no-argument constructor in the field initializer.
        if (sourceClass.isSpringBean()) {
            builder.append("@InjectMocks").append(LINEBREAK);
            Optional<Pair<PsiClass, PsiClass>> myBatisPlusService = PsiClassUtil
                .extractMyBatisPlusInfo(testClass.getSourceClass());
            // When PsiClassUtil finds MyBatis-Plus information on the class, Spy is also imported
            // and applied, so calls without a stub go through the real methods.
            if (myBatisPlusService.isPresent()) {
                addImport("org.mockito.Spy");
                builder.append("@Spy").append(LINEBREAK);
            }
            builder.append("private ").append(sourceClass.getName()).append(" ")
                .append(sourceClass.getTestClassMemberName()).append(";").append(LINEBREAK);
        } else {
            builder.append("private ").append(sourceClass.getName()).append(" ")
                .append(sourceClass.getTestClassMemberName()).append(" = ").append("new ").append(sourceClass.getName())
                .append("();").append(LINEBREAK);
        }
        // Fields are made distinct by their full class name, so for two fields of the same type
        // only the first one gets a mock.
        List<ClassField> allClassFields = sourceClass.getFields().stream()
            .filter(CommonUtil.distinctByKey(ClassField::getLongClass)).collect(Collectors.toList());

        for (ClassField classField : allClassFields) {
            // Only fields that are autowired, or that are assigned through a constructor, become
            // deep-stub MockBeans, so chained calls on them return further mocks instead of null.
            if (!classField.isAutowired() && !PsiClassUtil.getConstructorFields(sourceClass.getPsiClass())
                .contains(classField.getPsiField())) {
                continue;
            }
            PsiTypeUtil.importTypes(classField.getPsiType(), testFile.getImports());
            builder.append("@MockBean(answer = Answers.RETURNS_DEEP_STUBS)").append(LINEBREAK);
            builder.append("private ").append(classField.getShortType()).append(" ").append(classField.getFieldName())
                .append(";").append(LINEBREAK);
        }

        List<ClassField> otherFields = allClassFields.stream()
            .filter(classField -> allClassFields.stream()
                .noneMatch(field -> field.getLongClass().equals(classField.getLongClass())))
            .collect(Collectors.toList());
        builder.append(constructOtherFields(otherFields));
        return builder.toString();
    }

    private String constructOtherFields(List<ClassField> otherFields) {
        StringBuilder builder = new StringBuilder();
        // An empty list adds nothing to the field section.
        if (CollectionUtils.isEmpty(otherFields)) {
            return "";
        }

        for (ClassField classField : otherFields) {
            PsiType psiType = classField.getPsiType();
            builder.append("@MockBean").append(LINEBREAK);
            builder.append("private ");
            // A field whose type's canonical text is just M is declared as a generic BaseMapper
            // named baseMapper, not by its own type and name.
            if ("M".equals(psiType.getCanonicalText())) {
                builder.append("BaseMapper baseMapper;").append(LINEBREAK);
                continue;
            }
            builder.append(psiType.getPresentableText()).append(" ").append(classField.getFieldName()).append(";")
                .append(LINEBREAK);
        }
        return builder.toString();
    }

    @Override
    String generateCommonMethod() {
        // No shared helper methods are written into the test class.
        return "";
    }

    @Override
    void generateAnnotation(StringBuilder builder, TestMethod testMethod) {
        // Both settings are read on every call, so a change in the settings applies to the next
        // generated method.
        boolean disGenerateControllerTestCaseDoc = UTBotSettingsState.getInstance().getEnGenerateControllerTestCaseDoc()
            .equals("disabled");
        boolean disEnhanceTestcaseDescription = "disabled"
            .equals(UTBotSettingsState.getInstance().getIsEnhanceTestcaseDescription());

        // With both documentation options turned off, the method gets only the Test annotation and
        // no Javadoc.
        if (disGenerateControllerTestCaseDoc && disEnhanceTestcaseDescription) {
            builder.append("@Test").append(LINEBREAK);
            return;
        }

        /* 如果用例文档选项开启,就使用用例文档模板注释 */
        if (!disGenerateControllerTestCaseDoc) {
            // A fixed Javadoc template whose headings are left empty for the user to fill in.
            builder.append("    /**").append(LINEBREAK);
            builder.append("     * ").append("测试用例描述：").append(LINEBREAK);
            builder.append("     * ").append("预置条件：").append(LINEBREAK);
            builder.append("     * ").append("操作步骤：").append(LINEBREAK);
            builder.append("     * ").append("预期结果：").append(LINEBREAK);
            builder.append("     * ").append("修改历史：").append(LINEBREAK);
            builder.append("     */").append(LINEBREAK);
        } else {
            // With only the enhanced description enabled, the Javadoc holds the display name, plus
            // a line that tells overloads apart when the method is overloaded.
            PsiMethod method = testMethod.getMethod();
            boolean isOverloaded = testMethod.getClassMethod().isOverloaded();
            String displayName = testMethod.generateDisplayName();
            builder.append("    /**").append(LINEBREAK); // test case content
            builder.append("     * ").append(displayName).append(LINEBREAK);
            if (isOverloaded) {
                String overloadMsg = generateOverloadMessage(method);
                builder.append("     * ").append(overloadMsg).append(LINEBREAK);
            }
            builder.append("     */").append(LINEBREAK);
        }
        builder.append("@Test").append(LINEBREAK);
    }

    @Override
    String generateMethodBody(TestMethod testMethod) {
        StringBuilder builder = new StringBuilder();
        // Initiations must come before the execution because the execution text refers to the
        // variables they declare.
        builder.append(generateInitiations(testMethod));
        builder.append(generateExecution(testMethod));
        // The snapshot is taken before assertions are appended, so beforeAssertion holds only the
        // setup and the call.
        testMethod.setBeforeAssertion(builder.toString());

        // The assertion block is skipped only when the assertion framework is DISABLED.
        if (AssertionFrameworkEnum.DISABLED != model.getAssertionFramework()) {
            builder.append(generateAssertion(testMethod));
        }
        return builder.toString();
    }

    @Override
    String generateInitiations(TestMethod testMethod) {
        ClassMethod classMethod = testMethod.getClassMethod();

        // For controller mapping methods only some initiations are written, because most parameter
        // values are sent through the MockMvc request instead.
        if (PsiClassUtil.isController(classMethod.getPsiClass())
            && PsiMethodUtil.isMappingMethod(classMethod.getPsiMethod())) {
            List<String> contentList = new ArrayList<>();

            // field initiations of the controller
            testMethod.getFieldInitiations().forEach(initiation -> {
                // Field initiation text is dropped when it is blank, but parameter initiation text
                // below is dropped only when it is empty.
                String content = initiationContent(initiation);
                if (StringUtils.isNotBlank(content)) {
                    contentList.add(content);
                }
            });

            // only perform primitive parameters initialization
            testMethod.getParamInitiations().stream().filter(en -> en instanceof PrimitiveInitiation)
                .forEach(initiation -> {
                    String content = initiationContent(initiation);
                    if (!content.isEmpty()) {
                        contentList.add(content);
                    }
                });

            StringBuilder builder = new StringBuilder();
            // The setup header is written only when at least one initiation line exists, so a
            // method with no initiations gets no empty setup block.
            if (contentList.size() > 0) {
                setupPreStatement(builder);
                builder.append(String.join(LINEBREAK, contentList));
                builder.append(LINEBREAK);
            }
            return builder.toString();
        }

        return super.generateInitiations(testMethod);
    }

    /**
     * A protected hook, so subclasses can change the header text for the setup block.
     */
    protected void setupPreStatement(StringBuilder builder) {
        builder.append("        // setup").append(LINEBREAK);
    }

    /**
     * A protected hook for the header written before the MockMvc call.
     */
    protected void preExecuteStatement(StringBuilder builder) {
        builder.append("        // When").append(LINEBREAK);
    }

    private void addControllerRun(TestMethod testFileMethod, boolean isException, StringBuilder builder) {
        ClassMethod classMethod = testFileMethod.getClassMethod();
        PsiClass psiClass = classMethod.getPsiClass();
        // The annotations are checked on the class itself; when neither Controller nor
        // RestController is present, no request code is written.
        PsiAnnotation restController = psiClass.getAnnotation("org.springframework.web.bind.annotation.RestController");
        PsiAnnotation controller = psiClass.getAnnotation("org.springframework.stereotype.Controller");
        if (controller != null || restController != null) {
            PsiMethod psiMethod = classMethod.getPsiMethod();

            /* 设置多个RequestMappaing注解组装uri的值 */
            constructControllerUri(psiMethod, isException, builder);

            /* 添加请求参数,返回是否有@RequestBody */
            boolean isJsonParam = constructControllerParameters(testFileMethod, isException, builder);

            /* 添加返回值 */
            constructControllerResponse(psiMethod, isJsonParam, restController, isException, builder);
        }
    }

    /**
     *
     * @param aMethod controller的method
     * @param isTestException 是否测试抛出异常
     * @param afterImport 构造的字符串buffer
     */
    private void constructControllerUri(PsiMethod aMethod, boolean isTestException, StringBuilder afterImport) {
        // The URI starts empty and takes the class-level RequestMapping path first, so the
        // method-level path is joined onto it.
        String uri = "";
        PsiAnnotation requestMapping = aMethod.getContainingClass()
            .getAnnotation("org.springframework.web.bind.annotation.RequestMapping");
        if (requestMapping != null) {
            uri = ContentUtil.connectUri(uri, requestMapping, aMethod);
        }
        List<String> annotations = Arrays.asList("org.springframework.web.bind.annotation.RequestMapping",
            "org.springframework.web.bind.annotation.GetMapping", "org.springframework.web.bind.annotation.PostMapping",
            "org.springframework.web.bind.annotation.DeleteMapping", "org.springframework.web.bind.annotation.PutMapping");

        // Only the first matching mapping annotation, in declaration order, sets the path and the
        // verb.
        Optional<PsiAnnotation> optional = Stream.of(aMethod.getAnnotations())
            .filter(psiAnnotation -> annotations.contains(psiAnnotation.getQualifiedName())).findFirst();
        if (optional.isPresent()) {
            PsiAnnotation psiAnnotation = optional.get();
            uri = ContentUtil.connectUri(uri, psiAnnotation, aMethod);
            String requestMethod = getRequestMethod(psiAnnotation);
            String performMethod;
            // The verb comes from the annotation type or its method attribute; for example,
            // RequestMapping(method = RequestMethod.PUT) gives "RequestMethod.PUT" from
            // getRequestMethod and falls through to put.
            if (psiAnnotation.hasQualifiedName("org.springframework.web.bind.annotation.PostMapping")
                || "RequestMethod.POST".equals(requestMethod) || "POST".equals(requestMethod)) {
                performMethod = "post";
            } else if (psiAnnotation.hasQualifiedName("org.springframework.web.bind.annotation.GetMapping")
                || "RequestMethod.GET".equals(requestMethod) || "GET".equals(requestMethod)) {
                performMethod = "get";
            } else if (psiAnnotation.hasQualifiedName("org.springframework.web.bind.annotation.DeleteMapping")
                || "RequestMethod.DELETE".equals(requestMethod) || "DELETE".equals(requestMethod)) {
                performMethod = "delete";
            } else if (psiAnnotation.hasQualifiedName("org.springframework.web.bind.annotation.PutMapping")
                || "RequestMethod.PUT".equals(requestMethod) || "PUT".equals(requestMethod)) {
                performMethod = "put";
            } else {
                // When no verb matches, this method writes nothing, so no perform line is opened.
                return;
            }
            // The declared variable is named to match what abnormalAssert and normalAssert later
            // refer to.
            String statement = assertVar(isTestException);

            // The perform call is left open here and is closed by constructControllerResponse; for
            // example, "/a/{id}" with path value 1 gives perform(get("/a/{id}",1) on this line.
            String performLine = statement + "= mockMvc.perform(" + performMethod + "(\"" + uri;
            String variableParam = pathVariableParam(aMethod);
            // Without path variables, only the URI string is closed, and the builder chain
            // continues on the next lines.
            if (StringUtils.isNoneBlank(variableParam)) {
                performLine = performLine + "\"," + variableParam + ")";
            } else {
                performLine = performLine + "\")";
            }
            afterImport.append(performLine).append(LINEBREAK);
        }
    }

    /**
     * 接收执行结果的变量声明
     * 
     * @param isTestException 是否测试抛出异常
     * @return java.lang.String
     */
    protected String assertVar(boolean isTestException) {
        // Returns a declaration prefix with a trailing space so that the caller can append "=
        // ...".
        String statement;
        if (isTestException) {
            statement = "Exception exception ";
        } else {
            statement = "MockHttpServletResponse mockHttpServletResponse ";
        }
        return statement;
    }

    private String getRequestMethod(PsiAnnotation requestMapping) {
        if (requestMapping == null) {
            return "";
        }
        // Without a method attribute the result is empty, and only the annotation type can pick
        // the verb.
        PsiAnnotationMemberValue method = requestMapping.findAttributeValue("method");
        if (method != null) {
            // Braces are removed and only the first listed method is kept; for example,
            // "{RequestMethod.POST, RequestMethod.GET}" gives "RequestMethod.POST". An empty array
            // text gives GET.
            String text = method.getText().replace("{", "").replace("}", "");
            if (StringUtils.isBlank(text)) {
                return "RequestMethod.GET";
            }
            String[] methods = text.split(",");
            return methods[0];
        }
        return "";
    }

    /**
     * PathVariable直接拼接
     * 
     * @param psiMethod psi method
     * @return java.lang.String 逗号分隔的PathVariable默认值
     */
    private String pathVariableParam(PsiMethod psiMethod) {
        // Collects default values only for PathVariable parameters that have one, in parameter
        // order, and quotes String values so they form Java literals.
        List<String> paramList = new ArrayList<>();
        PsiParameter[] parameters = psiMethod.getParameterList().getParameters();
        for (PsiParameter param : parameters) {
            PsiAnnotation pathVariable = param
                .getAnnotation("org.springframework.web.bind.annotation.PathVariable");
            ConvertUtil.defaultObjectValue(param.getType())
                .ifPresent(value -> {
                    if (pathVariable != null) {
                        if (value instanceof String) {
                            paramList.add("\"" + value + "\"");
                        } else {
                            paramList.add(value.toString());
                        }
                    }
                });
        }
        // An empty list gives an empty string, which tells constructControllerUri to close the URI
        // without extra arguments.
        return String.join(",", paramList);
    }

    /**
     *
     * @param testMethod 测试方法
     * @param isTestException 是否抛出异常
     * @param afterImport 构造的字符串buffer
     * @return boolean 是否有@RequestBody
     */
    private boolean constructControllerParameters(TestMethod testMethod, boolean isTestException,
                                                  StringBuilder afterImport) {
        // Each parameter writes its own chained call: a RequestBody parameter becomes content, and
        // any other parameter is handled by setRequestParam.
        ClassMethod classMethod = testMethod.getClassMethod();

        PsiMethod psiMethod = classMethod.getPsiMethod();
        PsiParameter[] parameters = psiMethod.getParameterList().getParameters();
        boolean isJsonParam = false;
        for (PsiParameter psiParameter : parameters) {
            PsiAnnotation requestBody = psiParameter.getAnnotation("org.springframework.web.bind.annotation.RequestBody");

            if (requestBody == null) {
                setRequestParam(psiParameter, testMethod, isTestException, afterImport);
            } else {
                // The flag is returned so that constructControllerResponse can add the JSON
                // content type.
                isJsonParam = true;
                setContentParam(psiParameter, afterImport);
            }
        }
        return isJsonParam;
    }

    private void setRequestParam(PsiParameter psiParameter, TestMethod testMethod, boolean isTestException,
                                 StringBuilder builder) {
        // Checks run in order: enum types, unresolved or servlet types, and path variables are
        // skipped, and each one returns before any line is written.
        PsiClass psiClass = PsiTypeUtil.getPsiClass(psiParameter.getType());
        if (psiClass != null && psiClass.isEnum()) {
            return;
        }

        if (isSkipParam(psiClass)) {
            return;
        }

        // Path variables are skipped because pathVariableParam has already put them into the URI.
        if (psiParameter.getAnnotation("org.springframework.web.bind.annotation.PathVariable") != null) {
            return;
        }

        Optional<Object> value = ConvertUtil.defaultObjectValue(psiParameter.getType());

        // A header's key comes from name, then value, then the parameter name; for example,
        // RequestHeader("token") gives .header("token", "<default>").
        PsiAnnotation requestHeaderAnn = psiParameter.getAnnotation("org.springframework.web.bind.annotation.RequestHeader");
        if (requestHeaderAnn != null && value.isPresent()) {
            PsiAnnotationMemberValue headerKeyMember = requestHeaderAnn.findAttributeValue("name");

            if (headerKeyMember == null || "\"\"".equals(headerKeyMember.getText())) {
                headerKeyMember = requestHeaderAnn.findAttributeValue("value");
            }

            String headerKey = headerKeyMember == null || "\"\"".equals(headerKeyMember.getText()) ? "\"" +
                psiParameter.getName() + "\"" : headerKeyMember.getText();

            builder.append(".header(").append(headerKey).append(", \"").append(value.get()).append("\")")
                .append(LINEBREAK);
            return;
        }

        // A default value that is a Map is written as one param line for each entry.
        if (value.isPresent() && value.get() instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) value.get();
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                builder.append(".param(\"").append(entry.getKey()).append("\", \"").append(entry.getValue())
                    .append("\")").append(LINEBREAK);
            }
            return;
        }

        // With no default value, the parameter is treated as an object, and each field that has a
        // default becomes its own param; psiClass is not null here because isSkipParam returned
        // false.
        if (value.isEmpty()) {
            PsiField[] fields = psiClass.getFields();
            for (PsiField field : fields) {
                ConvertUtil.defaultObjectValue(field.getType())
                    .ifPresent(fieldValue -> builder.append(".param(\"").append(field.getName()).append("\", \"")
                        .append(fieldValue).append("\")").append(LINEBREAK));
            }
            return;
        }

        // When testing an exception, the literal default is sent; otherwise the value comes from
        // an initiation variable.
        if (isTestException) {
            builder.append(".param(\"").append(psiParameter.getName()).append("\", ").append("\"").append(value.get())
                .append("\"").append(")").append(LINEBREAK);
        } else {
            setOtherRequestParam(psiParameter, testMethod, builder);
        }
    }

    private void setOtherRequestParam(PsiParameter psiParameter, TestMethod testMethod, StringBuilder builder) {
        // Takes the variable name of the first primitive parameter initiation, not one matched to
        // this parameter.
        testMethod.getParamInitiations().stream().filter(en -> en instanceof PrimitiveInitiation)
            .map(Initiation::getVarName)
            .findFirst()
            .ifPresent(varName -> {
                // A name that ContentUtil rejects as a variable name and that is not already
                // quoted is quoted, so it is sent as a literal.
                if (!ContentUtil.isValidVarNaming(varName) && !varName.startsWith("\"")
                    && !varName.endsWith("\"")) {
                    varName = "\"" + varName + "\"";
                }
                // Any name still unquoted is a variable and is wrapped in String.valueOf, because
                // param takes strings; for example, id becomes String.valueOf(id).
                if (!varName.startsWith("\"") && !varName.endsWith("\"")) {
                    varName = "String.valueOf(" + varName + ")";
                }
                PsiAnnotation parameterAnnotation = psiParameter
                    .getAnnotation("org.springframework.web.bind.annotation.RequestParam");
                String paramName = "\"" + psiParameter.getName() + "\"";
                // The key from RequestParam is used as written, quotes included; the name
                // attribute is tried first, then value.
                if (parameterAnnotation != null) {
                    PsiAnnotationMemberValue paramKeyMember = parameterAnnotation.findAttributeValue("name");
                    if (paramKeyMember == null || "\"\"".equals(paramKeyMember.getText())) {
                        paramKeyMember = parameterAnnotation.findAttributeValue("value");
                    }
                    paramName = paramKeyMember.getText();
                }
                builder.append(".param(").append(paramName).append(", ").append(varName)
                    .append(")").append(LINEBREAK);
            });
    }

    /**
     *
     * @param psiParameter parameter
     * @param afterImport 构造的字符串buffer
     */
    private void setContentParam(PsiParameter psiParameter, StringBuilder afterImport) {
        // A type with a default value gets an empty JSON object as its body; otherwise a JSON
        // string is built from its class's fields, unless that class is skipped.
        ConvertUtil.defaultObjectValue(psiParameter.getType())
            .ifPresentOrElse(value -> afterImport.append(".content(\"{}\")").append(LINEBREAK),
                () -> {
                    PsiType type = psiParameter.getType();
                    PsiTypeUtil.getOptionalPsiClass(type)
                        .filter(psiClass -> !isSkipParam(psiClass))
                        .ifPresent(psiClass -> afterImport.append(".content(\"")
                            .append(formatJson(psiClass)).append("\")")
                            .append(LINEBREAK));
                });
    }

    /**
     * 模拟JSON构造字符串
     * 
     * @param psiClass aClass
     * @return java.lang.String 构造的字符串
     */
    private String formatJson(PsiClass psiClass) {
        // Breaks the JSON after each comma into concatenated Java string pieces across lines; for
        // example, {\"a\":0,\"b\":1} becomes {\"a\":0," + then a line break and "\"b\":1}, which
        // joins back to the same text.
        String result = formatJsonValue(psiClass);
        return result.replace(",", ",\" + " + LINEBREAK + " \"");
    }

    private String formatJsonValue(PsiClass psiClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        PsiField[] fields = psiClass.getFields();
        int num = 0;
        for (PsiField field : fields) {
            // Quotes are written escaped because the JSON ends up inside a Java string literal in
            // the generated code.
            sb.append("\\\"").append(field.getName()).append("\\\"").append(":");
            ConvertUtil.defaultObjectValue(field.getType())
                .ifPresent(value -> {
                    if (value instanceof String) {
                        sb.append("\\\"").append(value).append("\\\"");
                    } else {
                        sb.append(value);
                    }
                });
            // A comma goes between fields but not after the last; a class with no fields gives
            // "{}".
            if (num < fields.length - 1) {
                sb.append(",");
            }
            num++;
        }
        sb.append("}");
        return sb.toString();
    }

    private boolean isSkipParam(PsiClass psiClass) {
        // A null class, a servlet request or a servlet response is never sent as a request value.
        return psiClass == null || "javax.servlet.http.HttpServletRequest".equals(psiClass.getQualifiedName())
            || "javax.servlet.http.HttpServletResponse".equals(psiClass.getQualifiedName());
    }

    /**
     * 返回参数
     * 
     * @param aMethod rest controller method
     * @param isJsonParam json
     * @param restController restController
     * @param isTestException 是否测试抛出异常
     * @param afterImport 构造的字符串buffer
     */
    private void constructControllerResponse(PsiMethod aMethod, boolean isJsonParam, PsiAnnotation restController,
                                             boolean isTestException, StringBuilder afterImport) {
        PsiAnnotation responseBody = aMethod.getAnnotation("org.springframework.web.bind.annotation.ResponseBody");
        // With a JSON body, the content type is set, and this line also closes perform when
        // neither RestController nor a method-level ResponseBody is present.
        if (isJsonParam) {
            String line = ".contentType(MediaType.APPLICATION_JSON)";
            if (restController == null && responseBody == null) {
                line = line + ")";
            }
            afterImport.append(line).append(LINEBREAK);
        }
        // This line closes the perform call opened in the URI line. When the body is JSON and the
        // class has neither RestController nor a method-level ResponseBody, the contentType line
        // has already closed it, so no accept line is written.
        if (!isJsonParam || restController != null || responseBody != null) {
            afterImport.append(".accept(MediaType.APPLICATION_JSON))").append(LINEBREAK);
        }

        // The tail picks what the declared variable receives: the resolved exception, or the
        // servlet response, matching assertVar.
        if (isTestException) {
            afterImport.append(".andReturn().getResolvedException();").append(LINEBREAK);
        } else {
            afterImport.append(".andReturn().getResponse();").append(LINEBREAK);
        }
    }

    protected void normalAssert(StringBuilder builder, TestMethod testMethod) {
        // assert return value when normal
        builder.append(LINEBREAK);
        builder.append("        // Then").append(LINEBREAK);
        // Checks that the status is 200 and compares the response body with the literal text
        // not_empty, using the assertion style chosen in the model.
        builder.append(ContentUtil.generateAssertion(AssertionEnum.EQUAL, "mockHttpServletResponse.getStatus()",
            "HttpStatus.OK.value()", false, model))
            .append(LINEBREAK);
        builder.append(ContentUtil.generateAssertion(AssertionEnum.EQUAL, "mockHttpServletResponse.getContentAsString()",
            "\"not_empty\"", false, model)).append(LINEBREAK);
    }

    protected void abnormalAssert(String classType, StringBuilder builder) {
        // assert exception type when an exception is thrown
        builder.append(LINEBREAK);
        builder.append("        // Then").append(LINEBREAK);
        // Asserts only that the resolved exception is an instance of the expected type.
        builder.append(ContentUtil.generateAssertion(AssertionEnum.INSTANCE, "exception", classType, false, model))
            .append(LINEBREAK);
    }

    @Override
    String generateExecution(TestMethod testMethod) {
        ClassMethod classMethod = testMethod.getClassMethod();
        PsiClass containingClass = classMethod.getPsiClass();
        // when test a controller
        if (PsiClassUtil.isController(containingClass) && PsiMethodUtil.isMappingMethod(classMethod.getPsiMethod())) {
            // test controller

            StringBuilder builder = new StringBuilder();
            // The exception path is taken only when the value combination has a throw type and the
            // setting is exactly "enabled".
            String enAssertThrow = UTBotSettingsState.getInstance().getEnAssertThrow();
            PsiType assertThrowType = testMethod.getValueCombination().assertThrowType();
            preExecuteStatement(builder);
            boolean isException = (assertThrowType != null) && "enabled".equals(enAssertThrow);
            addControllerRun(testMethod, isException, builder);
            return builder.toString();
        }

        // else, use super; method call in general
        return super.generateExecution(testMethod);
    }

    @Override
    String generateAssertion(TestMethod testMethod) {
        ClassMethod classMethod = testMethod.getClassMethod();
        // when test a controller
        if (PsiClassUtil.isController(classMethod.getPsiClass()) && PsiMethodUtil.isMappingMethod(classMethod.getPsiMethod())) {
            // The star import matches the chosen assertion library, so the assertion calls that
            // ContentUtil writes can be unqualified.
            if (model.getAssertionFramework() == AssertionFrameworkEnum.ASSERTJ) {
                addImport("static org.assertj.core.api.Assertions.*");
            } else {
                addImport("static org.junit.jupiter.api.Assertions.*");
            }
            // test controller
            StringBuilder builder = new StringBuilder();
            String enAssertThrow = UTBotSettingsState.getInstance().getEnAssertThrow();
            PsiType assertThrowType = testMethod.getValueCombination().assertThrowType();
            // Here any setting other than "disabled" allows the exception assertion, and the
            // thrown type is imported so that its short name resolves.
            if (assertThrowType != null && !"disabled".equals(enAssertThrow)) {
                // if exception is thrown, the assert is different
                String expect = assertThrowType.getPresentableText() + ".class";
                addImport(assertThrowType.getCanonicalText());
                abnormalAssert(expect, builder);
            } else {
                normalAssert(builder, testMethod);
            }

            // verify
            List<PsiField> mockFields = testFile.getTestClass().getMockedFields();
            // Only calls in the tested method whose caller is a field mocked in the test class are
            // considered for verification.
            List<PsiMethodCallExpression> needVerifiedExpressions = classMethod.getMethodCallExpressions().stream()
                .filter(callExpression -> PsiExpressionUtil.getCaller(callExpression, PsiField.class)
                    .filter(mockFields::contains).isPresent())
                .collect(Collectors.toList());

            for (PsiMethodCallExpression callExpression : needVerifiedExpressions) {
                PsiType returnType = callExpression.getMethodExpression().getType();
                // Only calls that return void are verified, since calls that return values are
                // expected to be covered by stubs.
                if (PsiTypeUtil.isVoid(returnType)) {
                    String methodCall = callExpression.getText();
                    String callValue = "";
                    if (StringUtils.isNotBlank(methodCall) && methodCall.contains(".")) {
                        String whenExp = ContentUtil.constructParameterInWhenMethod(callExpression,
                            testFile.getImports(), "");
                        // The receiver is split off to build verify; for example,
                        // "svc.delete(any())" gives "verify(svc).delete(any());". A call with no
                        // dot adds an empty line.
                        String varName = whenExp.split("\\.")[0];
                        callValue = "verify(" + whenExp.replace(varName, varName + ")") + ";";
                    }

                    builder.append(callValue).append(LINEBREAK);
                }
            }
            return builder.toString();
        }

        // else, use super; method call in general
        return super.generateAssertion(testMethod);
    }

    /**
     * No statements are written to open mocks for these tests.
     */
    @Override
    protected void openMocks(StringBuilder builder) {}

    /**
     * No statements are written to close mocks, to match the empty openMocks.
     */
    @Override
    protected void closeMocks(StringBuilder builder) {}

}
