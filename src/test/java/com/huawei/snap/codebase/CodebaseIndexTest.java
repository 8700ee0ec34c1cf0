/*
 * Runs the codebase index in-process on a mock project. FileParser splits the files into chunks, a
 * word-count embedding fills their vectors, and VectorStore and the DB utils store the chunks,
 * file records and model id. Similarity search, a path-filtered search and deletion are then
 * checked. Each test points user.home at a temporary folder before creating the session factory,
 * so the database is written there. The teardown closes the factory before disposing the project
 * and restores user.home.
 */
package com.huawei.snap.codebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.codebase.model.Chunk;
import com.huawei.snap.codebase.model.FileInfo;
import com.huawei.snap.codebase.model.ParsedFileResult;
import com.huawei.snap.codebase.model.VectorStoreSearchResult;
import com.huawei.snap.codebase.util.EmbeddingInfoDbUtil;
import com.huawei.snap.codebase.util.FileInfoDbUtil;
import com.huawei.snap.codebase.util.FileParser;
import com.huawei.snap.codebase.util.HashUtil;
import com.huawei.snap.codebase.util.HibernateUtil;
import com.huawei.snap.codebase.util.VectorStore;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Agent codebase index on a small folder: tree-sitter chunks, the embedded database, cosine search.
 */
class CodebaseIndexTest {
    private static final String SHAPES = "package demo;\n\n/** Geometry helpers. */\npublic class Shapes {\n"
        + "    public static double circleArea(double radius) {\n        return Math.PI * radius * radius;\n    }\n\n"
        + "    public static double squareArea(double side) {\n        return side * side;\n    }\n}\n";

    /**
     * Markdown sample with two headings; the Refunds section is the one searches must find.
     */
    private static final String README = "# Billing\n\nInvoices are sent on the first day of each month to every customer.\n\n"
        + "## Refunds\n\nRefunds are paid back within ten days after the customer asks for them.\n"
        + "A refund goes to the card the customer paid with.\n";

    /**
     * Parent disposable of the mock project, disposed in teardown.
     */
    private final Disposable disposable = Disposer.newDisposable();

    /**
     * user.home as it was before the test, restored in teardown.
     */
    private String userHome;

    private MockProject project;

    @BeforeEach
    void openDatabase(@TempDir Path home) {
        userHome = System.getProperty("user.home");
        // Set before the session factory is created, so the database lands in the temporary
        // folder.
        System.setProperty("user.home", home.toString());
        project = new MockProject(null, disposable);
        HibernateUtil.createSessionFactory(project);
    }

    @AfterEach
    void closeDatabase() {
        // Closed before the project is disposed, in reverse order of setup.
        HibernateUtil.closeSessionFactory(project);
        Disposer.dispose(disposable);
        System.setProperty("user.home", userHome);
    }

    /** A plain stand-in for the embedding model: counts of a few words. */
    private static float[] embed(String text) {
        // One vector dimension per word. For example, "refund customer" gives [0, 0, 0, 0, 1, 1].
        String[] words = {"area", "radius", "side", "invoice", "refund", "customer"};
        float[] vector = new float[words.length];
        String lower = text.toLowerCase();
        for (int i = 0; i < words.length; i++) {
            // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the number
            // of matches even at the end of the text. "Refunds" counts as refund because the text
            // is lower-cased first.
            vector[i] = lower.split(words[i], -1).length - 1;
        }
        return vector;
    }

    @Test
    void indexesFilesAndFindsTheClosestChunks() {
        // The gradle file has a dummy hash and is expected to give no chunks. The list order
        // matters because parsed.get(2) is checked.
        List<FileInfo> files = List.of(
            FileInfo.builder().filePath("src/demo/Shapes.java").content(SHAPES).hashCode(HashUtil.SHA256(SHAPES)).build(),
            FileInfo.builder().filePath("docs/README.md").content(README).hashCode(HashUtil.SHA256(README)).build(),
            FileInfo.builder().filePath("build.gradle").content("apply plugin: 'java'").hashCode("x").build());
        List<ParsedFileResult> parsed = FileParser.parseFiles(files);

        List<Chunk> chunks = new ArrayList<>();
        parsed.forEach(result -> chunks.addAll(result.getChunks()));
        assertTrue(chunks.stream().anyMatch(c -> c.getContent().contains("circleArea") && c.getStartLine() == 5),
            chunks.toString());
        assertTrue(chunks.stream().anyMatch(c -> c.getContent().startsWith("## Refunds")), chunks.toString());
        assertTrue(parsed.get(2).getChunks().isEmpty());
        chunks.forEach(chunk -> chunk.setVector(embed(chunk.getContent())));

        // The store reports that it is still building before any chunks are saved.
        assertTrue(VectorStore.isBuilding(project));
        VectorStore.saveChunks(project, chunks);
        FileInfoDbUtil.createFileInfo(project, files);
        EmbeddingInfoDbUtil.setModelId(project, "model-a");
        // Once the file records are saved, they no longer report building.
        assertFalse(FileInfoDbUtil.isBuilding(project));
        assertEquals(3, FileInfoDbUtil.getCount(project));
        assertEquals("model-a", EmbeddingInfoDbUtil.getModelId(project));

        List<VectorStoreSearchResult> refunds = VectorStore.search(project, embed("refund customer"), 2, 1);
        // The chunk with the most refund and customer counts is the README's Refunds section, so
        // it must come first.
        assertEquals("docs/README.md", refunds.get(0).getPayload().getFilePath());
        assertTrue(refunds.get(0).getPayload().getContent().contains("Refunds are paid"));
        // Results are ordered by descending score.
        assertTrue(refunds.get(0).getScore() >= refunds.get(1).getScore());

        // All results must be under src/ with a score of at least 0.5, which checks the path
        // prefix and threshold arguments.
        List<VectorStoreSearchResult> inSources = VectorStore.search(project, embed("radius area"), "src/", 0.5f, 5, 10);
        assertFalse(inSources.isEmpty());
        assertTrue(inSources.stream().allMatch(r -> r.getPayload().getFilePath().startsWith("src/") && r.getScore() >= 0.5f));

        // a changed file loses its chunks and its record
        VectorStore.deleteChunks(project, List.of("docs/README.md"), false);
        // After both deletes, no search may return a README chunk, and the file records drop from
        // 3 to 2.
        FileInfoDbUtil.deleteFileInfo(project, List.of("docs/README.md"), false);
        assertTrue(VectorStore.search(project, embed("refund"), 5, 10).stream()
            .noneMatch(r -> r.getPayload().getFilePath().equals("docs/README.md")));
        assertEquals(2, FileInfoDbUtil.getFileInfo(project).size());
    }

    @Test
    void chunksAScalaFileByLines() {
        String scala = "object Greeter {\n  def greet(name: String): String = s\"Hello, $name\"\n"
            + "  def main(args: Array[String]): Unit = println(greet(\"world\"))\n}\n";
        List<ParsedFileResult> parsed = FileParser.parseFiles(List.of(
            FileInfo.builder().filePath("src/Greeter.scala").content(scala).hashCode(HashUtil.SHA256(scala)).build()));
        List<Chunk> chunks = parsed.get(0).getChunks();
        assertEquals(1, chunks.size(), chunks.toString());
        assertEquals(1, chunks.get(0).getStartLine());
        assertTrue(chunks.get(0).getContent().contains("def greet"));
    }
}
