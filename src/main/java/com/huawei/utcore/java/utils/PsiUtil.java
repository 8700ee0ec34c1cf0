/*
 * Answers questions about IntelliJ PSI elements for test generation: whether an element lies under
 * a module's production source roots, and whether a field is injected, mockable, private or
 * reachable from a class. It also finds a field's getter or setter and a generic superclass's type
 * argument. getMockMembers ties several checks together: it may rebuild the model's SourceClass
 * and store it back, gathers static-call targets and mock fields per class method, filters mapper
 * fields by a setting, and returns sorted MemberInfo entries. Apart from that model and the
 * settings singleton, the methods share no state. Two calls wrap PSI reads in ReadAction; the rest
 * read PSI directly, so the platform expects the caller to hold read access.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.codegen.template.model.SourceClass;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/**
 * PsiElement 工具类
 */
public class PsiUtil {
    /**
     * PsiElement是否在源码路径下
     *
     * @param element PsiElement
     * @return 是否在源码路径下
     */
    public static boolean isPsiElementInSourceModule(PsiElement element) {
        Module module = ProjectUtil.getModule(element);
        // Without a module there are no source roots to compare against, so the element counts as
        // outside.
        if (module == null) {
            return false;
        }
        // Only production SOURCE roots are asked for, so an element inside a test source folder
        // also yields false.
        List<VirtualFile> sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots(JavaSourceRootType.SOURCE);
        if (sourceRoots.isEmpty()) {
            return false;
        }
        // The check is a path-prefix match: a file at /p/src/main/java/A.java matches the root
        // /p/src/main/java. Roots whose canonical path is null are skipped.
        String filePath = element.getContainingFile().getVirtualFile().getPath();
        return sourceRoots.stream().anyMatch(
                root -> root.getCanonicalPath() != null && filePath.startsWith(root.getCanonicalPath()));
    }

    /**
     * 获取所有测试方法
     *
     * @param testVirtualFile VirtualFile
     * @param project Project
     * @return List<PsiMethod>
     */
    public static List<PsiMethod> getAllTestMethod(VirtualFile testVirtualFile, Project project) {
        List<PsiMethod> allTestMethod = new ArrayList<>();
        // When getValidClass finds no class, the list stays empty. allTestMethod is handed to
        // findTestMethod and then returned, so whatever that call adds becomes the result.
        PsiClassUtil.getValidClass(testVirtualFile, project).ifPresent(testClass -> {
            PsiMethod[] methods = ReadAction.compute(testClass::getMethods);
            List<PsiMethod> allMethods = new ArrayList<>(Arrays.asList(methods));
            PsiMethodUtil.findTestMethod(allMethods, allTestMethod);
        });
        return allTestMethod;
    }

    /**
     * 判断是否是自动注入的字段
     *
     * @param field PsiField
     * @return 是否是自动注入的字段
     */
    public static boolean isAutowiredFields(PsiField field) {
        PsiClass fieldClass = field.getContainingClass();
        // getAllFields includes inherited fields; this list is the candidate set that usedFields
        // checks each @Autowired method against.
        List<PsiField> fields = new ArrayList<>(Arrays.asList(fieldClass.getAllFields()));
        // 在所有方法里面查找
        for (PsiMethod method : fieldClass.getMethods()) {
            if (method.hasAnnotation("org.springframework.beans.factory.annotation.Autowired")) {
                // A field counts as injected when an @Autowired method of its class, such as an
                // injecting setter, uses it according to usedFields. This is checked before the
                // field's own annotations.
                if (PsiMethodUtil.usedFields(method, fields).contains(field)) {
                    return true;
                }
            }
        }

        // 字段上直接加了注解
        if (field.hasAnnotation("org.springframework.beans.factory.annotation.Autowired")
            || field.hasAnnotation("javax.annotation.Resource")
            || field.hasAnnotation("javax.inject.Inject")) {
            return true;
        }
        return false;
    }

    /**
     * 参数是否有Mock入参
     * @param psiElement PsiElement
     * @param sourceClass PsiClass
     * @return 是否是有Mock入参
     */
    public static boolean isConstructorMockedParam(PsiElement psiElement, PsiClass sourceClass) {
        if (!(psiElement instanceof PsiParameter)) {
            return false;
        }
        PsiParameter psiParameter = (PsiParameter) psiElement;
        PsiType psiType = psiParameter.getType();
        PsiClass psiClass = PsiTypeUtil.getPsiClass(psiType);
        // Types that isUseConstructor rejects are never treated as constructor-mocked.
        if (!PsiTypeUtil.isUseConstructor(psiType, psiClass)) {
            return false;
        }
        PsiElement scope = psiParameter.getDeclarationScope();
        if (scope instanceof PsiMethod) {
            PsiMethod psiMethod = (PsiMethod) scope;
            // Only parameters of a constructor qualify; parameters of ordinary methods or lambdas
            // fall through to false.
            if (ReadAction.compute(psiMethod::isConstructor)) {
                if (sourceClass == null) {
                    return false;
                }
                // Matching is by name alone: a constructor parameter userDao matches a field
                // userDao declared in sourceClass or inherited by it.
                return Stream.of(sourceClass.getAllFields())
                    .anyMatch(field -> field.getName().equals(psiParameter.getName()));
            }
        }
        return false;
    }

    /**
     * 判断是否是Mock的字段
     *
     * @param psiField Mock 字段
     * @return 是否可以Mock
     */
    public static boolean isMockableField(PsiField psiField) {
        PsiType psiType = psiField.getType();
        // The type must resolve to a class and then pass every exclusion in turn: not simple, not
        // a container, not an array, not an enum. An unresolved type gives false.
        return PsiTypeUtil.getOptionalPsiClass(psiType).filter(psiClass -> !PsiTypeUtil.isSimpleType(psiType))
            .filter(psiClass -> !PsiTypeUtil.isContainer(psiType)).filter(psiClass -> !PsiTypeUtil.isArray(psiType))
            .filter(psiClass -> !PsiTypeUtil.isEnum(psiType)).isPresent();
    }

    /**
     * 判断是否是public static修改
     *
     * @param psiModifierListOwner PsiModifierListOwner
     * @return 是否是public static
     */
    public static boolean isPublicStatic(PsiModifierListOwner psiModifierListOwner) {
        return psiModifierListOwner.hasModifierProperty(PsiModifier.PUBLIC)
            && psiModifierListOwner.hasModifierProperty(PsiModifier.STATIC);
    }

    /**
     * 判断是否是private修改
     *
     * @param psiModifierListOwner PsiModifierListOwner
     * @return 是否是private
     */
    public static boolean isPrivate(PsiModifierListOwner psiModifierListOwner) {
        // A null owner is reported as not private instead of throwing.
        if (psiModifierListOwner == null) {
            return false;
        }
        return psiModifierListOwner.hasModifierProperty(PsiModifier.PRIVATE);
    }

    /**
     * 字段类型（非所在类本身）是否有Mapper
     */
    public static boolean hasMapper(PsiField psiField) {
        // A field whose type is its own containing class is skipped, so hasMapper is only asked
        // about other classes. An unresolved type gives false.
        return PsiTypeUtil.getOptionalPsiClass(psiField.getType())
            .filter(psiClass -> !psiClass.equals(psiField.getContainingClass()))
            .map(PsiClassUtil::hasMapper)
            .orElse(false);
    }

    /**
     * 获取mock的成员
     *
     * @param model ViewModel
     * @param methods 方法列表
     * @return 成员列表
     */
    public static List<MemberInfo> getMockMembers(GenerateTestsModel model, List<PsiMethod> methods) {
        List<PsiMember> members = new ArrayList<>();

        // 收集stub字段
        SourceClass sClass = model.getSourceClass();
        Set<PsiMethod> collect = sClass.getClassMethods().stream().map(ClassMethod::getPsiMethod)
            .collect(Collectors.toSet());
        // The two containsAll checks amount to set equality: existing methods {a, b} and chosen
        // [b, a] reuse the model's SourceClass, while chosen [a] forces a rebuild. The rebuilt
        // class replaces the model's, so the caller's model changes.
        if (!collect.containsAll(methods) || !new HashSet<>(methods).containsAll(collect)) {
            sClass = new SourceClass(model.getSrcClass());
            sClass.construct(methods, model.getMockFramework());
            model.setSourceClass(sClass);
        }
        for (ClassMethod method : sClass.getClassMethods()) {
            // The keys of each static-call map are the members whose static calls need stubbing.
            List<PsiMember> staticClasses = new ArrayList<>(method.getStaticMethodCallMap().keySet());
            members.addAll(staticClasses);
            List<PsiField> fields = new ArrayList<>(method.getMockFields());
            String useH2Database = UTBotSettingsState.getInstance().getUseH2Database();
            // Mapper fields are dropped only when the setting is exactly "enabled". Any other
            // value, including null, keeps every mock field.
            fields.stream()
                .filter(field -> !"enabled".equals(useH2Database) || !PsiUtil.hasMapper(field))
                .forEach(members::add);
        }
        // distinct removes members collected from several methods before they are wrapped, so each
        // member appears once.
        return members.stream().distinct().map(PsiMemberInfo::new).sorted((o1, o2) -> {
            if (o1 instanceof PsiClass && o2 instanceof PsiField) {
                return 1;
            } else if (o1 instanceof PsiField && o2 instanceof PsiClass) {
                return -1;
            }
            // When two entries share a display name, both are renamed to their qualified names
            // inside the comparator and then compared by those. The renaming therefore happens
            // only for pairs the sort actually compares, and it changes the entries themselves.
            if (o1.getDisplayName().equals(o2.getDisplayName())) {
                o1.setDisplayName(o1.getQualifiedName());
                o2.setDisplayName(o2.getQualifiedName());
            }
            return o1.getDisplayName().compareTo(o2.getDisplayName());
        }).collect(Collectors.toList());
    }

    /**
     * 判断是否可以访问
     */
    public static boolean isValidAccess(PsiClass psiClass, PsiMember psiMember) {
        PsiClass containingClass = psiMember.getContainingClass();
        PsiFile containingFile = psiMember.getContainingFile();
        PsiFile containingClzFile = psiClass.getContainingFile();
        // A member or class without a containing class or file is treated as inaccessible.
        if (containingClass == null || containingFile == null || containingClzFile == null) {
            return false;
        }
        // Public members, and any member of psiClass itself, are accessible without looking at
        // packages.
        if (psiMember.hasModifierProperty(PsiModifier.PUBLIC) || containingClass.equals(psiClass)) {
            return true;
        }
        // 同一包下可以访问
        if (psiMember.hasModifierProperty(PsiModifier.PACKAGE_LOCAL)) {
            // Package-private access needs both files to be Java files with equal package names.
            // For example, com.a and com.a.b differ, so the result is false.
            if (containingFile instanceof PsiJavaFile && containingClzFile instanceof PsiJavaFile) {
                String packageName = ((PsiJavaFile) containingFile).getPackageName();
                String clzPackageName = ((PsiJavaFile) containingClzFile).getPackageName();
                return packageName.equals(clzPackageName);
            } else {
                return false;
            }
        }

        // 同包或者为子类
        if (psiMember.hasModifierProperty(PsiModifier.PROTECTED)) {
            if (containingFile instanceof PsiJavaFile && containingClzFile instanceof PsiJavaFile) {
                String packageName = ((PsiJavaFile) containingFile).getPackageName();
                String clzPackageName = ((PsiJavaFile) containingClzFile).getPackageName();
                // Within the same package, a protected member is accessible.
                if (packageName.equals(clzPackageName)) {
                    return true;
                } else {
                    // Outside the package, a protected member is accepted only when psiClass
                    // directly extends its class through the extends list; deeper or reverse
                    // inheritance gives false.
                    return Arrays.stream(psiClass.getExtendsListTypes()).anyMatch(type -> {
                        if (PsiTypeUtil.getOptionalPsiClass(type).isPresent()) {
                            return PsiTypeUtil.getOptionalPsiClass(type)
                                .get()
                                .equals(containingClass);
                        }
                        return false;
                    });
                }
            } else {
                return false;
            }
        }
        // Private members of other classes, and members matching no branch above, end here.
        return false;
    }

    /**
     * 提取Class的Generic类型
     *
     * @param psiField 属性
     * @param psiClass 类
     * @return Pair
     */
    public static Optional<Pair<PsiType, PsiClass>> extractGenericFieldExtendCls(PsiField psiField, PsiClass psiClass) {
        PsiReferenceList extendsList = psiClass.getExtendsList();
        PsiType psiFieldType = psiField.getType();
        // A result needs psiClass to extend the field's declaring class, and isGenericsType must
        // accept the field type. For example, with class UserService extends
        // BaseService<UserMapper> and a field T mapper in BaseService, the result is (T,
        // UserMapper).
        if (extendsList != null && PsiTypeUtil.isGenericsType(psiFieldType)) {
            PsiClassType[] referencedTypes = extendsList.getReferencedTypes();
            PsiClass fieldClass = psiField.getContainingClass();
            for (PsiClassType referencedType : referencedTypes) {
                PsiClass resolve = referencedType.resolve();
                if (resolve != null && resolve.equals(fieldClass)) {
                    PsiType[] parameters = referencedType.getParameters();
                    // Only the first type argument is used, and only when it is a class reference
                    // that resolves. A wildcard or an unresolvable name yields an empty result.
                    if (parameters.length > 0 && parameters[0] instanceof PsiClassReferenceType) {
                        PsiClass mapper = ((PsiClassReferenceType) parameters[0]).resolve();
                        if (mapper != null) {
                            return Optional.of(Pair.of(psiFieldType, mapper));
                        }
                    }
                }
            }
            // Both branches return empty, so a present result only ever comes from the loop above.
            return Optional.empty();
        } else {
            return Optional.empty();
        }
    }

    /**
     * 查找Field的getter方法
     *
     * @param psiField PsiField
     * @return PsiMethod 方法信息
     */
    public static Optional<PsiMethod> findGetter(PsiField psiField) {
        PsiClass containingClass = psiField.getContainingClass();
        if (containingClass == null) {
            return Optional.empty();
        }
        // The first public method in getMethods order that isGetter accepts and that returns a
        // plain reference to the field is chosen. Both return name; and return this.name; qualify,
        // while return name.trim(); does not.
        return Stream.of(containingClass.getMethods())
            .filter(psiMethod -> psiMethod.hasModifierProperty(PsiModifier.PUBLIC))
            .filter(PsiMethodUtil::isGetter)
            .filter(psiMethod -> PsiTreeUtil.findChildrenOfType(psiMethod, PsiReturnStatement.class)
                .stream()
                .map(PsiReturnStatement::getReturnValue)
                .filter(psiExpression -> psiExpression instanceof PsiReferenceExpression)
                .map(psiExpression -> ((PsiReferenceExpression) psiExpression).resolve())
                .anyMatch(psiElement -> Objects.equals(psiElement, psiField))
            )
            .findFirst();
    }

    /**
     * 查找Field的setter方法
     *
     * @param psiField PsiField
     * @return PsiMethod 方法信息
     */
    public static Optional<PsiMethod> findSetter(PsiField psiField) {
        PsiClass containingClass = psiField.getContainingClass();
        if (containingClass == null) {
            return Optional.empty();
        }
        // A setter qualifies when any assignment's left side resolves to the field, as in
        // this.name = name;. An assignment to an element, such as items[0] = x, has no reference
        // on its left side and does not count.
        return Stream.of(containingClass.getMethods())
            .filter(psiMethod -> psiMethod.hasModifierProperty(PsiModifier.PUBLIC))
            .filter(PsiMethodUtil::isSetter)
            .filter(psiMethod -> PsiTreeUtil.findChildrenOfType(psiMethod, PsiAssignmentExpression.class)
                .stream()
                .map(PsiAssignmentExpression::getLExpression)
                .filter(psiExpression -> psiExpression instanceof PsiReferenceExpression)
                .map(psiExpression -> ((PsiReferenceExpression) psiExpression).resolve())
                .anyMatch(psiElement -> Objects.equals(psiElement, psiField))
            )
            .findFirst();
    }
}
