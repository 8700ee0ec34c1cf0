package com.huawei.snap.chat.inline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.inline.diff.ChangeType;
import com.huawei.snap.chat.inline.diff.DiffInfo;

import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

/**
 * Inline chat: the model's rewrite of a selection is split into chunks against the original, each shown with accept
 * and decline buttons. Whitespace-only changes are no chunk; a chunk's text ends with its last line's line break.
 */
class InlineDiffTest {
    /**
     * ROOT owns the mock application, so disposing ROOT after all tests also unregisters it.
     */
    private static final Disposable ROOT = Disposer.newDisposable("test");

    @BeforeAll
    static void application() {
        ApplicationManager.setApplication(new MockApplication(ROOT), ROOT);
    }

    @AfterAll
    static void dispose() {
        Disposer.dispose(ROOT);
    }

    @Test
    void rewriteIsSplitIntoUpdatedAddedAndDeletedChunks() {
        String original = "int a = 1;\nint b = 2;\nint c = 3;\nreturn a;";
        String rewritten = "int a = 1;\nint b = 20;\nint c  =  3;\nreturn a;\nlog(a);";
        List<DiffInfo> diffs = DiffInfo.getDiff(original, rewritten);

        // The "int c  =  3;" line differs only in whitespace, so it makes no chunk: two chunks,
        // not three.
        assertEquals(2, diffs.size());
        assertEquals(ChangeType.UPDATED, diffs.get(0).getChangeType());
        assertEquals("int b = 2;\n", diffs.get(0).getLeft());
        assertEquals("int b = 20;\n", diffs.get(0).getLine());
        // Zero-based line in the rewrite: "int b = 20;" is its second line, index 1.
        assertEquals(1, diffs.get(0).getLineFragment().getStartLine2());
        assertEquals(ChangeType.ADDED, diffs.get(1).getChangeType());
        // The added last line has no line break, so its chunk text ends without one.
        assertEquals("log(a);", diffs.get(1).getRight());

        // With the arguments swapped, the same line becomes a deletion, and getLine then holds the
        // removed text.
        List<DiffInfo> back = DiffInfo.getDiff(rewritten, original);
        assertEquals(ChangeType.DELETED, back.get(1).getChangeType());
        assertEquals("log(a);", back.get(1).getLine());
    }
}
