package com.huawei.snap.codebase.util;

import com.huawei.snap.codebase.constant.AgentCodebaseConstants;
import com.huawei.snap.codebase.model.Chunk;
import com.huawei.snap.codebase.model.FileInfo;
import com.huawei.snap.codebase.model.LanguageParser;
import com.huawei.snap.codebase.model.ParsedFileResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.treesitter.TSNode;
import org.treesitter.TSParser;
import org.treesitter.TSQueryCapture;
import org.treesitter.TSQueryCursor;
import org.treesitter.TSQueryMatch;
import org.treesitter.TSTree;

/**
 * FileParser class uses Tree-sitter to parse file content into structured chunks.
 */
public class FileParser {
    private static final Logger log = LoggerFactory.getLogger(FileParser.class);
    /**
     * Chunk size bounds in chars (String.length()). Text under MIN_BLOCK_CHARS is dropped, and
     * line packing flushes before MAX_BLOCK_CHARS is exceeded.
     */
    private static final int MIN_BLOCK_CHARS = 50;
    private static final int MAX_BLOCK_CHARS = 1000;
    private static final double MAX_CHARS_TOLERANCE_FACTOR = 1.15;
    /**
     * ATX header: 1 to 6 '#', at least one whitespace, then 1 to 200 title chars. "#Title" with no
     * space is not a header.
     */
    private static final Pattern ATX_HEADER = Pattern.compile("^(#{1,6})\\s+([^\\r\\n]{1,200})$");
    private static final Pattern SETEXT_H1 = Pattern.compile("^={3,200}\\s*$");
    private static final Pattern SETEXT_H2 = Pattern.compile("^-{3,200}\\s*$");
    /**
     * A setext title line must be non-empty and must not begin directly with #, <, >, !, [, ] or a
     * backtick.
     */
    private static final Pattern VALID_SETEXT_TEXT = Pattern.compile("^\\s*[^#<>!\\[\\]`\\t][^\\r\\n]{0,199}$");
    /**
     * Parser cache keyed by the lowercase extensions the loader returns. It is shared static
     * state, only read and written inside the synchronized parseContent.
     */
    private static Map<String, LanguageParser> loadedParsers = new HashMap<>();

    /**
     * Parses a list of files one after another based on their type and returns the parsed file results.
     *
     * @param fileInfoList List of files with their paths and contents
     * @return List of parsed file results with code chunks
     */
    public static List<ParsedFileResult> parseFiles(List<FileInfo> fileInfoList) {
        List<ParsedFileResult> results = new ArrayList<>();
        for (FileInfo file : fileInfoList) {
            results.add(parseFile(file));
        }
        return results;
    }

    /**
     * Parses a single file based on its type and returns the parsed file result with code chunks.
     *
     * @param fileInfo FileInfo object containing file path, content, and hash code
     * @return ParsedFileResult containing parsed chunks or empty result if unsupported
     */
    private static ParsedFileResult parseFile(FileInfo fileInfo) {
        String filePath = fileInfo.getFilePath();
        String content = fileInfo.getContent();
        String hashCode = fileInfo.getHashCode();
        String fileExtension = getFileExtension(fileInfo.getFilePath());
        // Check if the language is supported
        if (!isSupportedLanguage(fileExtension)) {
            return buildEmptyResult(filePath, hashCode);
        }

        // Parse the content based on its language
        return parseContent(filePath, content, hashCode, fileExtension);
    }

    /**
     * Parses the content of a file using the appropriate parser based on its language.
     * If no parser is available, an empty result is returned.
     *
     * @param filePath  File path of the content to be parsed
     * @param content   Content of the file to be parsed
     * @param fileHash  Hash code of the file for tracking
     * @param ext Programming language extension (e.g., "java", "md")
     * @return ParsedFileResult containing the parsed chunks or empty result if unsupported
     */
    private static synchronized ParsedFileResult parseContent(String filePath, String content,
        String fileHash, String ext) {

        // Duplicate detection is per file, since the set starts empty on every call.
        Set<String> seenSegmentHashes = new HashSet<>();

        // Check for Markdown parsing
        if ("md".equals(ext) || "markdown".equals(ext)) {
            return new ParsedFileResult(filePath, fileHash,
                parseMarkdownContent(filePath, content, fileHash, seenSegmentHashes));
        }

        // Check if fallback chunking should be used
        if (shouldUseFallbackChunking(ext)) {
            return new ParsedFileResult(filePath, fileHash,
                performFallbackChunking(filePath, content, fileHash, seenSegmentHashes));
        }

        // Load parser if not already loaded
        LanguageParser languageParser = loadedParsers.get(ext);
        if (languageParser == null) {
            // Only this file's extension is loaded. Extensions without a parser stay absent from
            // the cache, so they are looked up again for the next such file.
            Map<String, LanguageParser> newParsers =
                LanguageParserLoader.loadRequiredLanguageParsers(Collections.singletonList(filePath));
            loadedParsers.putAll(newParsers);
            languageParser = loadedParsers.get(ext);
        }

        if (languageParser == null) {
            log.info("No parser available for extension: {}", ext);
            return buildEmptyResult(filePath, fileHash);
        }

        // Setup parser and parse the tree
        TSParser parser = languageParser.getParser();
        // A null old tree means a full parse, not an incremental one.
        TSTree tree = parser.parseString(null, content);
        TSNode root = tree.getRootNode();

        // Capture and execute query
        List<TSNode> capturedNodes = new ArrayList<>();
        TSQueryCursor cursor = new TSQueryCursor();
        cursor.exec(languageParser.getQuery(), root);

        // One match object is reused, and nextMatch overwrites it each round.
        TSQueryMatch match = new TSQueryMatch();
        while (cursor.nextMatch(match)) {
            TSQueryCapture[] caps = match.getCaptures();
            if (caps == null) continue;
            for (TSQueryCapture cap : caps) {
                TSNode node = cap.getNode();
                if (node != null) capturedNodes.add(node);
            }
        }

        // Handle case if no nodes are captured
        if (capturedNodes.isEmpty()) {
            // With no captures, content of at least 50 chars falls back to line chunking and
            // shorter content yields no chunks.
            if (content.length() >= MIN_BLOCK_CHARS) {
                return new ParsedFileResult(filePath, fileHash,
                    performFallbackChunking(filePath, content, fileHash, seenSegmentHashes));
            }
            return new ParsedFileResult(filePath, fileHash, Collections.emptyList());
        }

        // Process captured nodes into chunks
        LinkedList<TSNode> queue = new LinkedList<>(capturedNodes);
        List<Chunk> results = new ArrayList<>();
        // Tree-sitter reports UTF-8 byte offsets, so node text is cut from the encoded bytes, not
        // from String indices. With non-ASCII text the two differ.
        byte[] utf8 = content.getBytes(StandardCharsets.UTF_8);
        while (!queue.isEmpty()) {
            TSNode node = queue.removeFirst();
            int startByte = node.getStartByte();
            int endByte = node.getEndByte();
            // Empty or out-of-range spans are skipped rather than letting the byte slice throw.
            if (startByte < 0 || endByte < 0 || endByte <= startByte || endByte > utf8.length) {
                continue;
            }

            String nodeText = new String(utf8, startByte, endByte - startByte, StandardCharsets.UTF_8);
            // Length is counted in chars, not bytes. A 40-char line of 3-byte characters (120
            // bytes) is still below the minimum.
            if (nodeText.length() < MIN_BLOCK_CHARS) {
                continue;
            }
            // Node is too large -> break into children or split
            if (nodeText.length() > MAX_BLOCK_CHARS * MAX_CHARS_TOLERANCE_FACTOR) {
                int namedChildren = node.getNamedChildCount();
                if (namedChildren > 0) {
                    for (int i = 0; i < namedChildren; i++) {
                        TSNode child = node.getNamedChild(i);
                        if (child != null) {
                            queue.add(child);
                        }
                    }
                } else {
                    results.addAll(chunkLeafNodeByLines(node, nodeText, filePath, fileHash, seenSegmentHashes));
                }
                continue;
            }
            // Create a chunk for the node
            String identifier = extractIdentifier(node, utf8);
            String type = node.getType();
            // Tree-sitter rows are 0-based, while chunk lines are 1-based.
            int startLine = node.getStartPoint().getRow() + 1;
            int endLine = node.getEndPoint().getRow() + 1;
            String preview = nodeText.substring(0, Math.min(100, nodeText.length()));
            // The dedup key is path, line span, length and first 100 chars. The same node captured
            // by two query patterns therefore yields one chunk.
            String segmentHash = sha256(filePath + "-" + startLine + "-" + endLine + "-" + nodeText.length()
                + "-" + preview);
            if (seenSegmentHashes.add(segmentHash)) {
                results.add(new Chunk(new float[0], filePath, nodeText, startLine, endLine));

            }
        }

        return new ParsedFileResult(filePath, fileHash, results);
    }

    /**
     * Packs an oversized leaf node's lines into chunks of at most 1000 chars. A flush only happens
     * once the buffer holds 50 chars, so one line longer than 1000 stays whole. A remainder under
     * 50 chars is dropped.
     */
    private static Collection<? extends Chunk> chunkLeafNodeByLines(TSNode node, String nodeText, String filePath,
            String fileHash, Set<String> seenSegmentHashes) {
        List<Chunk> out = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so text ending in '\n' keeps its last empty line.
        String[] lines = nodeText.split("\n", -1);
        StringBuilder buf = new StringBuilder();
        int startLineAbs = node.getStartPoint().getRow() + 1;
        int curStart = startLineAbs;

        for (int i = 0; i < lines.length; i++) {
            // The +1 counts the '\n' appended below.
            if (buf.length() + lines[i].length() + 1 > MAX_BLOCK_CHARS && buf.length() >= MIN_BLOCK_CHARS) {
                int endLineAbs = startLineAbs + i;
                appendChunk(
                        out, filePath, fileHash, seenSegmentHashes,
                        buf.toString(), curStart, endLineAbs, node.getType(),
                        extractIdentifier(node, nodeText.getBytes(StandardCharsets.UTF_8)));
                buf.setLength(0);
                curStart = endLineAbs + 1;
            }
            buf.append(lines[i]).append('\n');
        }
        if (buf.length() >= MIN_BLOCK_CHARS) {
            int endLineAbs = node.getEndPoint().getRow() + 1;
            appendChunk(
                    out, filePath, fileHash, seenSegmentHashes,
                    buf.toString(), curStart, endLineAbs, node.getType(),
                    extractIdentifier(node, nodeText.getBytes(StandardCharsets.UTF_8)));
        }
        return out;
    }

    /**
     * Adds the chunk only the first time its key, built the same way as in parseContent, appears
     * in this file's set.
     */
    private static void appendChunk(List<Chunk> out, String filePath, String fileHash, Set<String> seen,
            String text, int startLine, int endLine, String type, String identifier) {
        String preview = text.substring(0, Math.min(100, text.length()));
        String segmentHash = sha256(filePath + "-" + startLine + "-" + endLine + "-" + text.length() + "-" + preview);
        if (seen.add(segmentHash)) {
            out.add(new Chunk(new float[0], filePath, text, startLine, endLine));

        }
    }

    /**
     * Returns the text of the first named child of type "identifier", or null if there is none or
     * its range does not fit in utf8. Child offsets index the bytes of the whole parsed content.
     */
    private static String extractIdentifier(TSNode node, byte[] utf8) {
        final int named = node.getNamedChildCount();
        for (int i = 0; i < named; i++) {
            TSNode c = node.getNamedChild(i);
            if (c != null && "identifier".equals(c.getType())) {
                int sb = c.getStartByte(), eb = c.getEndByte();
                return (sb >= 0 && eb > sb && eb <= utf8.length)
                        ? new String(utf8, sb, eb - sb, StandardCharsets.UTF_8) : null;
            }
        }
        return null;
    }

    /**
     * Returns a lowercase hex digest of 64 chars. Every Java platform must provide SHA-256, so the
     * catch branch is not expected to run; it logs and returns an empty string.
     */
    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(out.length * 2);
            // %02x on a Byte uses its 8-bit value, so -1 prints as "ff".
            for (byte b : out) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("Error occurred while computing SHA-256 for input: {}. Exception: {}",
                    s, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Builds an empty ParsedFileResult for unsupported languages or files.
     *
     * @param filePath File path of the unsupported file
     * @param fileHash Hash code of the file for tracking
     * @return ParsedFileResult with empty chunks
     */
    private static ParsedFileResult buildEmptyResult(String filePath, String fileHash) {
        return ParsedFileResult.builder()
                .filePath(filePath)
                .hashCode(fileHash)
                .chunks(new ArrayList<>())
                .build();
    }

    /**
     * Extracts the file extension from the given file path.
     *
     * @param filePath File path to extract the extension from
     * @return File extension or empty string if not found
     */
    private static String getFileExtension(String filePath) {
        // Returns the text after the last '.', case kept. "a.tar.gz" gives "gz"; no dot or a
        // trailing dot gives "". A dot in a directory counts too: "v1.2/Makefile" gives
        // "2/Makefile".
        int idx = filePath.lastIndexOf('.');
        return idx == -1 ? "" : filePath.substring(idx + 1);
    }

    /**
     * Parses the content of Markdown files into chunks based on headers and paragraphs.
     *
     * @param filePath File path of the Markdown file
     * @param content Content of the Markdown file
     * @param fileHash Hash code of the file for tracking
     * @param seenSegmentHashes Set of seen segment hashes to avoid duplicates
     * @return List of parsed chunks from the Markdown content
     */
    private static List<Chunk> parseMarkdownContent(String filePath, String content, String fileHash,
            Set<String> seenSegmentHashes) {
        List<Chunk> results = new ArrayList<>();
        // Null or whitespace-only content yields no chunks.
        if (content == null || content.trim().isEmpty()) {
            return results;
        }

        // Split the content into lines
        List<String> lines = Arrays.asList(content.split("\n"));

        // A Markdown header with its 1-based line range
        class Header {
            int startLine;
            int endLine;
            String text;
            int level;

            Header(int startLine, int endLine, String text, int level) {
                this.startLine = startLine;
                this.endLine = endLine;
                this.text = text;
                this.level = level;
            }
        }

        // Create a list to store headers
        List<Header> headers = new ArrayList<>();

        // Parse headers from the lines
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher m = ATX_HEADER.matcher(line);
            if (m.find()) {
                int level = m.group(1).length();
                String text = m.group(2).trim();
                headers.add(new Header(i + 1, i + 1, text, level));
            } else if (i > 0) {
                if (SETEXT_H1.matcher(line).matches() && VALID_SETEXT_TEXT.matcher(lines.get(i - 1)).matches()) {
                    headers.add(new Header(i, i + 1, lines.get(i - 1).trim(), 1));
                } else if (SETEXT_H2.matcher(line).matches() && VALID_SETEXT_TEXT.matcher(lines.get(i - 1)).matches()) {
                    headers.add(new Header(i, i + 1, lines.get(i - 1).trim(), 2));
                }
            }
        }

        // Sort headers based on their start line
        headers.sort(Comparator.comparingInt(header -> header.startLine));

        // Set the end line for each header to the next header's start line minus one
        for (int i = 0; i < headers.size(); i++) {
            Header h = headers.get(i);
            if (i < headers.size() - 1) {
                h.endLine = headers.get(i + 1).startLine - 1;
            } else {
                h.endLine = lines.size(); // End of file
            }
        }

        // Process sections based on headers
        int lastProcessedLine = 0;
        if (headers.isEmpty()) {
            // 50 / 12.5 = 4.0, so a section needs at least 4 lines, on top of the 50-char check in
            // processMarkdownSection.
            if (lines.size() >= MIN_BLOCK_CHARS / 12.5) { // Minimum number of lines
                results.addAll(processMarkdownSection(lines, filePath, fileHash, "markdown_content",
                        seenSegmentHashes, 1, null));
            }
            return results;
        }

        Header firstHeader = headers.get(0);
        // Process content before the first header
        if (firstHeader.startLine > 1) {
            // Lines 1 to firstHeader.startLine - 1, the text before any header.
            List<String> preHeaderLines = lines.subList(0, firstHeader.startLine - 1);
            if (preHeaderLines.size() >= MIN_BLOCK_CHARS / 12.5) { // Minimum number of lines
                results.addAll(processMarkdownSection(preHeaderLines, filePath, fileHash, "markdown_content",
                        seenSegmentHashes, 1, null));
            }
        }

        // Process each header section
        for (Header h : headers) {
            int startLine = h.startLine;
            int endLine = h.endLine;
            int sectionLineCount = endLine - startLine + 1;
            if (sectionLineCount < MIN_BLOCK_CHARS / 12.5) {
                continue; // Skip sections that are too small
            }
            // The 1-based inclusive range startLine..endLine maps to subList(startLine - 1,
            // endLine), so section 3-9 is subList(2, 9).
            List<String> sectionLines = lines.subList(startLine - 1, endLine);
            String type = "markdown_header_h" + h.level;
            results.addAll(processMarkdownSection(sectionLines, filePath, fileHash, type, seenSegmentHashes,
                    startLine, h.text));
            lastProcessedLine = endLine;
        }

        // Process remaining content after the last header
        if (lastProcessedLine < lines.size()) {
            List<String> remainingLines = lines.subList(lastProcessedLine, lines.size());
            if (remainingLines.size() >= MIN_BLOCK_CHARS / 12.5) { // Minimum number of lines
                results.addAll(processMarkdownSection(remainingLines, filePath, fileHash, "markdown_content",
                        seenSegmentHashes, lastProcessedLine + 1, null));
            }
        }
        return results;
    }

    /**
     * Processes a section of Markdown content into a chunk.
     *
     * @param lines List of lines in the section
     * @param filePath File path of the Markdown file
     * @param fileHash Hash code of the file for tracking
     * @param type Type of the section (e.g., "markdown_header_h1", "markdown_content")
     * @param seenSegmentHashes Set of seen segment hashes to avoid duplicates
     * @param startLine Starting line number of the section
     * @param headerText Header text of the section, or null if none
     * @return List of parsed chunks from the section
     */
    private static List<Chunk> processMarkdownSection(List<String> lines, String filePath, String fileHash,
        String type, Set<String> seenSegmentHashes, int startLine, String headerText) {
        // Lines are rejoined with '\n', so the text has no trailing newline.
        String sectionText = String.join("\n", lines);
        if (sectionText.length() < MIN_BLOCK_CHARS) {
            return Collections.emptyList();
        }
        // The key is a 32-bit Objects.hash of path, start line and text. Two sections with an
        // equal hash count as duplicates, and only the first is kept.
        String segmentHash = Integer.toHexString(Objects.hash(filePath, startLine, sectionText));
        if (seenSegmentHashes.contains(segmentHash)) {
            return Collections.emptyList();
        }
        seenSegmentHashes.add(segmentHash);
        // The end line is inclusive: 7 lines starting at line 3 end at line 9.
        Chunk chunk = new Chunk(new float[0], filePath, sectionText, startLine, startLine + lines.size() - 1);
        return Collections.singletonList(chunk);
    }

    /**
     * Splits content into line-based chunks when no syntax-based chunking is used.
     *
     * @param filePath File path of the content to be chunked
     * @param content Content of the file
     * @param fileHash Hash code of the file for tracking
     * @param seenSegmentHashes Set of seen segment hashes to avoid duplicates
     * @return List of code chunks created from the content
     */
    private static List<Chunk> performFallbackChunking(String filePath, String content, String fileHash,
        Set<String> seenSegmentHashes) {
        // Packs whole lines, each with '\n' appended, into chunks of at most 1000 chars. With
        // 400-char lines, 401 + 401 = 802 fits and a third would make 1203, so the first chunk
        // holds 2 lines. A flush needs 50 buffered chars, so a line over 1000 stays whole; a final
        // remainder under 50 is dropped.
        List<Chunk> out = new ArrayList<>();
        String[] lines = content.split("\n", -1);
        StringBuilder buf = new StringBuilder();
        int blockStartLine = 1;
        for (int i = 0; i < lines.length; i++) {
            if (buf.length() + lines[i].length() + 1 > MAX_BLOCK_CHARS && buf.length() >= MIN_BLOCK_CHARS) {
                // The buffer holds 1-based lines blockStartLine..i, so the chunk ends at i and the
                // next one starts at i + 1.
                int endLine = i;
                appendChunk(
                        out, filePath, fileHash, seenSegmentHashes,
                        buf.toString(), blockStartLine, endLine, "text", null);
                buf.setLength(0);
                blockStartLine = i + 1;
            }
            buf.append(lines[i]).append('\n');
        }
        if (buf.length() >= MIN_BLOCK_CHARS) {
            appendChunk(
                    out, filePath, fileHash, seenSegmentHashes,
                    buf.toString(), blockStartLine, lines.length, "text", null);
        }
        return out;
    }

    /**
     * Checks if the file extension is supported by the parser.
     *
     * @param fileExtension File extension to check
     * @return true if the language is supported, false otherwise
     */
    private static boolean isSupportedLanguage(String fileExtension) {
        // The extension is matched with a leading dot added, so set entries must carry the dot.
        return AgentCodebaseConstants.EXTENSIONS.contains("." + fileExtension);
    }

    /**
     * Determines if fallback chunking should be used for the given file extension.
     *
     * @param fileExtension File extension to check
     * @return true if fallback chunking should be used, false otherwise
     */
    private static boolean shouldUseFallbackChunking(String fileExtension) {
        return AgentCodebaseConstants.FALLBACK_EXTENSIONS.contains("." + fileExtension);
    }
}
