package com.huawei.utcore.common.utils;

import com.google.gson.Gson;

import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Constants shared by the unit-test generators.
 */
public class Constant {
    /**
     * Shared JSON writer and reader.
     */
    public static final Gson GSON = new Gson();

    /**
     * Line break of generated code (the IDE's documents use "\n").
     */
    public static final String LINEBREAK = "\n";

    /**
     * Layout of a dialog row: left aligned.
     */
    public static final FlowLayout FLOW_LEFT = new FlowLayout(FlowLayout.LEFT);

    /**
     * Variables of the test method name template, in the order methodName, should, when.
     */
    public static final List<String> METHOD_NAME_TEMPLATE_VARS =
        Collections.unmodifiableList(Arrays.asList("${methodName}", "${should}", "${when}"));

    /**
     * A path variable in braces, as in "/users/{id}".
     */
    public static final Pattern BRACES_PATTER = Pattern.compile("\\{[^}]*}");

    /**
     * Java key words and literals, which can't be variable names.
     */
    public static final Set<String> JAVA_KEY_WORDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
        "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if",
        "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package", "private",
        "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
        "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null", "var",
        "record", "yield")));

    /**
     * Simple names of utility classes whose static methods are called as they are, not mocked.
     */
    public static final Set<String> UNMOCKABLE_UTIL_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "Math", "StrictMath", "System", "String", "Objects", "Arrays", "Collections", "Optional", "Integer", "Long",
        "Double", "Float", "Boolean", "Character", "Byte", "Short", "StringUtils", "CollectionUtils", "ArrayUtils",
        "ObjectUtils", "NumberUtils", "MapUtils", "BooleanUtils")));

    /**
     * Holds only static members and has no instances. FLOW_LEFT is one FlowLayout object, so
     * changing its gaps or alignment affects every panel that uses it.
     */
    private Constant() {
    }
}
