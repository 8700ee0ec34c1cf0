/*
 * Constants for agent-mode codebase indexing: two lists of file extensions and a tree-sitter query
 * for Java sources. Both lists store each extension with a leading dot. The query is built once
 * from a text block when the interface is initialized. It tags each matched node with a
 * `@definition.<kind>` capture and, where the node has a name, also with a
 * `@name.definition.<kind>` capture.
 */
package com.huawei.snap.codebase.constant;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Agent模式代码库相关配置项
 *
 */
public interface AgentCodebaseConstants {
    /**
     * Each bare extension gets a dot prepended, so "py" becomes ".py" and "markdown" becomes
     * ".markdown"; the list keeps the order written here.
     */
    List<String> EXTENSIONS = Stream.of("tla", "js", "jsx", "ts", "vue", "tsx", "py", "rs", "go", "c", "h", "cpp", "hpp", "cs", "rb",
            "java", "php", "swift", "sol", "kt", "kts", "ex", "exs", "el", "html", "htm", "md", "markdown", "json", "css", "rdl",
            "ml", "mli", "lua", "scala", "toml", "zig", "elm", "ejs", "erb", "vb").map(e -> "." + e).collect(Collectors.toList());

    /**
     * All three entries (".vb", ".scala", ".swift") also appear in EXTENSIONS.
     */
    List<String> FALLBACK_EXTENSIONS = Stream.of("vb", "scala", "swift").map(e -> "." + e).collect(Collectors.toList());

    /**
     * Interface fields are implicitly static and final, so this query string is computed once,
     * during interface initialization.
     */
    String JAVA_QUERY = loadJavaQuery();

    /**
     * Line comments, lambdas and type parameters get only a definition capture, with no separate
     * name. The inner_class and static_nested_class patterns have the same shape, so any class
     * declared directly in another class body matches both of them as well as the plain class
     * pattern. In the package pattern, the name capture and the definition capture cover the same
     * node.
     */
    private static String loadJavaQuery() {
        return """
            ; Module declarations
            (module_declaration
              name: (scoped_identifier) @name.definition.module) @definition.module

            ; Package declarations
            ((package_declaration
              (scoped_identifier)) @name.definition.package) @definition.package

            ; Line comments
            (line_comment) @definition.comment

            ; Class declarations
            (class_declaration
              name: (identifier) @name.definition.class) @definition.class

            ; Interface declarations
            (interface_declaration
              name: (identifier) @name.definition.interface) @definition.interface

            ; Enum declarations
            (enum_declaration
              name: (identifier) @name.definition.enum) @definition.enum

            ; Record declarations
            (record_declaration
              name: (identifier) @name.definition.record) @definition.record

            ; Annotation declarations
            (annotation_type_declaration
              name: (identifier) @name.definition.annotation) @definition.annotation

            ; Constructor declarations
            (constructor_declaration
              name: (identifier) @name.definition.constructor) @definition.constructor

            ; Method declarations
            (method_declaration
              name: (identifier) @name.definition.method) @definition.method

            ; Inner class declarations
            (class_declaration
              (class_body
                (class_declaration
                  name: (identifier) @name.definition.inner_class))) @definition.inner_class

            ; Static nested class declarations
            (class_declaration
              (class_body
                (class_declaration
                  name: (identifier) @name.definition.static_nested_class))) @definition.static_nested_class

            ; Lambda expressions
            (lambda_expression) @definition.lambda

            ; Field declarations
            (field_declaration
              (modifiers)?
              type: (_)
              declarator: (variable_declarator
                name: (identifier) @name.definition.field)) @definition.field

            ; Import declarations
            (import_declaration
              (scoped_identifier) @name.definition.import) @definition.import

            ; Type parameters
            (type_parameters
              (type_parameter) @name.definition.type_parameter) @definition.type_parameter
            """;
    }
}
