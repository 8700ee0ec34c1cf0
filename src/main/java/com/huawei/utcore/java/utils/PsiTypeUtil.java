package com.huawei.utcore.java.utils;

import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiCapturedWildcardType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypeParameterList;
import com.intellij.psi.PsiTypeParameterListOwner;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.PsiWildcardType;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.impl.source.PsiImmediateClassType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * PsiTypes utility.
 *
 */
public class PsiTypeUtil {
    /**
     * Get the min parameters constructor method if it exists.
     *
     * @param psiType PsiType the type
     * @return Optional PsiMethod
     */
    public static Optional<PsiMethod> getMinConstructor(PsiType psiType) {
        return getOptionalPsiClass(psiType).flatMap(PsiClassUtil::getMinConstructor);
    }

    /**
     * Test the type if it's a collection/container.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isContainer(PsiType psiType) {
        return isListOrSet(psiType) || isMap(psiType);
    }

    /**
     * Test the type if it's a builder.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isBuilder(PsiType psiType) {
        return getOptionalPsiClass(psiType).map(psiClass -> psiClass.hasAnnotation("lombok.Builder"))
                .orElse(false);
    }

    /**
     * Test the type if it's an array.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isArray(PsiType psiType) {
        return psiType instanceof PsiArrayType;
    }

    /**
     * Test the type if it is Collection{@link List}/{@link Set}.
     *
     * @param psiType PsiType
     * @return boolean
     */
    public static boolean isListOrSet(PsiType psiType) {
        return isList(psiType) || isSet(psiType);
    }

    /**
     * Test the type if it's {@link java.util.List}.
     *
     * @param psiType {@link java.util.List}
     * @return boolean
     */
    public static boolean isList(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        boolean ret = false;
        // Generic and array types are reduced first, so List<String> and List[] are matched by
        // their raw element type before the name checks.
        psiType = getRawType(psiType);
        if (psiType instanceof PsiImmediateClassType) {
            if (psiType.getCanonicalText().equals("java.util.List")) {
                ret = true;
            }
        } else if (psiType instanceof PsiClassReferenceType) {
            PsiClassReferenceType psiClassReferenceType = (PsiClassReferenceType) psiType;
            // An unresolved reference type is matched by simple name only, so any class named List
            // counts, whatever its package.
            if (psiClassReferenceType.getName().equals("List")) {
                ret = true;
            }
        } else if (psiType.getCanonicalText().equals("java.util.List")) {
            ret = true;
        }
        PsiType finalPsiType = psiType;
        // Supertypes are searched recursively, so ArrayList or a user class implementing List also
        // returns true; the walk ends at types with no supertypes.
        PsiType[] superTypes = ReadAction.compute(finalPsiType::getSuperTypes);
        return ret || Stream.of(superTypes).anyMatch(PsiTypeUtil::isList);
    }

    /**
     * Test the type if it's a {@link java.util.Set}.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isSet(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        boolean ret = false;
        psiType = getRawType(psiType);
        if (psiType instanceof PsiImmediateClassType) {
            if (psiType.getCanonicalText().equals("java.util.Set")) {
                ret = true;
            }
        } else if (psiType instanceof PsiClassReferenceType) {
            PsiClassReferenceType psiClassReferenceType = (PsiClassReferenceType) psiType;
            if (psiClassReferenceType.getName().equals("Set")) {
                ret = true;
            }
        } else if (psiType.getCanonicalText().equals("java.util.Set")) {
            ret = true;
        }
        // Unlike isList, this supertype lookup is not wrapped in allowSlowOperations.
        return ret || Stream.of(psiType.getSuperTypes()).anyMatch(PsiTypeUtil::isSet);
    }

    /**
     * Test the type if it's a {@link java.util.Map}.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isMap(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        boolean ret = false;
        psiType = getRawType(psiType);
        if (psiType instanceof PsiImmediateClassType) {
            if (psiType.getCanonicalText().equals("java.util.Map")) {
                ret = true;
            }
        } else if (psiType instanceof PsiClassReferenceType) {
            PsiClassReferenceType psiClassReferenceType = (PsiClassReferenceType) psiType;
            if (psiClassReferenceType.getName().equals("Map")) {
                ret = true;
            }
        } else if (psiType.getCanonicalText().equals("java.util.Map")) {
            ret = true;
        }
        return ret || Stream.of(psiType.getSuperTypes()).anyMatch(PsiTypeUtil::isMap);
    }

    /**
     * Test the type if it's a simple type, such as boolean/string/character/basic numbers
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isSimpleType(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        // Assignment with |= keeps evaluating every check; the result is true if any single check
        // matches.
        boolean isReturn = isBoolean(psiType);
        isReturn |= isFloat(psiType) || isDouble(psiType);
        isReturn |= isString(psiType) || isCharacter(psiType);
        isReturn |= isByte(psiType) || isShort(psiType) || isInteger(psiType) || isLong(psiType);
        return isReturn;
    }

    /**
     * Test the type if it primitive.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isPrimitiveType(PsiType psiType) {
        if (!(psiType instanceof PsiPrimitiveType)) {
            return false;
        }
        // PSI models void and the null type as primitive types, so both are excluded here.
        return !isVoid(psiType) && !isNull(psiType);
    }

    /**
     * Test the type if it's the null type.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isNull(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        // Matches the type of the literal null, not a nullable reference type.
        return psiType.equalsToText("null");
    }

    /**
     * test the type if it's {@link java.lang.String}.
     *
     * @param psiType {@link java.lang.String}
     * @return true/false
     */
    public static boolean isString(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        // Reading canonical text needs read access to PSI; ReadAction lets these checks run off
        // the event thread.
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.String");
    }

    /**
     * Test the type if it's {@link java.lang.Object}.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isObject(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Object");
    }

    /**
     * Test the type if it's {@link java.lang.Class}.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isClass(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        return getOptionalPsiClass(psiType).map(psiClass -> {
            // Qualified name is null for anonymous and local classes; that case yields false.
            String type = psiClass.getQualifiedName();
            return type != null && type.equals("java.lang.Class");
        }).orElse(false);
    }

    /**
     * test the type if it's {@link Boolean}.
     *
     * @param psiType {@link Boolean}
     * @return true/false
     */
    public static boolean isBoolean(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        // Boxed and primitive spellings are both accepted so that Boolean and boolean are treated
        // alike.
        return type.equals("java.lang.Boolean") || type.equals("boolean");
    }

    /**
     * test the type if it's {@link java.lang.Integer}.
     *
     * @param psiType {@link Integer}
     * @return true/false
     */
    public static boolean isInteger(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Integer") || type.equals("int");
    }

    /**
     * test the type if it's {@link java.lang.Long}.
     *
     * @param psiType {@link Long}
     * @return true/false
     */
    public static boolean isLong(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Long") || type.equals("long");
    }

    /**
     * test the type if it's {@link java.lang.Short}.
     *
     * @param psiType {@link java.lang.Short}
     * @return true/false
     */
    public static boolean isShort(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Short") || type.equals("short");
    }

    /**
     * test the type if it's {@link java.lang.Byte}.
     *
     * @param psiType {@link java.lang.Byte}
     * @return true/false
     */
    public static boolean isByte(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Byte") || type.equals("byte");
    }

    /**
     * test the type if it's {@link java.lang.Double}.
     *
     * @param psiType {@link java.lang.Double}
     * @return true/false
     */
    public static boolean isDouble(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Double") || type.equals("double");
    }

    /**
     * test the type if it's {@link java.lang.Float}.
     *
     * @param psiType {@link java.lang.Float}
     * @return true/false
     */
    public static boolean isFloat(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Float") || type.equals("float");
    }

    /**
     * test the type if it's {@link Character}.
     *
     * @param psiType {@link Character}
     * @return true/false
     */
    public static boolean isCharacter(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.lang.Character") || type.equals("char");
    }

    /**
     * test the type if it's {@link java.math.BigDecimal}/{@link java.math.BigInteger}.
     *
     * @param psiType {@link java.math.BigDecimal}/{@link java.math.BigInteger}
     * @return true/false
     */
    public static boolean isBigNum(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.math.BigDecimal") || type.equals("java.math.BigInteger");
    }

    /**
     * Test the type if it's a basic numeric. Note: {@link Number} will return false.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isNum(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        // Only exact primitive and boxed names match, so Number, BigDecimal and AtomicInteger all
        // return false.
        boolean isNumber = isByte(psiType) || isShort(psiType)
                || isInteger(psiType) || isLong(psiType);
        boolean isDecimal = isDouble(psiType) || isFloat(psiType);
        return isNumber || isDecimal;
    }

    /**
     * Tests if the type is a {@link Double} or {@link Float}.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isDecimal(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        return isDouble(psiType) || isFloat(psiType);
    }

    /**
     * test the type if is time or date.
     *
     * @param psiType LocalTime/LocalDate/LocalDateTime
     * @return true/false
     */
    public static boolean isLocalDateTime(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        String type = ReadAction.compute(psiType::getCanonicalText);
        return type.equals("java.time.LocalTime")
                || type.equals("java.time.LocalDate")
                || type.equals("java.time.LocalDateTime");
    }

    /**
     * Test {@link java.math.BigDecimal}/{@link java.math.BigInteger} or local time/date types.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isToolType(PsiType psiType) {
        return isBigNum(psiType) || isLocalDateTime(psiType);
    }

    /**
     * Test the type if it's Enum type.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isEnum(PsiType psiType) {
        return getOptionalPsiClass(psiType).map(PsiClass::isEnum).orElse(false);
    }

    /**
     * Get the raw psiType.
     *
     * @param psiType <pre>
     *                String ==> String
     *                List, List<String> ==> List
     *                String[] ==> String
     *                String[][] ==> String</pre>
     * @return Base type of the given psiType
     */
    public static PsiType getRawType(PsiType psiType) {
        if (psiType instanceof PsiClassType) {
            PsiClassType classType = (PsiClassType) psiType;
            // A class type without parameters is already raw and is returned as it is, which also
            // ends the recursion.
            if (!ReadAction.compute(classType::hasParameters)) {
                return classType;
            }
            PsiClassType rawType = classType.rawType();
            return getRawType(rawType);
        } else if (psiType instanceof PsiArrayType) {
            // Arrays of any depth go straight to the element type, e.g. String[][] gives String,
            // so array dimension is lost.
            return psiType.getDeepComponentType();
        }
        return psiType;
    }

    /**
     * Get the ComponentType.
     *
     * @param psiType PsiType
     * @return PsiType
     */
    public static PsiType getComponentType(PsiType psiType) {
        if (psiType instanceof PsiArrayType) {
            PsiType type = ((PsiArrayType) psiType).getComponentType();
            // Nested component types are unwrapped recursively; for a non-array the call is simply
            // getRawType.
            return getRawType(getComponentType(type));
        }
        return getRawType(psiType);
    }

    /**
     * Collect the imports needed by the given type, including its type parameters.
     *
     * @param type    PsiType
     * @param imports Collection
     */
    public static void importTypes(PsiType type, Collection<String> imports) {
        if (type == null || isVoid(type)) {
            return;
        }
        // Primitives and arrays have no type arguments, so one import of their long class name is
        // enough.
        if (!(type instanceof PsiClassType)) {
            ContentUtil.addImport(imports, ConvertUtil.getLongClass(type));
            return;
        }

        PsiClass psiClass = getPsiClass(type);
        // A nested class is referenced through its outer class, so the outer class's qualified
        // name is imported.
        if (psiClass != null && psiClass.getContainingClass() != null) {
            ContentUtil.addImport(imports, psiClass.getContainingClass().getQualifiedName());
        }

        // A type variable such as T has no import of its own; its first supertype, usually the
        // bound or Object, is imported instead.
        if (psiClass instanceof PsiTypeParameter) {
            if (isGenericsType(type)) {
                return;
            }
            PsiType superType = type.getSuperTypes()[0];
            importTypes(superType, imports);
        }

        // Every nested type argument is visited recursively; the type itself is skipped to avoid
        // endless recursion.
        getTypes(type).stream().filter(psiType -> !psiType.equals(type)).forEach(psiType -> importTypes(psiType,
                imports));

        PsiClassType classReferenceType = (PsiClassType) type;
        // Type variables and wildcards cannot be imported by name, so the walk stops here for
        // them.
        if (isGenericsType(classReferenceType)) {
            return;
        }

        ContentUtil.addImport(imports, ConvertUtil.getLongClass(classReferenceType.rawType()));

        PsiType[] types = classReferenceType.getParameters();
        List<PsiType> typeList;
        // Breadth-first over type arguments: each pass handles one nesting level and queues the
        // next, ending when a level has no parameters.
        while (ArrayUtils.isNotEmpty(types)) {
            typeList = new ArrayList<>();
            for (PsiType tp : types) {
                // Container arguments also bring in their default implementation classes, which
                // generated code uses to create instances.
                addContainerDefaultImports(tp, imports);
                if (tp instanceof PsiWildcardType) {
                    PsiWildcardType wildcardType = (PsiWildcardType) tp;
                    PsiType bound = wildcardType.getBound();
                    importTypes(bound, imports);
                } else if (tp instanceof PsiClassType) {
                    PsiClassType paramClassType = (PsiClassType) tp;
                    if (isGenericsType(paramClassType)) {
                        // A type variable argument is skipped, but its siblings on the same level
                        // are still processed.
                        continue;
                    }
                    ContentUtil.addImport(imports, ConvertUtil.getLongClass(paramClassType.rawType()));
                    if (paramClassType.hasParameters()) {
                        typeList.addAll(Arrays.asList(paramClassType.getParameters()));
                    }
                }
            }
            types = typeList.toArray(new PsiType[0]);
        }
    }

    private static void addContainerDefaultImports(PsiType tp, Collection<String> imports) {
        if (isList(tp)) {
            ContentUtil.addImport(imports, "java.util.List");
            ContentUtil.addImport(imports, "java.util.ArrayList");
        }
        if (isSet(tp)) {
            ContentUtil.addImport(imports, "java.util.Set");
            ContentUtil.addImport(imports, "java.util.HashSet");
        }
        if (isMap(tp)) {
            ContentUtil.addImport(imports, "java.util.Map");
            ContentUtil.addImport(imports, "java.util.HashMap");
        }
    }

    /**
     * Get the parameters that need to be set for the class of the given type.
     *
     * @param psiType     PsiType
     * @param classMethod ClassMethod
     * @return PsiParameter list
     */
    public static List<PsiParameter> needSetParams(PsiType psiType, ClassMethod classMethod) {
        return PsiClassUtil.needSetParams(getPsiClass(psiType), classMethod);
    }

    /**
     * check if the class of the given type is built through its constructor from the source class.
     *
     * @param psiType     PsiType
     * @param sourceClass PsiClass
     * @return true/false
     */
    public static boolean isUseConstructor(PsiType psiType, PsiClass sourceClass) {
        if (sourceClass == null) {
            return false;
        }
        return getOptionalPsiClass(psiType)
                .filter(PsiClassUtil::isOuterClass)
                .map(psiClass -> PsiClassUtil.isUseConstructor(psiClass, sourceClass))
                .orElse(false);
    }

    /**
     * get the real type after cast.
     *
     * @param psiType     PsiType
     * @param typeCastMap all the casting types
     * @return PsiType, return raw type if not exists or return cast type
     */
    public static PsiType getCastType(PsiType psiType, Map<PsiType, PsiType> typeCastMap) {
        // Types are looked up with equals, so the key must match structurally; a missing key
        // returns the input unchanged.
        if (typeCastMap.containsKey(psiType)) {
            return typeCastMap.get(psiType);
        }
        return psiType;
    }

    /**
     * test if a type is a generic type variable or wildcard
     *
     * @param type PsiType
     * @return true/false
     */
    public static boolean isGenericsType(PsiType type) {
        if (type instanceof PsiClassType) {
            // Resolving a class reference may index the project, which the platform flags as slow
            // on the event thread unless allowed.
            PsiClass resolve = ReadAction.compute(() -> ((PsiClassType) type).resolve());
            return resolve instanceof PsiTypeParameter;
        } else if (type instanceof PsiArrayType) {
            PsiType componentType = ((PsiArrayType) type).getComponentType();
            return isGenericsType(componentType);
        } else if (type instanceof PsiCapturedWildcardType) {
            // Captured and plain wildcards such as ? extends X always count as generic.
            return true;
        } else if (type instanceof PsiWildcardType) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * test if a type is generic and from the class definition
     *
     * @param type PsiType
     * @return true/false
     */
    public static boolean isGenericFromClass(PsiType type) {
        if (!isGenericsType(type)) {
            return false;
        }
        if (type instanceof PsiClassReferenceType) {
            PsiClass resolve = ((PsiClassReferenceType) type).resolve();
            if (resolve == null) {
                return false;
            }
            // A type parameter's scope is the class or method that declares it; this tells
            // class-level from method-level generics.
            return resolve.getScope() instanceof PsiClass;
        }
        return false;
    }

    /**
     * test if a type is generic and from the method definition
     *
     * @param type PsiType
     * @return true/false
     */
    public static boolean isGenericFromMethod(PsiType type) {
        if (!isGenericsType(type)) {
            return false;
        }
        if (type instanceof PsiClassReferenceType) {
            PsiClass resolve = ((PsiClassReferenceType) type).resolve();
            if (resolve == null) {
                return false;
            }
            return resolve.getScope() instanceof PsiMethod;
        }
        return false;
    }

    /**
     * test if a type has generic type
     *
     * @param type PsiType
     * @return true/false
     */
    public static boolean hasGenericType(PsiType type) {
        return getTypes(type).stream().anyMatch(PsiTypeUtil::isGenericsType);
    }

    /**
     * get the real generic from the child class
     *
     * @param psiType    PsiType
     * @param childClass PsiClass
     * @return PsiType
     */
    public static PsiType getGenericRealType(PsiType psiType, PsiClass childClass) {
        PsiType realType = psiType;
        if (!isGenericsType(realType)) {
            return realType;
        }
        if (realType instanceof PsiClassType) {
            PsiClass paramClass = getPsiClass(realType);
            if (!(paramClass instanceof PsiTypeParameter)) {
                return realType;
            }
            PsiTypeParameterListOwner owner = ((PsiTypeParameter) paramClass).getOwner();
            if (owner == null) {
                return realType;
            }
            PsiTypeParameterList list = owner.getTypeParameterList();
            if (owner instanceof PsiClass
                    && list != null
                    && childClass.getExtendsList() != null) {
                // A class-level variable is replaced by the argument at the same position in the
                // child's first extends clause, e.g. T as the 2nd parameter of Base<K, T> with
                // Child extends Base<String, Long> gives Long.
                int index = Arrays.asList(list.getTypeParameters()).indexOf(paramClass);
                PsiClassType[] psiClassTypes = childClass.getExtendsList().getReferencedTypes();
                // Only the first referenced supertype is looked at, and a raw or short extends
                // clause leaves the type unchanged.
                if (index >= 0 && psiClassTypes.length > 0
                        && psiClassTypes[0].getParameters().length >= index + 1) {
                    realType = psiClassTypes[0].getParameters()[index];
                }
            } else if (owner instanceof PsiMethod && list != null) {
                int index = Arrays.asList(list.getTypeParameters()).indexOf(paramClass);
                if (index < 0) {
                    return realType;
                }
                if (list.getTypeParameters()[index].getExtendsList().getReferencedTypes().length > 0) {
                    // A method-level variable is replaced by its first declared bound; with no
                    // bound the variable itself is returned.
                    realType = list.getTypeParameters()[index].getExtendsList().getReferencedTypes()[0];
                }

            }
        }
        return realType;
    }

    public static boolean isClzGenerics(PsiClass psiClass, PsiType psiType) {
        if (psiClass == null || !isGenericsType(psiType)) {
            return false;
        }
        // The comparison goes by name, so a T declared on a method also matches a class's own T.
        String presentableText = psiType.getDeepComponentType().getPresentableText();
        PsiTypeParameter[] typeParameters = psiClass.getTypeParameters();
        List<String> genericNameList = Stream.of(typeParameters).map(PsiNamedElement::getName).collect(Collectors.toList());
        return typeParameters.length != 0 && genericNameList.contains(presentableText);
    }

    /**
     * parse all types from the psiType
     *
     * @param psiType PsiType
     * @return Set<PsiType>
     */
    public static Set<PsiType> getTypes(PsiType psiType) {
        // Insertion order is kept, so the outer type comes first, followed by its arguments
        // depth-first; duplicates are dropped.
        Set<PsiType> psiTypes = new LinkedHashSet<>();
        psiTypes.add(psiType);
        if (psiType instanceof PsiClassType) {
            Stream.of(((PsiClassType) psiType).getParameters())
                    .forEach(type -> psiTypes.addAll(getTypes(type)));
        }
        return psiTypes;
    }

    /**
     * get the 'generic types' associated with the @psiType
     *
     * @param psiType ThreeLevelList<String, Integer>
     * @return [String,Integer]
     */
    public static List<PsiType> getGenTypes(PsiType psiType) {
        List<PsiType> psiTypes = new ArrayList<>();
        if (psiType instanceof PsiClassType) {
            PsiType[] parameters = ((PsiClassType) psiType).getParameters();
            // Only direct type arguments are returned; nested ones are not expanded.
            psiTypes.addAll(List.of(parameters));
        }
        return psiTypes;
    }

    /**
     * Test if it is a boxed type based on matching the canonical java type name. This will match classes from
     * {@code java.lang}, e.g. {@code Integer} or {@code Boolean}.
     */
    public static boolean isBoxedType(PsiType psiType) {
        // This needs the exact fully qualified name; primitive spellings and unqualified text do
        // not match.
        return psiType.getCanonicalText().matches("java\\.lang\\.(Integer|Long|Short|Byte|Double|Float|Character|Boolean)");
    }

    /**
     * Test if the type is not a primitive type.
     * <p>
     * This is typically used to distinguish primitive types from object types.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isNullable(PsiType psiType) {
        // Only PSI primitive types count as non-nullable, so void and the null type return false
        // as well.
        return !(psiType instanceof PsiPrimitiveType);
    }

    public static boolean isThreadLocal(PsiType psiType) {
        if (!(psiType instanceof PsiClassReferenceType)) {
            return false;
        }
        PsiClass resolve = ((PsiClassReferenceType) psiType).resolve();
        if (resolve == null) {
            return false;
        }
        return "java.lang.ThreadLocal".equals(resolve.getQualifiedName());
    }

    /**
     * Test if the type is a class that can be mocked, i.e. not a simple, array, enum, ThreadLocal or tool type.
     *
     * @param psiType PsiType
     * @return true/false
     */
    public static boolean isMockable(PsiType psiType) {
        // A type that does not resolve to a class, such as a primitive or an array, is never
        // mockable.
        return getOptionalPsiClass(psiType).map(psiClass -> {
            if (isSimpleType(psiType) || isString(psiType) || isClass(psiType)) {
                return false;
            } else if (isArray(psiType) || isEnum(psiType) || isThreadLocal(psiType)) {
                return false;
            } else if (isBigNum(psiType) || isLocalDateTime(psiType)) {
                return false;
            }
            return true;
        }).orElse(false);
    }

    /**
     * return the psi type
     *
     * @param qName      String
     * @param psiElement PsiElement
     * @return PsiType
     */
    public static PsiType getTypeByName(String qName, PsiElement psiElement) {
        Project project = psiElement.getProject();
        // allScope also searches libraries and the JDK, so types outside the project sources can
        // be found.
        return PsiType.getTypeByName(qName, project, GlobalSearchScope.allScope(project));
    }

    public static PsiType getTypeByName(String qName, Project project) {
        return PsiType.getTypeByName(qName, project, GlobalSearchScope.allScope(project));
    }

    /**
     * return the psi type
     *
     * @param element PsiElement
     * @return PsiType
     */
    public static PsiType getPsiType(PsiElement element) {
        PsiType psiType = null;
        if (element instanceof PsiExpression) {
            psiType = ((PsiExpression) element).getType();
        } else if (element instanceof PsiParameter) {
            psiType = ((PsiParameter) element).getType();
        } else if (element instanceof PsiMethod) {
            psiType = ((PsiMethod) element).getReturnType();
        } else if (element instanceof PsiVariable) {
            psiType = ((PsiVariable) element).getType();
        } else if (element instanceof PsiClass) {
            psiType = PsiTypesUtil.getClassType((PsiClass) element);
        }
        // A captured wildcard is swapped for its first supertype so that callers get a concrete,
        // nameable type.
        if (psiType instanceof PsiCapturedWildcardType) {
            psiType = psiType.getSuperTypes()[0];
        }
        return psiType;
    }

    /**
     * Checks for a {@code void} type.
     */
    public static boolean isVoid(PsiType psiType) {
        if (psiType == null) {
            return false;
        }
        return psiType.equalsToText("void");
    }

    /**
     * {@link  PsiTypeUtil#getPsiClass} wrapped in an {@link Optional}.
     *
     * @param psiType PsiType
     * @return PsiClass
     */
    public static Optional<PsiClass> getOptionalPsiClass(PsiType psiType) {
        return Optional.ofNullable(getPsiClass(psiType));
    }

    /**
     * From a {@link PsiType}, get the underlying {@link PsiClass} if this is a class type, otherwise {@code null}.
     *
     * @param psiType PsiType
     * @return PsiClass
     */
    public static PsiClass getPsiClass(PsiType psiType) {
        return ReadAction.compute(() -> PsiTypesUtil.getPsiClass(psiType));
    }

    /**
     * check PsiType is equal
     *
     * @param psiType1 PsiType
     * @param psiType2 PsiType
     * @return boolean
     */
    public static boolean isEqual(PsiType psiType1, PsiType psiType2) {
        PsiClass psiClass1 = getPsiClass(psiType1);
        PsiClass psiClass2 = getPsiClass(psiType2);
        if (psiClass1 == null || psiClass2 == null) {
            // If either side is not a class type, PSI type equality decides, so differing type
            // arguments count as different.
            return psiType1.equals(psiType2);
        }
        // When both resolve, only the class is compared, so List<String> and List<Integer> count
        // as equal.
        return psiClass1.equals(psiClass2);
    }

    /**
     * parse all classes from the parameter
     *
     * @param psiType PsiType
     * @param set     Set<PsiClass>
     */
    public static void parseAllClasses(PsiType psiType, Set<PsiClass> set) {
        if (psiType instanceof PsiClassType) {
            PsiClassType psiClassType = (PsiClassType) psiType;
            PsiClass psiClass = psiClassType.resolve();
            if (psiClass == null) {
                return;
            }
            parseRawType(set, psiClass);
            Stream.of(psiClassType.getParameters()).forEach(o -> parseAllClasses(o, set));
        }
    }

    private static void parseRawType(Set<PsiClass> set, PsiClass psiClass) {
        // The set doubles as the visited marker, which stops self-referencing field graphs from
        // recursing forever.
        if (set.contains(psiClass)) {
            return;
        }
        set.add(psiClass);
        // Every declared field type is followed, including through its type arguments, so the set
        // collects the reachable class graph.
        Stream.of(psiClass.getFields()).forEach(o -> parseAllClasses(o.getType(), set));

    }
}
