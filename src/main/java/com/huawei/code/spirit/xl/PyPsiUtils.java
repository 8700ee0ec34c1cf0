package com.huawei.code.spirit.xl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyElement;
import com.jetbrains.python.psi.PyExpression;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyTargetExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * utilities for PsiUtilities
 *
 */
public class PyPsiUtils {
    /**
     * Parse class field declarations
     *
     * @param pyClass PyClass
     * @param isIncludeComments Whether field declaration has comments
     * @param maxRetrievedFieldNum Max number of fields
     * @return This is used to store class filed
     */
    public static Set<String> parseClassFields(PyClass pyClass, boolean isIncludeComments, int maxRetrievedFieldNum) {
        // Private fields (leading underscore) are skipped before the limit, so up to
        // maxRetrievedFieldNum public fields are kept, in declaration order; the LinkedHashSet
        // also drops identical declarations.
        return pyClass.getClassAttributes()
            .stream()
            .filter(attr -> !isPrivate(attr))
            .map(attr -> getFieldDeclaration(attr, isIncludeComments))
            .limit(maxRetrievedFieldNum)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Builds "name = value" for a field; a field with no assigned value yields "name = " with an
     * empty right side.
     */
    private static String getFieldDeclaration(PyTargetExpression pyField, boolean isIncludeComments) {
        String lineIndent = getLineIndent(pyField);
        String assignedValue = pyField.findAssignedValue() != null ? pyField.findAssignedValue().getText() : "";
        String text = pyField.getText() + " = " + assignedValue;
        if (isIncludeComments) {
            return lineIndent + text;
        }

        // Without comments, each leading expression child's text is cut from the front of the
        // built string, so whatever follows the last expression child is what remains.
        PsiElement child = pyField.getFirstChild();
        while (child instanceof PyExpression) {
            String childText = child.getText();
            // indexOf finds the first occurrence of the child text, so a repeated substring
            // earlier in the string moves the cut point; a missing child text gives -1 and the cut
            // starts near the front.
            text = text.substring(text.indexOf(childText) + childText.length()).trim();
            child = child.getNextSibling();
        }

        return lineIndent + text;
    }

    /**
     * Returns an empty string for every input, null included, so callers never add indentation.
     */
    private static String getLineIndent(PyElement pyElement) {
        if (pyElement == null) {
            return "";
        }
        return "";
    }

    /**
     * Any name starting with "_" counts as private here, dunder names included; the PyFunction
     * overload treats dunder names differently.
     */
    private static boolean isPrivate(PyTargetExpression pyField) {
        String name = pyField.getName();
        return name != null && name.startsWith("_");
    }

    /**
     * Parse class declaration and doc comments if need
     *
     * @param pyClass PyClass
     * @param isIncludeComments Whether the class include comments
     * @return The class and doc comments of this class
     */
    public static String parsePyClass(PyClass pyClass, boolean isIncludeComments) {
        // Output shape: optional triple-quoted docstring line, then "class Name(Base1, Base2):"
        // and a newline.
        StringBuilder sb = new StringBuilder();
        String docComment = "";
        if (isIncludeComments) {
            // A missing docstring is normalised to "" so the emptiness check below covers both
            // null and blank cases.
            docComment = pyClass.getDocStringValue();
            if (docComment != null) {
                docComment = docComment.trim();
            } else {
                docComment = "";
            }
        }

        // The docstring is placed above the class line, not inside the body.
        if (!docComment.isEmpty()) {
            sb.append("\"\"\"").append(docComment).append("\"\"\"").append("\n");
        }

        sb.append("class ").append(pyClass.getName());
        // get class inherence
        List<PyExpression> superClasses = List.of(pyClass.getSuperClassExpressions());
        // Base classes are joined with ", "; with no bases the parentheses are left out entirely.
        if (!superClasses.isEmpty()) {
            sb.append("(");

            for (int i = 0; i < superClasses.size(); i++) {
                sb.append(superClasses.get(i).getText());
                if (i < superClasses.size() - 1) {
                    sb.append(", ");
                }
            }

            sb.append(")");
        }
        // class split
        sb.append(":").append("\n");

        return sb.toString();
    }

    /**
     * Parse class constructors and comments if need
     *
     * @param pyClass PyClass
     * @param isIncludeComments Whether the constructor includes comments
     * @param maxRetrievedConstructorNum Max number of constructors
     * @return All constructors and comments of class
     */
    public static Set<String> parseConstructors(
        @NotNull
        PyClass pyClass,
        boolean isIncludeComments,
        int maxRetrievedConstructorNum
    ) {
        // Only methods named exactly "__init__" count as constructors.
        PyFunction[] constructors = Arrays.stream(pyClass.getMethods())
            .filter(method -> "__init__".equals(method.getName()))
            .toArray(PyFunction[]::new);

        return parseMethods(constructors, isIncludeComments, maxRetrievedConstructorNum);
    }

    /**
     * Parse class methods and comments if need
     *
     * @param pyClass PyClass
     * @param isIncludeComments Whether the constructor includes comments
     * @param maxRetrievedMethodNum Max number of methods
     * @return All methods and comments of class
     */
    public static Set<String> parseMethods(
        @NotNull
        PyClass pyClass,
        boolean isIncludeComments,
        int maxRetrievedMethodNum
    ) {
        PyFunction[] methods = Arrays.stream(pyClass.getMethods())
            .filter(method -> method.getName() == null || !method.getName().contains("__init__"))
            .toArray(PyFunction[]::new);

        return parseMethods(methods, isIncludeComments, maxRetrievedMethodNum);
    }

    private static Set<String> parseMethods(
        @NotNull
        PyFunction[] pyFunctions,
        boolean isIncludeComments,
        int maxRetrievedMethodNum
    ) {
        // Empty input returns an immutable set; callers must not add to it.
        if (pyFunctions.length == 0) {
            return Collections.emptySet();
        }

        // The private filter runs before the limit, and blank signatures are dropped before it, so
        // the limit counts only kept entries.
        return Stream.of(pyFunctions)
            .filter(pyFunction -> !isPrivate(pyFunction))
            .map(pyFunction -> getMethodSignature(pyFunction, isIncludeComments))
            .filter(method -> !StringUtil.isEmptyOrSpaces(method))
            .limit(maxRetrievedMethodNum)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Removes from every line the number of leading spaces found in the first line
     *
     * @param str The string to process
     * @return The string with the leading spaces removed
     */
    public static String removeLeadingSpaces(String str) {
        // Split the string by line breaks
        String[] lines = str.split("\n");

        // If there is no content, return the original string directly
        if (lines.length == 0) {
            // split never yields zero elements for non-empty text, but for "" it yields [""], so
            // this branch is only a guard.
            return str;
        }

        // Initialize the number of leading spaces in the first line
        String firstLine = lines[0];
        // Only the first line's indent is used; for "  a\n    b" the result is "a\n  b".
        int leadingSpaces = countLeadingSpaces(firstLine);

        // Traverse each line, removing leading spaces
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            // Remove leading spaces for each line
            if (line.length() >= leadingSpaces) {
                // Lines shorter than the indent stay as they are, so a blank line is not cut.
                result.append(line.substring(leadingSpaces));
            } else {
                // If the line is less than the number of leading spaces, append the line
                result.append(line);
            }
            result.append("\n");
        }

        // Return the adjusted string
        return result.length() > 0
            ? result.substring(0, result.length() - 1)
            : ""; // Remove the last extra "\n"
    }

    // Helper method: count the number of leading spaces per line
    private static int countLeadingSpaces(String line) {
        int count = 0;
        // Counts only ' ' characters; tabs end the count.
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    // Define regular expressions to detect symbols ->
    private static final Pattern arrowPattern = Pattern.compile("->[^:]*:");

    /**
     * Find the position after -> and before the first occurrence of :
     *
     * @param {string} str - The string to search
     * @returns {number} - Returns the position of the first : found after ->.
     *     Returns -1 if no matching : is found
     */
    public static int findColonAfterArrow(String str) {
        Matcher matcher = arrowPattern.matcher(str);

        if (matcher.find()) {
            // Find the index of the first matching :
            return str.indexOf(':', matcher.start());
        }

        // No -> or matching : is found
        return -1;
    }

    /**
     *
     * For strings starting with @, adjust indentation after def, remove the indentation of def, and remove
     * leading/trailing whitespace
     *
     * @param {string} str - The string to be processed
     * @returns {string} - Returns the processed string
     */
    public static String adjustIndentationAfterDef(String str) {
        // Splitting strings into an array of rows
        String[] lines = str.split("\n");
        boolean defFound = false;
        int spaceCount = 0;
        StringBuilder result = new StringBuilder();

        for (String line : lines) {
            // Find the line with "def", and calculate the number of spaces before def
            if (!defFound && line.trim().startsWith("def")) {
                // Only the first line starting with "def" after trimming sets the indent;
                // decorator lines before it are never stripped because defFound is still false.
                spaceCount = line.indexOf("def");
                defFound = true;
            }

            // Once def is found, strip that many leading spaces from lines that start with at least as many spaces
            if (defFound && line.startsWith(" ".repeat(spaceCount))) {
                result.append(line.substring(spaceCount));
            } else {
                // Use the original line when there are fewer spaces
                result.append(line);
            }

            // Add a newline character
            result.append("\n");
        }

        // Returns the result after removing leading and trailing whitespace
        return result.toString().trim();
    }

    private static String getMethodSignature(
        @NotNull
        PyFunction pyFunction,
        boolean isIncludeComments
    ) {
        // getText then trim never returns null, so the null check below never fires; a leading
        // space cannot survive trim either.
        String text = pyFunction.getText().trim();
        if (text == null) {
            return "";
        }

        if (text.startsWith(" ")) {
            text = PyPsiUtils.removeLeadingSpaces(text);
        }

        if (text.startsWith("@")) {
            text = PyPsiUtils.adjustIndentationAfterDef(text);
        }

        // Return-annotated signatures are cut at the colon after "->"; for "def f(a) -> int:\n
        // ..." this gives "def f(a) -> int:".
        int colonIndex = PyPsiUtils.findColonAfterArrow(text);
        if (colonIndex != -1) {
            // Returns the substring of the string from the beginning to the position after -> and before the first :
            // included.
            text = text.substring(0, colonIndex + 1);
            return text;
        }

        // If the expression has no return type, the text from the start to the:) of the function definition is returned
        colonIndex = text.indexOf("):");
        if (colonIndex != -1) {
            text = text.substring(0, colonIndex + 2);
            return text;
        }

        // With neither marker found, the whole function text is returned.
        return text;
    }

    /**
     * Single-underscore names are private; dunder names such as __init__ and __str__ are kept.
     */
    private static boolean isPrivate(PyFunction pyFunction) {
        return pyFunction.getName() != null
            && pyFunction.getName().startsWith("_")
            && !pyFunction.getName().startsWith("__");
    }
}
