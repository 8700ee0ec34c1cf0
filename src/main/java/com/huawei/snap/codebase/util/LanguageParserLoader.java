package com.huawei.snap.codebase.util;

import com.huawei.snap.codebase.constant.AgentCodebaseConstants;
import com.huawei.snap.codebase.model.LanguageParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.treesitter.TSLanguage;
import org.treesitter.TSParser;
import org.treesitter.TSQuery;
import org.treesitter.TreeSitterJava;

/**
 * LanguageParserLoader class loads language parsers and queries dynamically based on file extensions.
 * It currently supports only Java.
 */
public class LanguageParserLoader {
    /**
     * Loads the required language parsers for the list of files by checking their extensions.
     *
     * @param filesToParse List of file paths to parse
     * @return Map of file extensions to their corresponding LanguageParser
     */
    public static Map<String, LanguageParser> loadRequiredLanguageParsers(List<String> filesToParse) {
        // Only "java" yields a parser; other extensions are left out of the result, so a lookup
        // for them returns null. The set builds each parser once per call, even when many files
        // share an extension.
        Set<String> extensionsToLoad = new HashSet<>();
        for (String file : filesToParse) {
            String ext = getFileExtension(file);
            if (!ext.isEmpty()) {
                // Locale.ROOT keeps lowercasing independent of the default locale, such as the
                // Turkish dotless i, so "Foo.JAVA" maps to key "java".
                extensionsToLoad.add(ext.toLowerCase(Locale.ROOT));
            }
        }

        Map<String, LanguageParser> parsers = new HashMap<>();
        for (String ext : extensionsToLoad) {
            TSLanguage language = null;
            TSQuery query = null;
            String parserKey = ext;
            switch (ext) {
                case "java":
                    language = new TreeSitterJava();
                    query = new TSQuery(language, AgentCodebaseConstants.JAVA_QUERY);
                    break;
                default:
                    break;
            }
            if (language != null) {
                // Each map entry gets its own new TSParser, bound to its language.
                TSParser parser = new TSParser();
                parser.setLanguage(language);
                parsers.put(parserKey, new LanguageParser(parser, query));
            }
        }
        return parsers;
    }

    /**
     * Helper method to extract the file extension from a file name.
     *
     * @param fileName The name of the file from which to extract the extension
     * @return The file extension or empty string if no extension is found
     */
    private static String getFileExtension(String fileName) {
        int idx = fileName.lastIndexOf('.');
        // A name ending in '.' counts as having no extension.
        if (idx == -1 || idx == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(idx + 1);
    }
}
