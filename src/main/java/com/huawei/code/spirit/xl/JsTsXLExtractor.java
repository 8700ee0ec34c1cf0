package com.huawei.code.spirit.xl;

import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-file context for JavaScript and TypeScript: for each relative import of the file ({@code import {A, B}
 * from './x'}, {@code import A from '../y'}), the imported module's exported declarations, written as signatures
 * (bodies left out), with the names the file imports from it.
 */
public class JsTsXLExtractor {
    private static final Logger log = LoggerFactory.getLogger(JsTsXLExtractor.class);

    /**
     * Matches only relative specifiers starting "./" or "../", so bare package names are skipped.
     * Imports without "from" never match. Group 1 is the import clause and group 2 the path.
     */
    private static final Pattern IMPORT = Pattern.compile(
        "import\\s+(?:type\\s+)?([\\w${},\\s*]+?)\\s+from\\s+['\"](\\.{1,2}/[^'\"]+)['\"]");

    /**
     * MULTILINE, so "export" must start a line and indented declarations are skipped. Group 1 is
     * the kind and group 2 the name.
     */
    private static final Pattern EXPORTED_DECLARATION = Pattern.compile(
        "^export\\s+(?:default\\s+)?(?:declare\\s+)?(?:abstract\\s+)?(?:async\\s+)?"
            + "(class|interface|function|const|let|var|type|enum)\\s+([\\w$]+)", Pattern.MULTILINE);

    /**
     * Tried in this order. "" comes first, so a path already carrying its extension wins.
     * Directory hits are skipped, so "./dir" falls through to "/index.ts".
     */
    private static final List<String> EXTENSIONS = Arrays.asList("", ".ts", ".tsx", ".js", ".jsx", ".ets",
        "/index.ts", "/index.js");

    /**
     * Only modules that gave signatures count toward this limit. Unresolved or empty ones do not.
     */
    private static final int MAX_MODULES = 10;

    /**
     * Context of the modules the file imports.
     *
     * @param project project
     * @param psiFile file
     * @param offset caret offset (imports after it count too: they sit at the top)
     * @param cache cross-file cache of the file (not used for text-resolved modules)
     * @return per module, its context and the names imported from it
     */
    public List<Pair<Context, List<String>>> getContextInProject(Project project, PsiFile psiFile, int offset,
        XlContextFileCache cache) {
        List<Pair<Context, List<String>>> result = new ArrayList<>();
        VirtualFile file = psiFile.getVirtualFile();
        if (file == null || file.getParent() == null) {
            return result;
        }
        Matcher matcher = IMPORT.matcher(psiFile.getText());
        while (matcher.find() && result.size() < MAX_MODULES) {
            // For example, "{ A, B as C }" gives [A, B], keeping the exported name and not the
            // alias. "Foo, { X }" gives [Foo, X], while "* as ns" gives no names.
            List<String> names = Arrays.stream(matcher.group(1).replaceAll("[{}*]|\\bas\\s+[\\w$]+", " ")
                    .split("[,\\s]+"))
                .filter(name -> !name.isBlank())
                .collect(Collectors.toList());
            // Resolved against the importing file's directory.
            VirtualFile module = resolve(file.getParent(), matcher.group(2));
            if (module == null) {
                continue;
            }
            try {
                // Decodes the file's contents, as the virtual file holds them, with its own
                // charset.
                String moduleText = new String(module.contentsToByteArray(), module.getCharset());
                String signatures = exportedSignatures(moduleText);
                // A module with no matched export adds no entry.
                if (!signatures.isEmpty()) {
                    result.add(Pair.create(new Context(signatures, "", "", "", module.getPath()), names));
                }
            } catch (IOException e) {
                // An unreadable module is skipped, and later imports are still tried.
                log.warn("[JsTsXLExtractor] cannot read {}", module.getPath(), e);
            }
        }
        return result;
    }

    /**
     * Returns the first existing non-directory file, or null.
     */
    private static VirtualFile resolve(VirtualFile dir, String relativePath) {
        for (String extension : EXTENSIONS) {
            VirtualFile candidate = dir.findFileByRelativePath(relativePath + extension);
            if (candidate != null && !candidate.isDirectory()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The exported declarations of a module as signatures: a class or interface with its members' signatures,
     * a function's head, a constant's or type's first line.
     */
    static String exportedSignatures(String text) {
        StringBuilder sb = new StringBuilder();
        Matcher matcher = EXPORTED_DECLARATION.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int lineEnd = text.indexOf('\n', start);
            lineEnd = lineEnd < 0 ? text.length() : lineEnd;
            String kind = matcher.group(1);
            // This is the first '{' after the match. It can belong to a later declaration when
            // this one has no body.
            int brace = text.indexOf('{', start);
            if (("class".equals(kind) || "interface".equals(kind)) && brace >= 0) {
                int end = matchingBrace(text, brace);
                sb.append(text, start, brace + 1).append('\n');
                // For an unclosed body, matchingBrace gives the text length, so the rest of the
                // text is taken as members.
                sb.append(memberSignatures(text.substring(brace + 1, Math.max(brace + 1, end))));
                sb.append("}\n");
            } else if ("function".equals(kind) && brace >= 0 && brace < lineEnd + 200) {
                sb.append(text.substring(start, brace).trim()).append(";\n");
            } else {
                sb.append(text, start, lineEnd).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * A class or interface declaration as its head and its members' signatures; any other declaration as its
     * first line.
     */
    static String declarationSignature(String text) {
        int brace = text.indexOf('{');
        // With no brace, only the first line is kept, or the whole text when it has one line.
        if (brace < 0) {
            int lineEnd = text.indexOf('\n');
            return lineEnd < 0 ? text : text.substring(0, lineEnd);
        }
        int end = matchingBrace(text, brace);
        return text.substring(0, brace + 1) + "\n" + memberSignatures(text.substring(brace + 1, Math.max(brace + 1, end)))
            + "}\n";
    }

    /**
     * Splits depth-0 text at newlines and ';'. Text before a '{' becomes that member's signature,
     * and anything inside nested braces is dropped. For example, "a: number;\n f() { return 1 }"
     * gives "  a: number;\n  f();\n".
     */
    private static String memberSignatures(String body) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '{') {
                if (depth == 0) {
                    sb.append("  ").append(line.toString().trim()).append(";\n");
                    line.setLength(0);
                }
                depth++;
            } else if (ch == '}') {
                // Clamped so a stray '}' cannot drive the depth below zero.
                depth = Math.max(0, depth - 1);
            } else if (depth == 0) {
                if (ch == '\n' || ch == ';') {
                    if (!line.toString().isBlank()) {
                        sb.append("  ").append(line.toString().trim()).append(";\n");
                    }
                    line.setLength(0);
                } else {
                    line.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The top-level {...} block holding an offset, as [line start of its head, end after its closing brace].
     */
    static int[] enclosingTopLevelBlock(String text, int offset) {
        // Returns [index of the opening brace, index just past its closing brace]. Braces inside
        // strings and comments are counted too.
        int depth = 0;
        int blockStart = -1;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '{') {
                if (depth == 0) {
                    blockStart = i;
                }
                depth++;
            } else if (ch == '}' && depth > 0) {
                depth--;
                // Because of blockStart < offset, a caret right before '{' is outside. Because of
                // offset <= i, a caret right before '}' is inside.
                if (depth == 0 && blockStart >= 0 && blockStart < offset && offset <= i) {
                    return new int[] {blockStart, i + 1};
                }
            }
        }
        // When the text ends inside an unclosed block that started before the caret, the block
        // runs to the end of the text.
        return depth > 0 && blockStart >= 0 && blockStart < offset ? new int[] {blockStart, text.length()} : null;
    }

    /**
     * Gives the index of the '}' that closes the brace at open, or the text length when it is
     * never closed.
     */
    private static int matchingBrace(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            if (text.charAt(i) == '{') {
                depth++;
            } else if (text.charAt(i) == '}' && --depth == 0) {
                return i;
            }
        }
        return text.length();
    }
}
