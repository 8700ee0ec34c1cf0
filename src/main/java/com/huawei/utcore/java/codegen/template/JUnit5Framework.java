/*
 * Builds the source text of a JUnit 5 test class for the model's source class: class annotation,
 * field declarations, setUp and tearDown bodies, and one test method per value combination, each
 * split into Given, When and Then sections. Every generator fills a StringBuilder from PSI data
 * read from the inherited testClass, model and mockFramework, and calls addImport as a side effect
 * whenever the emitted code needs a type. Output changes with the mock framework (JMockit or
 * Mockito-style), the H2 database and description settings, and the assertion framework. isJUnit4
 * and isTestNG are instanceof checks, so the same code also emits JUnit 4 and TestNG variants.
 * generateSignature and generateMethodBody both write a TestMethod's beforeAssertion, which
 * generateTestMethod then uses as the de-duplication key.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.bean.AssertionFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.bean.AssertionEnum;
import com.huawei.utcore.java.codegen.GenerateStrategyEnum;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.bean.branch.Branch;
import com.huawei.utcore.java.codegen.template.bean.initiation.ArrayInitiation;
import com.huawei.utcore.java.codegen.template.bean.initiation.ConstructorInitiation;
import com.huawei.utcore.java.codegen.template.bean.initiation.ContainerInitiation;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.huawei.utcore.java.codegen.template.bean.initiation.MockInitiation;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.huawei.utcore.java.utils.PsiUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJvmMember;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiQualifiedNamedElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Junit5框架代码块类
 */
public class JUnit5Framework extends TestFramework {
    /**
     * The three arguments go to TestFramework; the methods below read mockFramework, testFile,
     * model and testClass as inherited fields.
     */
    public JUnit5Framework(MockFramework mockFramework, TestFile testFile, GenerateTestsModel model) {
        super(mockFramework, testFile, model);
    }

    /**
     * 引入框架所需要的导包
     */
    @Override
    public void importFramework() {
        // These imports are registered whatever the mock framework is, JMockit included; imports
        // that depend on settings or on the code being emitted are added later by the generator
        // that emits that code.
        addImport("org.junit.jupiter.api.AfterEach");
        addImport("org.junit.jupiter.api.Assertions");
        addImport("org.junit.jupiter.api.BeforeEach");
        addImport("org.junit.jupiter.api.Test");
        addImport("org.junit.jupiter.api.DisplayName");
        addImport("org.junit.jupiter.api.extension.ExtendWith");
        addImport("org.mockito.junit.jupiter.MockitoSettings");
        addImport("org.mockito.quality.Strictness");
        addImport("org.springframework.test.util.ReflectionTestUtils");
    }

    /**
     * 生成测试类的注解代码块
     *
     * @return 生成后的字符串
     */
    @Override
    public String generateClassAnnotation() {
        // JMockit test classes get no class-level annotation at all, so the H2 setting has no
        // effect on them.
        if (mockFramework.isJMockit()) {
            return "";
        }

        // The setting is compared against the literal "enabled" from the literal's side, so a null
        // or any other value falls through to the Mockito strictness annotation below.
        String useH2Database = UTBotSettingsState.getInstance().getUseH2Database();
        if ("enabled".equals(useH2Database)) {
            addImport("org.springframework.boot.test.context.SpringBootTest");

            // With H2 enabled the class boots a Spring context whose datasource is an in-memory H2
            // database in MySQL mode, and the Mockito strictness annotation is not emitted.
            return "@SpringBootTest(properties = {" + LINEBREAK
                    + "        \"spring.datasource.url=jdbc:h2:mem:testdb;MODE=MYSQL;\"," + LINEBREAK
                    + "        \"spring.datasource.driverClassName=org.h2.Driver\"" + LINEBREAK
                    + "})" + LINEBREAK;
        }

        // LENIENT strictness stops Mockito from failing a test because of stubs that a given value
        // combination never uses.
        return "@MockitoSettings(strictness = Strictness.LENIENT)" + LINEBREAK;
    }

    /**
     * 生成mock字段块
     *
     * @return mock字段块
     */
    @Override
    String generateField() {
        // Declarations are appended in a fixed order: selected mock fields, the source-class field
        // (with any inner-class fields), JMockit @Mocked fields, then the AutoCloseable handle
        // used by setUp and tearDown.
        StringBuilder builder = new StringBuilder();

        // 收集mock字段
        testClass.getMockedFields().forEach(field -> {
            // Only mocked fields that the user also picked as mock members are declared; any other
            // mocked field of testClass is skipped.
            if (model.getMockMembers().contains(field)) {
                // Imports are taken from the declared type before generic arguments are stripped
                // below.
                PsiTypeUtil.importTypes(field.getType(), testFile.getImports());

                PsiType fieldType = field.getType();
                // A generic field is declared with its raw type, so a List<String> field is
                // written as a plain List declaration.
                if (PsiTypeUtil.hasGenericType(fieldType)) {
                    fieldType = PsiTypeUtil.getRawType(fieldType);
                }
                // JMockit injects @Injectable instances; Mockito gets @Mock with
                // RETURNS_DEEP_STUBS, so chained calls on the field return further mocks instead
                // of null.
                if (mockFramework.isJMockit()) {
                    builder.append("@Injectable").append(LINEBREAK);
                } else {
                    builder.append("@Mock(answer = Answers.RETURNS_DEEP_STUBS)").append(LINEBREAK);
                }

                PsiClass fieldClass = PsiTypeUtil.getPsiClass(fieldType);
                // A type nested in another class has to be qualified with the outer class name,
                // giving Outer.Inner, because the generated test class sits outside Outer.
                if (PsiClassUtil.isInnerClass(fieldClass)) {
                    builder.append("private ")
                        .append(fieldClass.getContainingClass().getName())
                        .append(".")
                        .append(fieldType.getPresentableText())
                        .append(" ")
                        .append(field.getName())
                        .append(";")
                        .append(LINEBREAK)
                        .append(LINEBREAK);
                } else {
                    builder.append("private ")
                        .append(fieldType.getPresentableText())
                        .append(" ")
                        .append(field.getName())
                        .append(";")
                        .append(LINEBREAK)
                        .append(LINEBREAK);
                }
            }
        });

        // 生成源类字段
        boolean isAllStatic = model.getSelectedMethods().stream()
            .allMatch(method -> method.hasModifierProperty(PsiModifier.STATIC));
        // A source instance is needed only if some selected method is non-static or some field
        // must be set on it by reflection. An empty selection counts as all static, since allMatch
        // is true on an empty stream, so it then depends only on the reflect fields.
        if (!isAllStatic || !testClass.getReflectFields().isEmpty()) {
            initSourceClass(builder);
        }

        // For JMockit, collect the classes whose instances the tested methods call through a
        // parameter or local variable. The source class is added too when an unqualified call is
        // not the method under test.
        if (mockFramework.isJMockit()) {
            // The LinkedHashSet keeps the order in which classes are found, so output is stable,
            // and it drops duplicates so each class gets one @Mocked field.
            Set<PsiClass> psiClasses = new LinkedHashSet<>();
            // 收集需要@Mocked的类
            testClass.getTestMethods().forEach(testMethod -> testMethod.getClassMethod()
                .getMethodCallExpressions()
                .forEach(callExpression -> {
                    // getCaller yields the call's qualifier when there is one; qualifiers that are
                    // fields or other expressions add nothing, and only parameters and locals
                    // contribute their type's class.
                    PsiExpressionUtil.getCaller(callExpression)
                        .ifPresentOrElse(caller -> {
                            if (caller instanceof PsiParameter || caller instanceof PsiLocalVariable) {
                                PsiVariable variable = (PsiVariable) caller;
                                PsiType type = variable.getType();
                                PsiTypeUtil.getOptionalPsiClass(type).ifPresent(psiClasses::add);
                            }
                        }, () -> {
                            // For an unqualified call, a resolve failure gives null, which never
                            // equals the method under test, so the source class is still added in
                            // that case.
                            PsiMethod method = callExpression.resolveMethod();
                            // 如果直接调用的当前待测方法，不需要Mocked相关字段
                            if (Objects.equals(method, testMethod.getMethod())) {
                                return;
                            }
                            psiClasses.add(testClass.getSourceClass());
                        });
                }));
            // 生成mocked字段
            psiClasses.forEach(psiClass -> {
                // A class with a null name cannot be written as a field type, so it is skipped.
                if (psiClass.getName() == null) {
                    return;
                }
                // Field names are "mocked" plus the simple class name, so a class named
                // OrderService yields mockedOrderService.
                String fieldName = "mocked" + psiClass.getName();

                builder.append("@Mocked").append(LINEBREAK);
                builder.append("private ")
                    .append(psiClass.getName())
                    .append(" ")
                    .append(fieldName)
                    .append(";")
                    .append(LINEBREAK)
                    .append(LINEBREAK);
            });
        }

        // This field holds the handle that openMocks assigns in setUp and that closeMocks closes
        // in tearDown. Both of those use the same hasHigherMockito condition, so the field exists
        // exactly when they reference it.
        if (!mockFramework.isJMockit() && mockFramework.hasHigherMockito()) {
            builder.append("private AutoCloseable mockitoCloseable;").append(LINEBREAK).append(LINEBREAK);
        }

        return builder.toString();
    }

    /**
     * 初始化源类
     *
     * @param builder 待生成的字符构造器
     */
    private void initSourceClass(StringBuilder builder) {
        // In H2 mode the source instance is injected by the Spring context through @Resource
        // rather than being built by the mock framework.
        if ("enabled".equals(UTBotSettingsState.getInstance().getUseH2Database())) {
            // H2数据库模式下使用@Resource注入源类
            addImport("javax.annotation.Resource");
            addImport("jakarta.annotation.Resource");
            builder.append("@Resource").append(LINEBREAK);
        }
        PsiClass sourceClass = testClass.getSourceClass();
        // When the source class has a constant instance field, that field later becomes the
        // declaration's initializer, written as SourceClass.fieldName.
        Optional<PsiField> optional = PsiClassUtil.getConstantInstance(sourceClass);
        // 当前实例化类为非枚举类且不存在常量实例字段
        if (!sourceClass.isEnum() && optional.isEmpty()) {
            // Enums and classes with a constant instance get no creation annotation. Otherwise
            // JMockit builds the instance through @Tested and Mockito through @InjectMocks, which
            // also injects the mock fields declared above.
            if (mockFramework.isJMockit()) {
                builder.append("@Tested").append(LINEBREAK);
            } else {
                builder.append("@InjectMocks").append(LINEBREAK);
            }
        }

        // A MyBatis-Plus service is also made a @Spy, so initMyBatisPlusService can stub its
        // getBaseMapper and IService calls while other methods still run the real code.
        Optional<Pair<PsiClass, PsiClass>> myBatisPlusService = PsiClassUtil.extractMyBatisPlusInfo(sourceClass);
        if (myBatisPlusService.isPresent()) {
            addImport("org.mockito.Spy");
            builder.append("@Spy").append(LINEBREAK);
        }

        String sourceClassName = sourceClass.getName();
        // 生成源类实例化字段
        builder.append("private ").append(sourceClassName);
        // 如果泛型不为空则加上泛型
        List<String> clzGenericNameList = Arrays.stream(sourceClass.getTypeParameters())
            .map(PsiNamedElement::getName)
            .collect(Collectors.toList());
        // Type parameters are copied by name and joined with a bare comma, so a class declared as
        // Repo<T, ID> is declared here as Repo<T,ID>.
        if (!clzGenericNameList.isEmpty()) {
            builder.append("<")
                .append(String.join(",", clzGenericNameList))
                .append(">");
        }

        // This variable name from getClassVarName is the one initReflectField, generateExecution
        // and fieldAssertion later use to reach the source instance.
        builder.append(" ").append(PsiClassUtil.getClassVarName(sourceClass));
        // 如果存在常量实例字段，直接引用该字段初始化
        optional.ifPresent(psiField -> builder.append(" = ")
            .append(sourceClassName)
            .append(".")
            .append(psiField.getName()));

        // 如果当前类是抽象类，生成mock指定字段
        initAbstractClass(builder, sourceClass);
        // The semicolon closes the declaration after any initializer from the constant instance or
        // initAbstractClass; inner-class fields follow it.
        builder.append(";").append(LINEBREAK).append(LINEBREAK);

        // 初始化内部类对象
        initSourceClassInnerClass(builder);
    }

    /**
     * 初始化源类的内部类
     *
     * @param builder 待生成的字符构造器
     */
    private void initSourceClassInnerClass(StringBuilder builder) {
        // 生成内部类对应字段
        for (PsiClass innerClass : PsiClassUtil.getInnerClasses(testClass.getSourceClass())) {
            // Inner interfaces cannot be instantiated by setupBody, so they get a mock annotation.
            // Concrete inner classes are only declared here and are assigned later in setUp.
            if (ReadAction.compute(innerClass::isInterface)) {
                if (mockFramework.isJMockit()) {
                    builder.append("@Injectable").append(LINEBREAK);
                } else {
                    builder.append("@Mock(answer = Answers.RETURNS_DEEP_STUBS)").append(LINEBREAK);
                }
            }
            // The name is read inside a ReadAction because PSI data must be accessed under the
            // IDE's read lock.
            String innerClassName = ReadAction.compute(((PsiQualifiedNamedElement) innerClass)::getName);
            builder.append("private ")
                .append(testClass.getSourceClass().getName())
                .append(".")
                .append(innerClassName)
                .append(" ")
                .append(PsiClassUtil.getClassVarName(innerClass))
                .append(";")
                .append(LINEBREAK)
                .append(LINEBREAK);
        }
    }

    /**
     * 初始化抽象类的mock子类
     *
     * @param builder     待生成的字符构造器
     * @param sourceClass 源类
     */
    private void initAbstractClass(StringBuilder builder, PsiClass sourceClass) {
        // Only abstract source classes get this initializer, because they cannot be instantiated
        // directly. The deep-stub mock stands in, and doCallRealMethod in generateExecution makes
        // the call under test run the real code.
        if (!sourceClass.hasModifierProperty(PsiModifier.ABSTRACT)) {
            return;
        }

        // The initializer is " = " followed by mockClass(), ".mock(", the class name and ".class,
        // Answers.RETURNS_DEEP_STUBS)", then a line break. The semicolon added by initSourceClass
        // therefore lands on the next line.
        builder.append(" = ")
            .append(mockFramework.mockClass())
            .append(".mock(")
            .append(sourceClass.getName())
            .append(".class, Answers.RETURNS_DEEP_STUBS)")
            .append(LINEBREAK);
    }

    /**
     * mock字段初始化， 根据源类构造方法初始化需要mock的字段
     *
     * @param builder     待生成的字符构造器
     * @param sourceClass 源类
     */
    private void initWithoutDefaultConstructor(StringBuilder builder, PsiClass sourceClass) {
        // This emits the same deep-stub mock initializer as initAbstractClass, but only when the
        // smallest constructor (private ones included) takes at least one parameter. No
        // constructor, or a no-argument one, leaves the declaration untouched.
        Optional<PsiMethod> minConstructor = PsiClassUtil.getMinConstructorWithPrivate(sourceClass);
        if (minConstructor.isEmpty() || minConstructor.get().getParameterList().getParameters().length == 0) {
            return;
        }

        builder.append(" = ")
            .append(mockFramework.mockClass())
            .append(".mock(")
            .append(sourceClass.getName())
            .append(".class, Answers.RETURNS_DEEP_STUBS)")
            .append(LINEBREAK);
    }

    /**
     * 生成测试公共方法块
     *
     * @return 生成后的字符串
     */
    @Override
    String generateCommonMethod() {
        // setUp and tearDown take their annotations from the overridable setUpAnnotation and
        // tearDownAnnotation, so other framework variants change only the annotation text.
        StringBuilder builder = new StringBuilder();
        String setUp = setUpAnnotation();
        // 生成测试set up公共方法
        builder.append(setUp)
            .append(LINEBREAK);
        // JUnit 5 lifecycle methods may be package-private; JUnit 4 requires them to be public,
        // and TestNG output is given public as well.
        if (isJUnit4() || isTestNG()) {
            builder.append("public ");
        }
        builder.append("void setUp() throws Exception {")
            .append(LINEBREAK);
        // JMockit sets up its annotated fields itself, so its setUp body stays empty. For Mockito,
        // openMocks must come before setupBody because the inner-class and reflection statements
        // use the initialized mock fields.
        if (!mockFramework.isJMockit()) {
            openMocks(builder);
            setupBody(builder);
        }

        builder.append("}").append(LINEBREAK);

        builder.append(LINEBREAK)
            .append(tearDownAnnotation())
            .append(LINEBREAK);
        // 生成测试tear down公共方法
        if (isJUnit4() || isTestNG()) {
            builder.append("public ");
        }
        builder.append("void tearDown() throws Exception {")
            .append(LINEBREAK);
        // closeMocks is emitted under the same condition that declared the mockitoCloseable field
        // in generateField.
        if (!mockFramework.isJMockit() && mockFramework.hasHigherMockito()) {
            closeMocks(builder);
        }
        builder.append("}").append(LINEBREAK);

        return builder.toString();
    }

    /**
     * 生成setUp方法体
     *
     * @param builder 待生成的字符构造器
     */
    private void setupBody(StringBuilder builder) {
        // Each non-interface inner class of the source class is instantiated first; reflect fields
        // are injected afterwards.
        PsiClass psiClass = testClass.getSourceClass();
        for (PsiClass innerClass : PsiClassUtil.getInnerClasses(psiClass)) {
            // An inner class is created only when some selected method is non-static and its
            // smallest constructor is either absent or not private. Without a constructor the
            // argument list stays empty, so initClass emits a no-argument new unless a public
            // instance method is found.
            Optional<PsiMethod> constructor = PsiClassUtil.getMinConstructor(innerClass);
            // 是非静态方法且是非私有构造方法
            boolean isInitWithConstructor = PsiMethodUtil.hasNonStaticMethod(model.getSelectedMethods())
                && (constructor.isEmpty() || !constructor.get().hasModifierProperty(PsiModifier.PRIVATE));

            // 构造方法语句构建
            List<PsiParameter> constructorArgs = new ArrayList<>();
            constructor.ifPresent(psiMethod -> constructorArgs.addAll(PsiMethodUtil.getParameters(psiMethod)));
            // 接口不进行实例化
            if (isInitWithConstructor && !ReadAction.compute(innerClass::isInterface)) {
                initClass(innerClass, builder, constructorArgs);
            }
        }

        // Reflect fields come last because setField on a field of an inner class targets the
        // inner-class variable assigned just above.
        initReflectField(builder);
    }

    /**
     * Returns stubbing lines for a MyBatis-Plus service under test, or an empty string when the
     * class is not such a service or the method calls no MyBatis-Plus API. The pair from
     * extractMyBatisPlusInfo is read as (mapper, entity).
     */
    private String initMyBatisPlusService(ClassMethod classMethod) {
        StringBuilder builder = new StringBuilder();
        PsiClass psiClass = classMethod.getPsiClass();
        Optional<Pair<PsiClass, PsiClass>> myBatisPlusService = PsiClassUtil.extractMyBatisPlusInfo(psiClass);
        if (myBatisPlusService.isPresent()) {
            // 找到service中调用的mybatis-plus的接口
            boolean hasMyBatisPlusServiceMethod = classMethod.getMethodCallExpressions().stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .map(PsiJvmMember::getContainingClass)
                .filter(Objects::nonNull)
                .map(PsiClass::getQualifiedName)
                .filter(Objects::nonNull)
                .anyMatch(qName -> qName.startsWith("com.baomidou.mybatisplus"));
            if (hasMyBatisPlusServiceMethod) {
                Pair<PsiClass, PsiClass> psiClassPsiClassPair = myBatisPlusService.get();
                PsiClass mapper = psiClassPsiClassPair.getLeft();
                PsiClass entity = psiClassPsiClassPair.getRight();

                addImport("com.baomidou.mybatisplus.core.MybatisConfiguration");
                addImport("com.baomidou.mybatisplus.core.metadata.TableInfoHelper");
                addImport("org.apache.ibatis.builder.MapperBuilderAssistant");
                addImport(mapper.getQualifiedName());
                addImport(entity.getQualifiedName());

                // The emitted statement is TableInfoHelper.initTableInfo(new
                // MapperBuilderAssistant(new MybatisConfiguration(), ""),Entity.class);, which
                // registers the entity's table metadata before the service code runs.
                builder.append("TableInfoHelper.initTableInfo(");
                builder.append("new MapperBuilderAssistant(")
                    .append("new MybatisConfiguration(), ")
                    .append("\"\"")
                    .append("),")
                    .append(entity.getName()).append(".class")
                    .append(");")
                    .append(LINEBREAK);
                // The local is always named mapper and is a deep-stub mock. The next line makes
                // the spied service's getBaseMapper return it, so service code that reaches the
                // mapper that way gets the mock.
                builder.append(mapper.getName())
                    .append(" ")
                    .append("mapper")
                    .append(" = ")
                    .append("mock(")
                    .append(mapper.getName())
                    .append(".class")
                    .append(", Answers.RETURNS_DEEP_STUBS)")
                    .append(";")
                    .append(LINEBREAK);

                // This is the same variable name that initSourceClass gave the @Spy field, so the
                // when and doReturn lines target that instance.
                String classVarName = PsiClassUtil.getClassVarName(psiClass);

                builder.append("when(")
                    .append(classVarName)
                    .append(".getBaseMapper())")
                    .append(".thenReturn(mapper);")
                    .append(LINEBREAK);

                // Default values for generated return values: not null, strings "not_empty",
                // numeric zeros of each primitive type, and true. initArgs uses the same set.
                ValueCombination combination = new ValueCombination().isNull(false)
                    .stringValue("\"not_empty\"")
                    .integerValue("0")
                    .longValue("0L")
                    .doubleValue("0.0d")
                    .floatValue("0.0f")
                    .shortValue("(short) 0")
                    .byteValue("(byte) 0")
                    .booleanValue("true");

                spyMybatisPlusMethod(classMethod, builder, classVarName, combination);
            }
        }
        return builder.toString();
    }

    /**
     * Each unqualified call to an IService method is stubbed as
     * doReturn(value).when(service).call(...). doReturn is needed on a spy because
     * when(spy.call()) would run the real method while stubbing.
     */
    private void spyMybatisPlusMethod(ClassMethod classMethod,
                                      StringBuilder builder,
                                      String classVarName,
                                      ValueCombination combination) {
        for (PsiMethodCallExpression methodCallExpression : classMethod.getMethodCallExpressions()) {
            // 找到不带限制词的方法调用
            if (PsiExpressionUtil.getCaller(methodCallExpression).isEmpty()) {
                PsiMethod resolveMethod = methodCallExpression.resolveMethod();
                if (resolveMethod == null || resolveMethod.getContainingClass() == null) {
                    return;
                }
                PsiClass containingClass = resolveMethod.getContainingClass();
                if ("com.baomidou.mybatisplus.extension.service.IService"
                    .equals(containingClass.getQualifiedName())) {
                    addImport("static org.mockito.Mockito.doReturn");
                    // The Initiation builds a variable of the call's return type from the
                    // combination. Its content declares that variable, and its name becomes the
                    // doReturn argument.
                    Initiation initiation = Initiation.generateInitiation(testFile,
                        PsiTypeUtil.getPsiType(methodCallExpression),
                        methodCallExpression,
                        classMethod,
                        combination);
                    String varName = initiation.getVarName();
                    // The when expression is appended after ".when(service).", so it has to be the
                    // bare call text without a receiver.
                    String whenExp = mockFramework.generateWhenExp(methodCallExpression, "");
                    String mock = initiation.generateContent(false, mockFramework);
                    builder.append(mock)
                        .append("doReturn")
                        .append("(")
                        .append(varName)
                        .append(")")
                        .append(".when(")
                        .append(classVarName)
                        .append(")")
                        .append(".")
                        .append(whenExp)
                        .append(";")
                        .append(LINEBREAK);
                }
            }
        }
    }

    /**
     * 生成mock的源类实例化语句
     *
     * @param psiClass        源类
     * @param builder         构造器
     * @param constructorArgs 构造器参数
     */
    private void initClass(PsiClass psiClass, StringBuilder builder, List<PsiParameter> constructorArgs) {
        // Assigns an inner-class variable in one of three ways: through a public instance method
        // when the class is a singleton, through new Outer.Inner(...) when it is nested in the
        // model's source class, and otherwise through a plain constructor.
        PsiMethod instanceMethod = null;
        // 单例模式处理
        Optional<PsiMethod> optional = PsiClassUtil.getPublicInstanceMethod(psiClass);
        if (optional.isPresent()) {
            instanceMethod = optional.get();
        }

        // Arguments come from the instance method's parameters whenever one was found, and from
        // constructorArgs otherwise.
        List<PsiParameter> parameters =
            instanceMethod != null ? PsiMethodUtil.getParameters(instanceMethod) : constructorArgs;
        String args = "";
        // initArgs writes the argument declarations into builder ahead of the assignment and
        // returns the comma-separated argument text used in the call.
        if (!parameters.isEmpty()) {
            args = initArgs(parameters, psiClass, builder);
        }
        // 如果是单例且存在公共实例方法，生成相关单例代码块
        if (PsiClassUtil.isSingleton(psiClass) && instanceMethod != null) {
            // For a singleton this writes the variable name from getClassVarName, " =
            // Config.getInstance(args);", calling the instance method statically on the class.
            builder.append(PsiClassUtil.getClassVarName(psiClass))
                .append(" = ")
                .append(psiClass.getName())
                .append(".")
                .append(instanceMethod.getName())
                .append("(")
                .append(args)
                .append(");")
                .append(LINEBREAK);
        } else if (psiClass.getContainingClass() != null && psiClass.getContainingClass().equals(model.getSrcClass())) {
            // Classes nested in the source class are built through the outer type, so the call
            // reads new Outer.Inner(args).
            builder.append(PsiClassUtil.getClassVarName(psiClass))
                .append(" = new ")
                .append(psiClass.getContainingClass().getName())
                .append(".")
                .append(psiClass.getName())
                .append("(")
                .append(args)
                .append(");")
                .append(LINEBREAK);
        } else {
            String sourceClassName = psiClass.getName();
            builder.append(PsiClassUtil.getClassVarName(psiClass))
                .append(" = new ")
                .append(sourceClassName)
                .append("(")
                .append(args)
                .append(");")
                .append(LINEBREAK);
        }
    }

    /**
     * 生成方法参数步骤
     *
     * @param parameters psi参数
     * @param psiClass   参数所属psi类
     * @param builder    构造器
     * @return 生成后的参数字符串
     */
    private String initArgs(List<PsiParameter> parameters, PsiClass psiClass, StringBuilder builder) {
        // All parameters are assumed to share the first one's declaration scope. If that scope is
        // not a method, for example a lambda or catch parameter, no declarations are written and
        // the argument text is empty.
        PsiElement scope = parameters.get(0).getDeclarationScope();
        if (!(scope instanceof PsiMethod)) {
            return "";
        }
        PsiMethod constructor = (PsiMethod) scope;

        ValueCombination combination = new ValueCombination().isNull(false)
            .stringValue("\"not_empty\"")
            .integerValue("0")
            .longValue("0L")
            .doubleValue("0.0d")
            .floatValue("0.0f")
            .shortValue("(short) 0")
            .byteValue("(byte) 0")
            .booleanValue("true");
        // A temporary ClassMethod and TestMethod wrap the constructor, so
        // Initiation.generateInitiation builds arguments exactly as it does for a real test's
        // parameters.
        ClassMethod classMethod = new ClassMethod(constructor, psiClass);
        TestMethod testMethod = new TestMethod(constructor, combination);
        parameters.forEach(psiParameter -> {
            Initiation initiation = Initiation.generateInitiation(testFile,
                PsiTypeUtil.getPsiType(psiParameter),
                psiParameter,
                classMethod,
                combination);
            testMethod.addInitiation(initiation);
            PsiTypeUtil.importTypes(psiParameter.getType(), testFile.getImports());
        });
        List<String> contents = new ArrayList<>();
        testMethod.getParamInitiations()
            .forEach(initiation -> {
                if (!(initiation.getElement() instanceof PsiParameter)) {
                    return;
                }
                PsiParameter psiParameter = (PsiParameter) initiation.getElement();
                // A parameter whose name matches a mockable field of the class gets no declaration
                // line; only the other initiations contribute lines to builder.
                boolean isMockField = Stream.of(psiClass.getAllFields())
                    .filter(psiField -> PsiTypeUtil.isMockable(psiField.getType()))
                    .anyMatch(field -> field.getName().equals(psiParameter.getName()));
                if (!isMockField) {
                    String content = initiationContent(initiation);
                    if (!content.isEmpty()) {
                        contents.add(content);
                    }
                }
            });
        if (!contents.isEmpty()) {
            // The lines are joined by line breaks with no trailing one; initClass appends its
            // assignment straight after.
            builder.append(String.join(LINEBREAK, contents));
        }

        // The argument list is built from every parameter initiation, including those whose
        // declaration was skipped above.
        return generateArgs(testMethod.getParamInitiations());
    }

    /**
     * 初始化置前注解
     *
     * @return 初始化字符串
     */
    protected String setUpAnnotation() {
        // Overridable, so a subclass can return its own before-each annotation text.
        return "@BeforeEach";
    }

    /**
     * 初始化置后注解
     *
     * @return 初始化字符串
     */
    protected String tearDownAnnotation() {
        // Overridable, so a subclass can return its own after-each annotation text.
        return "@AfterEach";
    }

    /**
     * 初始化open mocks方法
     *
     * @param builder 待生成字符串构造器
     */
    protected void openMocks(StringBuilder builder) {
        // Newer Mockito returns an AutoCloseable from openMocks, which is kept for tearDown; older
        // versions use initMocks, which returns nothing to keep.
        if (mockFramework.hasHigherMockito()) {
            builder.append("mockitoCloseable = ").append("MockitoAnnotations.openMocks(this);").append(LINEBREAK);
        } else {
            builder.append("MockitoAnnotations.initMocks(this);").append(LINEBREAK);
        }
    }

    /**
     * 生成close mocks方法
     *
     * @param builder 待生成字符串构造器
     */
    protected void closeMocks(StringBuilder builder) {
        // This closes the handle opened in setUp; it is only valid when generateField declared
        // mockitoCloseable.
        builder.append("mockitoCloseable.close();").append(LINEBREAK);
    }

    /**
     * 初始化反射字段
     *
     * @param builder 待生成字符串构造器
     */
    protected void initReflectField(StringBuilder builder) {
        // Emits a ReflectionTestUtils.setField call for each reflect field of a mock member,
        // simple, tool, or List/Set type; fields of any other type are skipped.
        PsiClass sourceClass = testClass.getSourceClass();
        String testClassMemberName = PsiClassUtil.getClassVarName(sourceClass);
        testClass.getReflectFields().forEach(psiField -> {
            PsiType psiFieldType = psiField.getType();

            // 仅对mock成员、简单类型、工具类型及List/Set类型的字段进行反射注入
            if (model.getMockMembers().contains(psiField)
                || PsiTypeUtil.isSimpleType(psiFieldType)
                || PsiTypeUtil.isToolType(psiFieldType)
                || PsiTypeUtil.isListOrSet(psiFieldType)) {
                // 优先进行导包
                PsiClass psiClass = PsiTypeUtil.getPsiClass(psiFieldType);
                if (psiClass != null) {
                    addImport(psiClass.getQualifiedName());
                }
                // A mockable field is set to the test-class variable of the same name, and any
                // other field to ConvertUtil's default literal. List fields always get the default
                // literal, and java.util.ArrayList is imported for it.
                boolean isMockable = PsiTypeUtil.isMockable(psiFieldType);
                String value = isMockable ? psiField.getName() : ConvertUtil.defaultStringValue(psiFieldType);
                if (PsiTypeUtil.isList(psiFieldType)) {
                    value = ConvertUtil.defaultStringValue(psiFieldType);
                    addImport("java.util.ArrayList");
                }
                // 内部类setField到内部类实例
                PsiClass containingClass = psiField.getContainingClass();
                // A field declared in an inner class of the source is set on that inner-class
                // instance created in setupBody, not on the source instance.
                if (containingClass != null
                    && !containingClass.equals(sourceClass)
                    && Arrays.asList(sourceClass.getInnerClasses()).contains(containingClass)) {
                    builder.append("ReflectionTestUtils.setField(")
                        .append(PsiClassUtil.getClassVarName(containingClass))
                        .append(", ")
                        .append("\"")
                        .append(psiField.getName())
                        .append("\"")
                        .append(", ")
                        .append(value)
                        .append(");");
                } else {
                    // Under PowerMock, a mockable field that is also a mocked field is first
                    // assigned a new deep-stub mock, so setField injects an object that is already
                    // initialized.
                    PsiTypeUtil.getOptionalPsiClass(psiFieldType)
                        .filter(fieldClass -> mockFramework instanceof PowerMockFramework && isMockable)
                        .filter(fieldClass -> testClass.getMockedFields().contains(psiField))
                        .ifPresent(fieldClass -> builder.append(psiField.getName())
                            .append(" = ")
                            .append("mock(" + fieldClass.getName() + ".class, Answers.RETURNS_DEEP_STUBS)")
                            .append(";")
                            .append(LINEBREAK));
                    builder.append("ReflectionTestUtils.setField(")
                        .append(testClassMemberName)
                        .append(", ")
                        .append("\"")
                        .append(psiField.getName())
                        .append("\"")
                        .append(", ")
                        .append(value)
                        .append(");");
                }
            }
        });

        if (!testClass.getReflectFields().isEmpty()) {
            addImport("org.springframework.test.util.ReflectionTestUtils");
        }
    }

    /**
     * 生成@Test注解下的测试方法
     *
     * @return 生成后的字符串
     */
    @Override
    public String generateTestMethod() {
        // Renders each test method and keeps only the first of any whose beforeAssertion text
        // matches one already seen. The empty-method strategy skips de-duplication and keeps every
        // method.
        Set<String> deDuplicatedContents = new HashSet<>();
        List<TestMethod> deDuplicatedTestMethods = new ArrayList<>();
        testClass.getTestMethods().forEach(testMethod -> {
            String signature = generateSignature(testMethod);
            if (model.getGenerateStrategy() != GenerateStrategyEnum.TEMPLATE_EMPTY_METHOD) {
                String body = generateMethodBody(testMethod);
                testMethod.setBody(body);
                // By this point generateMethodBody has replaced beforeAssertion with the body text
                // up to the call, so two combinations that render identical Given and When
                // sections collapse into the earlier one.
                if (!deDuplicatedContents.contains(testMethod.getBeforeAssertion())) {
                    String text = signature + body + "}" + LINEBREAK;
                    testMethod.setText(text);
                    deDuplicatedContents.add(testMethod.getBeforeAssertion());
                    deDuplicatedTestMethods.add(testMethod);
                }
            } else {
                // 空方法生成
                String text = signature + "}" + LINEBREAK;
                testMethod.setText(text);
                deDuplicatedTestMethods.add(testMethod);
            }
        });

        // 拼接去重后的测试方法
        StringBuilder builder = new StringBuilder();
        deDuplicatedTestMethods.forEach(testMethod -> {
            builder.append(testMethod.getText());
            // A line break is added after each method that CommonUtil.isLast does not report as
            // last, which separates the methods.
            if (!CommonUtil.isLast(testMethod, deDuplicatedTestMethods)) {
                builder.append(LINEBREAK);
            }
        });

        // testClass's list is replaced with the kept methods, so dropped duplicates disappear from
        // it as well.
        testClass.getTestMethods().clear();
        testClass.addTestMethods(deDuplicatedTestMethods);

        return builder.toString();
    }

    /**
     * 生成测试方法签名
     *
     * @param testMethod 测试方法
     * @return 生成后的签名字符串
     */
    @Override
    String generateSignature(TestMethod testMethod) {
        StringBuilder builder = new StringBuilder();
        // 生成注解
        generateAnnotation(builder, testMethod);
        // 将注解拼接到断言前内容之前，用于去重比较
        StringBuilder annotation = new StringBuilder(builder);
        // The annotation text is prefixed to whatever beforeAssertion held. For non-empty
        // strategies, generateMethodBody later overwrites this value.
        testMethod.setBeforeAssertion(annotation.append(testMethod.getBeforeAssertion()).toString());
        StringBuilder param = new StringBuilder();
        // Parameters are written as "Type name" and separated by ", ".
        testMethod.getMethodParameters().forEach(methodParameter -> {
            param.append(methodParameter.getType()).append(" ").append(methodParameter.getName());
            if (!CommonUtil.isLast(methodParameter, testMethod.getMethodParameters())) {
                param.append(", ");
            }
        });

        // JUnit 5 test methods may be package-private; every other test framework gets public.
        if (model.getTestFramework() != TestFrameworkEnum.JUNIT5) {
            builder.append("public ");
        }
        // The name is generated against the method names testClass already holds.
        String testMethodName = testMethod.generateMethodName(model, testClass.getMethodNames());
        PsiMethod method = testMethod.getMethod();
        // The throws clause defaults to Exception and becomes Throwable only when the method under
        // test declares Throwable, which Exception could not cover. An AtomicReference is used
        // because the lambda cannot reassign a local variable.
        AtomicReference<String> exceptionName = new AtomicReference<>("Exception");
        Arrays.stream(method.getThrowsList().getReferencedTypes()).forEach(throwType -> {
            String catchClassName = throwType.getPresentableText();
            if ("Throwable".equals(catchClassName)) {
                PsiTypeUtil.importTypes(throwType, testFile.getImports());
                exceptionName.set("Throwable");
            }
        });
        builder.append("void ")
            .append(testMethodName)
            .append("(")
            .append(param)
            .append(") throws ")
            .append(exceptionName.get())
            .append(" {")
            .append(LINEBREAK);

        return builder.toString();
    }

    private boolean isJUnit4() {
        return this instanceof Junit4Framework;
    }

    private boolean isTestNG() {
        return this instanceof TestNGFramework;
    }

    /**
     * 生成测试方法注解
     *
     * @param builder 待生成字符串构造器
     */
    void generateAnnotation(StringBuilder builder, TestMethod testMethod) {
        // isExpected is true only for JUnit 4 with JUnit assertions. In that case an expected
        // exception goes into @Test(expected = ...) instead of an assertThrows wrapper.
        boolean isJUnit4 = isJUnit4();
        String expectClz = getExpectClz(testMethod);
        // testng不需要外部包含expectClz
        boolean isExpected = AssertionFrameworkEnum.JUNIT == model.getAssertionFramework() && isJUnit4;
        // With enhanced descriptions disabled, only the @Test line is written: no Javadoc and no
        // @DisplayName.
        if ("disabled".equals(UTBotSettingsState.getInstance().getIsEnhanceTestcaseDescription())) {
            appendAnnotation(builder, testMethod, expectClz, isExpected);
            return;
        }

        boolean isOverloaded = testMethod.getClassMethod().isOverloaded();
        String displayName = testMethod.generateDisplayName();
        PsiMethod method = testMethod.getMethod();
        String overloadMsg = generateOverloadMessage(method);

        // JUnit 4 has no @DisplayName, so the display name goes into a Javadoc block along with
        // the overload link. Other frameworks get a Javadoc only for overloaded methods and carry
        // the name in @DisplayName.
        if (isJUnit4) {
            builder.append("/**").append(LINEBREAK);
            builder.append(" * ").append(displayName).append(LINEBREAK);
            if (isOverloaded) {
                builder.append(" * ").append(overloadMsg).append(LINEBREAK);
            }
            builder.append(" */").append(LINEBREAK);
        }
        if (!isJUnit4 && isOverloaded) {
            builder.append("/**").append(LINEBREAK);
            builder.append(" * ").append(overloadMsg).append(LINEBREAK);
            builder.append(" */").append(LINEBREAK);
        }
        appendAnnotation(builder, testMethod, expectClz, isExpected);
        if (!isJUnit4) {
            builder.append("@DisplayName(\"").append(displayName).append("\")").append(LINEBREAK);
        }
    }

    private void appendAnnotation(StringBuilder builder, TestMethod testMethod, String expectClz,
                                  boolean isExpected) {
        // For JUnit 4 with an expected IllegalArgumentException this writes @Test(expected =
        // IllegalArgumentException.class). A void method with no expected exception gets
        // @Test(expected = Test.None.class), JUnit 4's marker for "no exception". Every other case
        // gets a plain @Test.
        if (isExpected && StringUtils.isNotBlank(expectClz)) {
            builder.append("@Test(expected = ").append(expectClz).append(")").append(LINEBREAK);
        } else if (isExpected && PsiTypeUtil.isVoid(testMethod.getClassMethod().getPsiType())) {
            builder.append("@Test(expected = Test.None.class)").append(LINEBREAK);
        } else {
            builder.append("@Test").append(LINEBREAK);
        }
    }

    /**
     * Returns "" when the combination expects no exception. Otherwise it imports the exception
     * type and returns its simple name followed by ".class".
     */
    private String getExpectClz(TestMethod testMethod) {
        PsiType assertThrowType = testMethod.getValueCombination().assertThrowType();
        if (assertThrowType == null) {
            return "";
        }
        addImport(assertThrowType.getCanonicalText());
        return assertThrowType.getPresentableText() + ".class";
    }

    String generateOverloadMessage(PsiMethod method) {
        StringBuilder overloadMsg = new StringBuilder();
        overloadMsg.append("method under test: {@link ")
            .append(getTestClass().getSourceClass().getName())
            .append("#")
            .append(method.getName())
            .append("(");
        List<String> params = new ArrayList<>();
        Stream.of(method.getParameterList().getParameters()).forEach(psiParameter -> {
            PsiType rawType = PsiTypeUtil.getRawType(psiParameter.getType());
            String type = rawType.getPresentableText();
            if (PsiTypeUtil.isGenericsType(rawType)) {
                type = "Object";
            }
            params.add(type + " " + psiParameter.getName());
        });
        overloadMsg.append(String.join(", ", params)).append(")}");
        return overloadMsg.toString();
    }

    /**
     * 生成函数体样板
     *
     * @param testMethod 测试方法
     * @return 生成后的方法体字符串
     */
    @Override
    String generateMethodBody(TestMethod testMethod) {
        // The body is built in this order: assertThrows opening, static-mock opening, Given, When,
        // a beforeAssertion snapshot, Then, static-mock closing, assertThrows closing. Each end
        // call closes the block its begin call opened, so the nesting must stay in this order.
        StringBuilder builder = new StringBuilder();

        // 异常断言
        if (AssertionFrameworkEnum.DISABLED != model.getAssertionFramework()) {
            builder.append(beginAssertThrow(testMethod));
        }

        // 生成静态方法mock
        builder.append(mockFramework.beginStatic(testMethod));

        // 生成测试方法体
        builder.append(generateInitiations(testMethod));
        builder.append(generateExecution(testMethod));

        // The snapshot taken before the assertions becomes the de-duplication key in
        // generateTestMethod.
        testMethod.setBeforeAssertion(builder.toString());
        // 生成断言
        if (AssertionFrameworkEnum.DISABLED != model.getAssertionFramework()) {
            builder.append(generateAssertion(testMethod));
        }

        // 生成静态方法结束
        builder.append(mockFramework.endStatic(testMethod));

        if (AssertionFrameworkEnum.DISABLED != model.getAssertionFramework()) {
            builder.append(endAssertThrow(testMethod));
        }

        return builder.toString();
    }

    /**
     * 生成异常断言开始方法
     *
     * @param testMethod 测试方法
     * @return 异常断言开始部分
     */
    String beginAssertThrow(TestMethod testMethod) {
        // A void method is wrapped in a does-not-throw assertion. A non-void method is wrapped
        // only when the combination expects an exception; IllegalStateException, for example,
        // yields a THROW assertion on IllegalStateException.class. An empty NOT_THROW assertion is
        // returned without a line break.
        boolean isJUnit4 = isJUnit4();
        if (PsiTypeUtil.isVoid(testMethod.getClassMethod().getPsiType())) {
            String assertion = ContentUtil.generateAssertion(AssertionEnum.NOT_THROW, "", "", isJUnit4, model);
            if (assertion.isEmpty()) {
                return assertion;
            }
            return assertion + LINEBREAK;
        }
        PsiType assertThrowType = testMethod.getValueCombination().assertThrowType();
        if (assertThrowType == null) {
            return "";
        }
        addImport(assertThrowType.getCanonicalText());
        String expect = assertThrowType.getPresentableText() + ".class";
        return ContentUtil.generateAssertion(AssertionEnum.THROW, "", expect, isJUnit4, model) + LINEBREAK;
    }

    /**
     * 生成异常断言结束方法
     *
     * @param testMethod 测试方法
     * @return 异常断言结束部分
     */
    String endAssertThrow(TestMethod testMethod) {
        // Returns nothing when there is neither an expected exception nor a void method, matching
        // beginAssertThrow. AssertJ is checked before JUnit 4, so JUnit 4 with AssertJ still
        // closes its lambda with "});".
        PsiType assertThrowType = testMethod.getValueCombination().assertThrowType();
        if (assertThrowType == null && !PsiTypeUtil.isVoid(testMethod.getClassMethod().getPsiType())) {
            return "";
        }
        if (model.getAssertionFramework() == AssertionFrameworkEnum.ASSERTJ) {
            return "});";
        }

        if (isJUnit4()) {
            return "";
        }
        // JUnit 5 with assertion messages enabled closes the wrapper with a "message" argument;
        // otherwise it closes with "});".
        if (UTBotSettingsState.getInstance().getEnGenerateAssertMsg().equals("enabled")) {
            return "}, \"message\");";
        }
        return "});";
    }

    /**
     * 生成前置对象初始化步骤
     *
     * @param testMethod 测试方法
     * @return 生成后的字符串
     */
    @Override
    String generateInitiations(TestMethod testMethod) {
        // Four groups of lines are collected: class initiations (only when a mocked class exists),
        // field initiations, MyBatis-Plus stubs, and parameter initiations. Lines within a group
        // are joined by line breaks, and the groups are joined the same way under a Given header.
        List<String> initContents = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        // 存在mock类时生成类初始化内容
        if (testMethod.hasMockedClass()) {
            List<Initiation> classInitiations = testMethod.getClassInitiations();
            classInitiations.forEach(initiation -> {
                String content = initiationContent(initiation);
                if (!content.isEmpty()) {
                    contents.add(content);
                }
            });
            if (!contents.isEmpty()) {
                initContents.add(String.join(LINEBREAK, contents));
            }
            // contents is reused for each group, so it must be cleared before the next group
            // collects into it.
            contents.clear();
        }

        List<Initiation> fieldInitiations = testMethod.getFieldInitiations();
        fieldInitiations.forEach(initiation -> {
            String content = initiationContent(initiation);
            if (!content.isEmpty()) {
                contents.add(content);
            }
        });
        if (!contents.isEmpty()) {
            initContents.add(String.join(LINEBREAK, contents));
        }
        contents.clear();

        String initMyBatis = initMyBatisPlusService(testMethod.getClassMethod());
        if (!initMyBatis.isEmpty()) {
            initContents.add(String.join(LINEBREAK, initMyBatis));
        }

        testMethod.getParamInitiations().forEach(initiation -> {
            String content = initiationContent(initiation);
            if (!content.isEmpty()) {
                contents.add(content);
            }
        });
        if (!contents.isEmpty()) {
            initContents.add(String.join(LINEBREAK, contents));
        }

        StringBuilder builder = new StringBuilder();
        if (!initContents.isEmpty()) {
            // The Given header appears only when at least one group produced text.
            String setup = "    // Given";
            builder.append(setup).append(LINEBREAK);
            builder.append(String.join(LINEBREAK, initContents));
        }

        return builder.toString();
    }

    /**
     * 初始化内容
     *
     * @param initiation 初始化方法
     * @return 初始化内容
     */
    public String initiationContent(Initiation initiation) {
        // Every Initiation is rendered with the model's static-mock flag, so all of them follow
        // the same setting.
        boolean isStaticMock = model.getStaticMock();
        return initiation.generateContent(isStaticMock, mockFramework);
    }

    @Override
    String generateExecution(TestMethod testMethod) {
        // Emits the When section: an optional doCallRealMethod stub, an optional result variable,
        // then the call to the method under test with the parameter initiations as arguments.
        StringBuilder builder = new StringBuilder();
        builder.append(LINEBREAK).append("    // When").append(LINEBREAK);
        PsiMethod method = testMethod.getMethod();

        doCallRealMethod(builder, method);

        PsiType returnType = method.getReturnType();
        if (returnType != null && !PsiTypeUtil.isVoid(returnType)) {
            // getUniqueName picks a name starting from "result" that avoids the combination's
            // existing variable names. It is stored on testMethod so generateAssertion can refer
            // to it.
            String result = CommonContentUtil
                .getUniqueName(testMethod.getValueCombination().varNames(), "result");
            testMethod.setResult(result);

            PsiClass returnTypeClz = PsiTypeUtil.getPsiClass(returnType);
            // A type-variable return type, or a return class that is private, cannot be named in
            // the test. Such a result is declared as the class's superclass when that is not
            // Object, and otherwise as Object, or Object[] for arrays.
            if (PsiTypeUtil.isGenericsType(returnType) || PsiUtil.isPrivate(returnTypeClz)) {
                if (returnTypeClz != null
                    && returnTypeClz.getSuperClass() != null
                    && !"java.lang.Object".equals(returnTypeClz.getSuperClass().getQualifiedName())) {
                    addImport(returnTypeClz.getSuperClass().getQualifiedName());
                    builder.append(returnTypeClz.getSuperClass().getName())
                        .append(" ")
                        .append(result)
                        .append(" = ");
                } else {
                    if (returnType instanceof PsiArrayType) {
                        builder.append("Object[] ").append(result).append(" = ");
                    } else {
                        builder.append("Object ").append(result).append(" = ");
                    }
                }
            } else {
                // A nameable generic return type is declared raw, so a Map<String, Integer> result
                // is declared as a plain Map.
                if (PsiTypeUtil.hasGenericType(returnType)) {
                    returnType = PsiTypeUtil.getRawType(returnType);
                }
                String typeText = returnType.getPresentableText();
                builder.append(typeText).append(" ").append(result).append(" = ");
            }
        }

        // 确定被测方法的调用者
        PsiClass sourceClass = testClass.getSourceClass();
        PsiClass containingClass = method.getContainingClass();
        String caller;
        // Static methods are called on the class name and instance methods on the field variable.
        // A method of a class nested in the source uses Outer.Inner or that inner class's own
        // variable.
        if (method.hasModifierProperty(PsiModifier.STATIC)) {
            if (containingClass != null && sourceClass.equals(containingClass.getContainingClass())) {
                caller = sourceClass.getName() + "." + containingClass.getName();
            } else {
                caller = sourceClass.getName();
            }
        } else {
            if (containingClass != null && sourceClass.equals(containingClass.getContainingClass())) {
                caller = PsiClassUtil.getClassVarName(containingClass);
            } else {
                caller = PsiClassUtil.getClassVarName(sourceClass);
            }
        }
        builder.append(caller)
            .append(".")
            .append(method.getName())
            .append("(")
            .append(generateArgs(testMethod.getParamInitiations()))
            .append(");")
            .append(LINEBREAK);

        return builder.toString();
    }

    /**
     * The abstract source instance is a deep-stub mock from initAbstractClass. Without this stub,
     * an instance call would return mocked values instead of running the real method.
     */
    private void doCallRealMethod(StringBuilder builder, PsiMethod method) {
        // 如果是抽象类的方法且非静态方法，需要调用doCallRealMethod()
        if (model.getSrcClass().hasModifierProperty(PsiModifier.ABSTRACT)
            && !method.hasModifierProperty(PsiModifier.STATIC)) {
            String invocation = ContentUtil.generateInvocation(method, testFile.getImports());
            String doCallRealMethod = ContentUtil.generateDoCallRealMethod(testClass.getSourceClass(), invocation);
            builder.append(doCallRealMethod).append(LINEBREAK);
        }
    }

    /**
     * 生成断言内容
     *
     * @return 生成后的断言字符串
     */
    @Override
    String generateAssertion(TestMethod testMethod) {
        // The static assertion import is registered even when this method produces no assertion,
        // such as for combinations that expect an exception.
        if (model.getAssertionFramework() == AssertionFrameworkEnum.ASSERTJ) {
            addImport("static org.assertj.core.api.Assertions.*");
        } else if (isJUnit4()) {
            addImport("static org.junit.Assert.*");
        } else {
            addImport("static org.junit.jupiter.api.Assertions.*");
        }
        PsiType assertThrowType = testMethod.getValueCombination().assertThrowType();
        // A combination that expects an exception is checked by the assertThrows wrapper alone, so
        // it gets no Then assertions and no verification.
        if (assertThrowType != null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        PsiMethod method = testMethod.getMethod();

        // 获取当前测试模板的假设返回值
        Branch branch = testMethod.getValueCombination().branch();
        String branchReturn = "";
        if (branch != null) {
            branchReturn = branch.getReturnResult();
        }

        // 获取当前被测方法的返回值
        PsiType returnType = method.getReturnType();
        if (StringUtils.isNotEmpty(branchReturn)) {
            builder.append(LINEBREAK).append("    // Then").append(LINEBREAK);
            // 如果存在假设返回值，则需要断言返回值
            String result = testMethod.getResult();
            if (returnType != null) {
                result = ConvertUtil.boxReturn(returnType, result);
            }
            // A branch return of "true" or "false" becomes a TRUE or FALSE assertion. Any other
            // text, for example "0", is compared for equality with the result after boxReturn.
            AssertionEnum assertionEnum = branchReturn.equals("true")
                ? AssertionEnum.TRUE
                : branchReturn.equals("false")
                    ? AssertionEnum.FALSE
                    : AssertionEnum.EQUAL;
            builder.append(ContentUtil
                .generateAssertion(assertionEnum, result, branchReturn, isJUnit4(), model))
                .append(LINEBREAK);
        } else if (returnType != null && !PsiTypeUtil.isVoid(returnType)) {
            // Without a branch return, a non-void result falls back to defaultAssertion; a void
            // method gets no return assertion here.
            builder.append(LINEBREAK).append("    // Then").append(LINEBREAK);
            // 默认断言返回值
            String result = testMethod.getResult();
            defaultAssertion(testMethod, builder, returnType, result, true);
        }

        // Verification lines come after the return assertions and add the Then header themselves
        // only if builder is still empty.
        if (UTBotSettingsState.getInstance().getVerifyMock().equals("enabled")) {
            verification(testMethod, builder);
        }

        return builder.toString();
    }

    /**
     * Writes at most one assertion (limit 1), trying parameters first and then getters. If neither
     * produces one, defaultAssertion is given the boolean type with the literal true.
     */
    private void voidAssertion(TestMethod testMethod, StringBuilder builder) {
        AtomicInteger count = new AtomicInteger(0);
        int limit = 1;

        StringBuilder assertionBuilder = new StringBuilder();
        // 参数结果断言
        parameterAssertion(testMethod, count, limit, assertionBuilder);

        // 字段断言
        fieldAssertion(testMethod, count, limit, assertionBuilder);

        builder.append(LINEBREAK).append("    // Then").append(LINEBREAK);
        if (assertionBuilder.length() > 0) {
            builder.append(assertionBuilder);
        } else {
            // Looking up the boolean type makes defaultAssertion take its TRUE branch, so the
            // fallback asserts that true holds.
            PsiType returnType = PsiTypeUtil.getTypeByName("boolean", testMethod.getMethod());
            defaultAssertion(testMethod, builder, returnType, "true", true);
        }
    }

    private void fieldAssertion(TestMethod testMethod, AtomicInteger count,
                                int limit, StringBuilder assertionBuilder) {
        // Getters are asserted through the source variable, or through the inner-class variable
        // when the getter belongs to an inner class of the source. The shared count stops once
        // limit is reached.
        testMethod.getClassMethod().getGetters().forEach(getter -> {
            PsiClass sourceClass = testClass.getSourceClass();
            if (count.get() >= limit || sourceClass.getName() == null) {
                return;
            }
            String classVarName = PsiClassUtil.getClassVarName(sourceClass);
            // getter属于源类的内部类时，使用内部类实例调用
            PsiClass containingClass = getter.getContainingClass();
            if (containingClass != null
                && !containingClass.equals(sourceClass)
                && Arrays.asList(sourceClass.getInnerClasses()).contains(containingClass)) {
                classVarName = PsiClassUtil.getClassVarName(containingClass);
            }
            String result = classVarName + "." + getter.getName() + "()";
            PsiType returnType = getter.getReturnType();
            // When the generated argument list is exactly "null", defaultAssertion is called with
            // a null return type.
            if ("null".equals(generateArgs(testMethod.getParamInitiations()))) {
                returnType = null;
            }
            defaultAssertion(testMethod, assertionBuilder, returnType, result, true);
            count.incrementAndGet();
        });
    }

    private void parameterAssertion(TestMethod testMethod, AtomicInteger count, int limit,
                                    StringBuilder assertionBuilder) {
        testMethod.getParamInitiations().stream()
            .filter(initiation -> {
                // 过滤空字段(null字段)
                String varName = initiation.getVarName();
                // The regex skips variables that are a null literal, optionally cast, such as null
                // or (String) null, because no member can be read from them.
                return varName != null && !varName.matches("(\\(.*\\) +)?(null)");
            })
            .forEach(initiation -> {
                if (count.get() >= limit) {
                    return;
                }
                // Container arguments are asserted to hold one element and array arguments to have
                // length zero, each counting toward the limit.
                if (initiation instanceof ContainerInitiation) {
                    String result = initiation.getVarName() + ".size()";
                    String assertion = ContentUtil
                        .generateAssertion(AssertionEnum.EQUAL, result, "1", isJUnit4(), model);
                    assertionBuilder.append(assertion).append(LINEBREAK);
                    count.incrementAndGet();
                } else if (initiation instanceof ArrayInitiation) {
                    String result = initiation.getVarName() + ".length";
                    String assertion = ContentUtil
                        .generateAssertion(AssertionEnum.EQUAL, result, "0", isJUnit4(), model);
                    assertionBuilder.append(assertion).append(LINEBREAK);
                    count.incrementAndGet();
                } else if (initiation instanceof ConstructorInitiation) {
                    // For a constructed argument, setters recorded for its class are mapped to
                    // matching getters. The first getter found is asserted, until the limit is
                    // reached.
                    testMethod.getClassMethod().getSetterMap().forEach((psiClass, setters) -> {
                        PsiTypeUtil.getOptionalPsiClass(initiation.getRealType())
                            .filter(psiClass::equals)
                            .ifPresent(initClass ->
                                setters.stream()
                                .map(PsiMethodUtil::findGetterBySetter)
                                .filter(Optional::isPresent)
                                .filter(getter -> count.get() < limit)
                                .forEach(getter -> {
                                    String result =
                                        initiation.getVarName() + "." + getter.get().getName() + "()";
                                    PsiType returnType = getter.get().getReturnType();
                                    defaultAssertion(testMethod, assertionBuilder, returnType, result, true);
                                    count.incrementAndGet();
                                }));
                    });
                }
            });
    }

    /**
     * 默认断言方法
     *
     * @param builder         Java类字节构造器
     * @param returnType      返回值类型
     * @param result          返回值引用名
     * @param isFirstLayerVoi 是否是第一层，用于判断entity对象与实体对象，避免循环调用
     */
    void defaultAssertion(TestMethod testMethod, StringBuilder builder, PsiType returnType, String result,
                          boolean isFirstLayerVoi) {
        // The expected value comes from ConvertUtil.extractReturnValue on the method under test,
        // falling back to the return type's default value when that is empty.
        String returnValue = ConvertUtil.extractReturnValue(testMethod.getMethod());
        if (StringUtils.isEmpty(returnValue)) {
            returnValue = ConvertUtil.defaultValue(returnType);
        }
        // Arrays get a NULL-kind assertion, booleans a TRUE assertion, and simple or enum types an
        // EQUAL comparison with the expected value. Other types get an entity check on the first
        // layer when isUseConstructor holds, and a NULL-kind assertion otherwise.
        if (PsiTypeUtil.isArray(returnType)) {
            builder.append(ContentUtil
                    .generateAssertion(AssertionEnum.NULL, result, "", isJUnit4(), model))
                .append(LINEBREAK);
        } else if (PsiTypeUtil.isBoolean(returnType)) {
            builder.append(ContentUtil
                    .generateAssertion(AssertionEnum.TRUE, result, "", isJUnit4(), model))
                .append(LINEBREAK);
        } else if (PsiTypeUtil.isSimpleType(returnType) || PsiTypeUtil.isEnum(returnType)) {
            // Only JUnit 4 with JUnit assertions boxes the result expression before the equality
            // assertion.
            if (isJUnit4() && model.getAssertionFramework() == AssertionFrameworkEnum.JUNIT) {
                result = ConvertUtil.boxReturn(returnType, result);
            }
            builder.append(ContentUtil
                    .generateAssertion(AssertionEnum.EQUAL, result, returnValue, isJUnit4(), model))
                .append(LINEBREAK);
        } else {
            if (PsiTypeUtil.isUseConstructor(returnType, testFile.getTestClass().getSourceClass())
                && isFirstLayerVoi) {
                // entityAssertion calls back into this method with isFirstLayerVoi false, so
                // nested objects never recurse into another entity check.
                entityAssertion(testMethod, builder, returnType, result);
            } else {
                builder.append(ContentUtil
                        .generateAssertion(AssertionEnum.NULL, result, "", isJUnit4(), model))
                    .append(LINEBREAK);
            }
        }
    }

    /**
     * With return setters, this builds an expected object, applies each setter with a default
     * value, and asserts equality; that uses up the limit of 1, so the getter loop is skipped.
     * Otherwise the first getter is asserted. If neither applies, a NULL-kind assertion on the
     * result is written.
     */
    private void entityAssertion(TestMethod testMethod, StringBuilder builder, PsiType returnType,
                                 String result) {
        AtomicInteger count = new AtomicInteger(0);
        int limit = 1;

        if (!testMethod.getClassMethod().getReturnSetters().isEmpty()) {
            // 存在返回值setter时，构造期望对象并断言相等
            if (PsiTypeUtil.hasGenericType(returnType)) {
                returnType = PsiTypeUtil.getRawType(returnType);
            }
            // Example: for a User whose smallest constructor takes (String, int), this emits User
            // expect = new User(a, b); where a and b are ConvertUtil's default values for those
            // parameter types.
            builder.append(returnType.getPresentableText())
                .append(" ")
                .append("expect")
                .append(" = ")
                .append("new ")
                .append(returnType.getPresentableText())
                .append("(");
            List<String> params = new ArrayList<>();
            PsiTypeUtil.getOptionalPsiClass(returnType).flatMap(PsiClassUtil::getMinConstructor)
                .ifPresent(constructor -> Stream.of(constructor.getParameterList().getParameters())
                    .forEach(psiParameter -> params.add(ConvertUtil
                        .defaultValue(psiParameter.getType()))));
            builder.append(String.join(", ", params));
            builder.append(")").append(";").append(LINEBREAK);

            for (PsiMethod setter : testMethod.getClassMethod().getReturnSetters()) {
                // A setter with no parameter cannot take a value and is skipped.
                PsiParameter setterParam = setter.getParameterList().getParameter(0);
                if (setterParam == null) {
                    continue;
                }
                PsiType paramType = setterParam.getType();
                String value = ConvertUtil.defaultValue(paramType);
                builder.append("expect")
                    .append(".")
                    .append(setter.getName())
                    .append("(")
                    .append(value)
                    .append(")")
                    .append(";")
                    .append(LINEBREAK);
            }

            builder.append(ContentUtil
                    .generateAssertion(AssertionEnum.EQUAL, result, "expect", isJUnit4(), model))
                .append(LINEBREAK);
            count.incrementAndGet();
        }

        for (PsiMethod getter : testMethod.getClassMethod().getReturnGetters()) {
            if (count.get() >= limit) {
                break;
            }
            // The getter call is appended to the result expression, so a result named result with
            // getName gives result.getName(); the limit stops the loop after one getter.
            result = result + "." + getter.getName() + "()";
            defaultAssertion(testMethod, builder, getter.getReturnType(), result, false);
            count.incrementAndGet();
        }

        // A count of zero means no setter or getter assertion was written, so a NULL-kind
        // assertion on the result stands in.
        if (count.get() == 0) {
            builder.append(ContentUtil
                    .generateAssertion(AssertionEnum.NULL, result, "", isJUnit4(), model))
                .append(LINEBREAK);
        }
    }

    /**
     * For each mock field initiation, writes one verify line per verified expression. Only
     * MockInitiation instances carry verified expressions; other initiation types are skipped.
     */
    private void verification(TestMethod testMethod, StringBuilder builder) {
        addImport("static org.mockito.Mockito.verify");
        List<Initiation> fieldInitiations = testMethod.getFieldInitiations();
        fieldInitiations.forEach(initiation -> {
            if (!(initiation instanceof MockInitiation)) {
                return;
            }
            MockInitiation mockInitiation = (MockInitiation) initiation;
            mockInitiation.getVerifiedExpressions().forEach(psiExpression -> {
                String verifyExp = mockFramework.generateWhenExp(psiExpression, "");
                // The receiver is the text before the first dot of the when expression.
                // replaceFirst closes verify's parenthesis after it, so repo.save(x) becomes
                // verify(repo).save(x);.
                String caller = verifyExp.split("\\.")[0];
                // The Then header is added only when no earlier assertion wrote anything into
                // builder.
                if (builder.length() == 0) {
                    builder.append(LINEBREAK).append("    // Then").append(LINEBREAK);
                }
                builder.append("verify")
                    .append("(")
                    .append(verifyExp.replaceFirst(caller, caller + ")"))
                    .append(";")
                    .append(LINEBREAK);
            });
        });
    }
}
