/*
 * Walks an IntelliJ PSI type to gather the class types it mentions, and renders a resolved class
 * as source-like text for a JSON result. The first collectClassTypes overload goes up to depth 4,
 * follows generic parameters and field types, and uses the caller's processedTypes set to visit
 * each class once. The second overload follows only the type's own structure (generic parameters,
 * array elements, wildcard bounds, intersections, unions) and keeps classes accepted by
 * checkPsiType. isJdkType and isSimpleType decide which classes the deep walk keeps.
 * getClassFieldText and getEnumClassFieldText put together package, imports, header, fields and
 * methods; every PSI read runs inside ReadAction.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiCapturedWildcardType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDisjunctionType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIntersectionType;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWildcardType;
import com.intellij.psi.impl.source.PsiFieldImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * psi类型util类
 *
 */
public class PsiTypeUtil {
    // 收集所有的PsiClassType
    public static void collectClassTypes(PsiType psiType, List<PsiClassType> classTypes,
                                          Set<PsiClassType> processedTypes, int depth) {
        // A null or empty type ends the walk, which also covers an unbounded wildcard whose
        // getBound() gives null.
        if (ObjectUtils.isEmpty(psiType)) {
            return;
        }
        // Depths 0 to 4 are processed, so a chain of nested generics or field types is cut after
        // five levels.
        if (depth > 4) {
            return;
        }

        if (psiType instanceof PsiClassType) {
            PsiClassType psiClassType = (PsiClassType) psiType;

            // 无法解析或字段过多的类不处理
            PsiClass resolve = ReadAction.compute(psiClassType::resolve);
            // Types that do not resolve to a class are dropped here, before any later step asks
            // for their fields.
            if (resolve == null) {
                return;
            }
            PsiField[] allFields = ReadAction.compute(() -> psiClassType.resolve().getAllFields());
            if (allFields == null) {
                return;
            }
            int fieldLen = ReadAction.compute(() -> psiClassType.resolve().getAllFields().length);
            // getAllFields counts inherited fields too, so a class with 60 own and 50 inherited
            // fields (110) is skipped.
            if (fieldLen > 100) {
                return;
            }

            // 处理泛型参数
            PsiType[] parameters = ReadAction.compute(psiClassType::getParameters);
            // Generic arguments are walked before the processedTypes check, so in List<Foo> the
            // class Foo is reached even though List itself is later dropped as a JDK type.
            for (PsiType parameter : parameters) {
                ReadAction.run(() -> collectClassTypes(parameter, classTypes, processedTypes, depth + 1));
            }

            if (!processedTypes.contains(psiClassType)) {
                // A JDK class is neither recorded in processedTypes nor added, so it is tested
                // again each time it is met.
                if (isJdkType(psiClassType)) {
                    return;
                }
                // Classes outside the package prefix tested in isSimpleType are kept only when
                // they are the root type passed in at depth 0; deeper ones are ignored.
                if (isSimpleType(psiClassType)) {
                    if (depth == 0) {
                        classTypes.add(psiClassType);
                    }
                    return;
                }
                PsiClass resolvedClass = ReadAction.compute(() -> ((PsiClassType) psiType).resolve());
                if (resolvedClass == null) {
                    return;
                }
                // 获取类中内部调用的自定义类
                List<PsiClassType> innerCallsClassTypes = PsiClassUtil.getInnerCallsClassTypes(resolvedClass);
                // 将类内部调用的自定义类添加到列表
                classTypes.addAll(innerCallsClassTypes);

                // 添加当前的PsiClassType到结果列表
                processedTypes.add(psiClassType);
                // The class is marked processed before its fields are walked, so a field whose
                // type is the class itself stops at the contains check. The inner-call types and
                // this class are added without checking classTypes for entries already present.
                classTypes.add(psiClassType);

                // 处理类的字段递归
                PsiClass psiClass = ReadAction.compute(psiClassType::resolve);
                if (psiClass != null) {
                    PsiField[] fields = ReadAction.compute(psiClass::getFields);
                    // getFields returns only fields declared in this class, so inherited field
                    // types are not walked, unlike the count check above.
                    for (PsiField field : fields) {
                        PsiType type = ReadAction.compute(field::getType);
                        // 递归调用，处理字段类型中的PsiClassType
                        ReadAction.run(() -> collectClassTypes(type, classTypes, processedTypes, depth + 1));
                    }
                }
            }
        } else if (psiType instanceof PsiArrayType) {
            // Array, wildcard, captured-wildcard, intersection and union types add a depth level
            // without resolving anything. Primitive types match no branch and add nothing.
            PsiArrayType arrayType = (PsiArrayType) psiType;
            // 处理数组元素的类型
            collectClassTypes(arrayType.getComponentType(), classTypes, processedTypes, depth + 1);
        } else if (psiType instanceof PsiWildcardType) {
            PsiWildcardType wildcardType = (PsiWildcardType) psiType;
            // 处理通配符类型
            collectClassTypes(wildcardType.getBound(), classTypes, processedTypes, depth + 1);
        } else if (psiType instanceof PsiCapturedWildcardType) {
            PsiCapturedWildcardType capturedWildcardType = (PsiCapturedWildcardType) psiType;
            // 处理捕获的通配符类型
            collectClassTypes(capturedWildcardType.getWildcard(), classTypes, processedTypes, depth + 1);
        } else if (psiType instanceof PsiIntersectionType) {
            PsiIntersectionType intersectionType = (PsiIntersectionType) psiType;
            // 处理交集类型，遍历每个类型
            for (PsiType conjunct : intersectionType.getConjuncts()) {
                collectClassTypes(conjunct, classTypes, processedTypes, depth + 1);
            }
        } else if (psiType instanceof PsiDisjunctionType) {
            PsiDisjunctionType disjunctionType = (PsiDisjunctionType) psiType;
            // 处理联合类型，遍历每个类型
            for (PsiType disjunction : disjunctionType.getDisjunctions()) {
                collectClassTypes(disjunction, classTypes, processedTypes, depth + 1);
            }
        }

    }

    // 判断是否是JDK类型
    public static boolean isJdkType(PsiClassType psiClassType) {
        // An unresolved class or one without a qualified name (anonymous or local) counts as JDK,
        // so collectClassTypes skips it.
        PsiClass psiClass = ReadAction.compute(psiClassType::resolve);
        if (psiClass == null) {
            return true;
        }
        String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
        if (qualifiedName == null) {
            return true;
        }
        // This is a plain prefix test: "java." needs the dot, while "javax" matches any name
        // starting with those five letters.
        return qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax");
    }

    // 判断是否是简单类型 生成用例时
    public static boolean isSimpleType(PsiClassType psiClassType) {
        // Like isJdkType, an unresolved type or a type without a qualified name returns true.
        PsiClass psiClass = ReadAction.compute(psiClassType::resolve);
        if (psiClass == null) {
            return true;
        }
        String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
        if (qualifiedName == null) {
            return true;
        }
        return !qualifiedName.startsWith("com.huawei");
    }


    /**
     * 获取类的字段信息
     *
     * @param type psiType
     */
    public static JSONObject getClassFieldText(PsiClassType type) {
        // Returns an empty JSONObject when the type does not resolve. Otherwise the result holds
        // "packageName" and "structInfo".
        PsiClass resolve = ReadAction.compute(type::resolve);
        if (ObjectUtils.isEmpty(resolve)) {
            return new JSONObject();
        }
        PsiFile containingFile = ReadAction.compute(resolve::getContainingFile);
        String packageName = "";
        // Classes outside a Java file keep the empty package name, so the text begins with
        // "package " followed by nothing.
        if (containingFile instanceof PsiJavaFile) {
            PsiJavaFile psiJavaFile = (PsiJavaFile) containingFile;
            packageName = ReadAction.compute(psiJavaFile::getPackageName);
        }

        String imports = ReadAction.compute(() -> PsiClassUtil.getImports(resolve));
        String modifierList = PsiClassUtil.getModifierList(resolve);
        String classType = PsiClassUtil.getClassType(resolve);
        String name = ReadAction.compute(resolve::getName);
        // getAllFields includes inherited fields, so the rendered body also lists superclass
        // fields. Fields whose text is blank are dropped, and the rest are joined one per line.
        String fields = ReadAction.compute(() -> Arrays.stream(resolve.getAllFields())
                .map(PsiFieldUtil::getFieldTextWithoutComment)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(System.lineSeparator())));
        String methods = PsiClassUtil.getPublicMethods(resolve);
        // For a class Foo in package a.b, the text reads "package a.b", then a blank line, the
        // imports and a blank line if any, then the header with "Foo {", the fields and a blank
        // line, the public methods, and "}".
        String classStructInfo = "";
        // 包信息
        classStructInfo += "package " + packageName + System.lineSeparator() + System.lineSeparator();
        // 导包
        if (StringUtils.isNotBlank(imports)) {
            classStructInfo += imports + System.lineSeparator() + System.lineSeparator();
        }
        // 类和注释信息
        classStructInfo += modifierList + " " + classType + " " + name + " {" + System.lineSeparator();
        // 字段相关信息
        if (StringUtils.isNotBlank(fields)) {
            classStructInfo += fields + System.lineSeparator() + System.lineSeparator();
        }
        // 方法信息
        if (StringUtils.isNotBlank(methods)) {
            classStructInfo += methods;
        }
        classStructInfo += "}";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("packageName", packageName);
        jsonObject.put("structInfo", classStructInfo);
        return jsonObject;
    }

    /**
     * 获取枚举类字段
     *
     * @param resolve psiClass
     */
    public static JSONObject getEnumClassFieldText(PsiClass resolve) {
        // Same layout as getClassFieldText, taking an already resolved class. The enum constants
        // get their own section between the header and the fields.
        if (ObjectUtils.isEmpty(resolve)) {
            return new JSONObject();
        }

        PsiFile containingFile = ReadAction.compute(resolve::getContainingFile);
        String packageName = "";
        if (containingFile instanceof PsiJavaFile) {
            PsiJavaFile psiJavaFile = (PsiJavaFile) containingFile;
            packageName = ReadAction.compute(psiJavaFile::getPackageName);
        }

        String imports = ReadAction.compute(() -> PsiClassUtil.getImports(resolve));
        String modifierList = PsiClassUtil.getModifierList(resolve);
        String classType = PsiClassUtil.getClassType(resolve);
        String name = ReadAction.compute(resolve::getName);
        String enumConstant = PsiClassUtil.getEnumConstant(resolve);
        // Only fields that are PsiFieldImpl instances are rendered here. Other PsiField
        // implementations are left out, and the constants come from getEnumConstant instead.
        String fields = ReadAction.compute(() -> Arrays.stream(resolve.getAllFields())
                .filter(item -> item instanceof PsiFieldImpl)
                .map(PsiFieldUtil::getFieldTextWithoutComment)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(System.lineSeparator())));
        String methods = PsiClassUtil.getEnumMethods(resolve);
        String classStructInfo = "";
        // 包信息
        classStructInfo += "package " + packageName + System.lineSeparator() + System.lineSeparator();
        // 导包
        if (StringUtils.isNotBlank(imports)) {
            classStructInfo += imports + System.lineSeparator() + System.lineSeparator();
        }
        // 类和注释信息
        classStructInfo += modifierList + " " + classType + " " + name + " {" + System.lineSeparator();
        // 枚举信息
        if (StringUtils.isNotBlank(enumConstant)) {
            classStructInfo += enumConstant + System.lineSeparator() + System.lineSeparator();
        }
        // 字段相关信息
        if (StringUtils.isNotBlank(fields)) {
            classStructInfo += fields + System.lineSeparator() + System.lineSeparator();
        }
        // 方法信息
        if (StringUtils.isNotBlank(methods)) {
            classStructInfo += methods;
        }
        classStructInfo += "}";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("packageName", packageName);
        jsonObject.put("structInfo", classStructInfo);
        return jsonObject;
    }

    private static boolean checkPsiType(PsiClassType psiClassType) {
        // Returns true for unresolved types and for types without a qualified name. For resolved
        // names, it returns true only when the name is outside java./javax and starts with the
        // prefix tested in isSimpleType.
        PsiClass psiClass = ReadAction.compute(psiClassType::resolve);
        if (psiClass == null) {
            return true;
        }
        String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
        if (qualifiedName == null) {
            return true;
        }

        return !(qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax")) && qualifiedName.startsWith("com.huawei");
    }

    // 收集所有的PsiClassType
    public static void collectClassTypes(PsiType psiType, List<PsiClassType> classTypes) {
        // Has no depth limit and does not visit fields, so recursion ends only when the type's own
        // nesting is used up. For Map<String, List<Foo>>, only Foo can be added, provided
        // checkPsiType accepts it.
        if (ObjectUtils.isEmpty(psiType)) {
            return;
        }
        if (psiType instanceof PsiClassType) {
            PsiClassType psiClassType = (PsiClassType) psiType;

            // The list doubles as the visited set. contains is a linear scan that relies on
            // PsiClassType equality, so each accepted type appears once.
            if (checkPsiType(psiClassType) && ReadAction.compute(() -> !classTypes.contains(psiClassType))) {
                classTypes.add(psiClassType);
            }

            // 处理泛型参数
            PsiType[] parameters = ReadAction.compute(psiClassType::getParameters);
            // Generic arguments are walked whether or not the outer type was accepted.
            for (PsiType parameter : parameters) {
                ReadAction.run(() -> collectClassTypes(parameter, classTypes));
            }

        } else if (psiType instanceof PsiArrayType) {
            PsiArrayType arrayType = (PsiArrayType) psiType;
            collectClassTypes(arrayType.getComponentType(), classTypes);
        } else if (psiType instanceof PsiWildcardType) {
            PsiWildcardType wildcardType = (PsiWildcardType) psiType;
            collectClassTypes(wildcardType.getBound(), classTypes);
        } else if (psiType instanceof PsiCapturedWildcardType) {
            PsiCapturedWildcardType capturedWildcardType = (PsiCapturedWildcardType) psiType;
            collectClassTypes(capturedWildcardType.getWildcard(), classTypes);
        } else if (psiType instanceof PsiIntersectionType) {
            PsiIntersectionType intersectionType = (PsiIntersectionType) psiType;
            for (PsiType conjunct : intersectionType.getConjuncts()) {
                collectClassTypes(conjunct, classTypes);
            }
        } else if (psiType instanceof PsiDisjunctionType) {
            PsiDisjunctionType disjunctionType = (PsiDisjunctionType) psiType;
            for (PsiType disjunction : disjunctionType.getDisjunctions()) {
                collectClassTypes(disjunction, classTypes);
            }
        }
    }
}
