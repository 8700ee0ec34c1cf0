/*
 * Checks that MinHash signatures rank a text sharing most of the query's words above one sharing
 * none, and that equal texts compare as exactly 1.0.
 */
package com.huawei.codemate.codecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codemate.codecore.preprocessing.localcodesearch.minhash.MinHash;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.junit.jupiter.api.Test;

/** The local code search ranks chunks by MinHash similarity: code sharing more words scores higher. */
class MinHashTest {
    @Test
    void similarCodeScoresHigherThanUnrelatedCode() throws Exception {
        // All three signatures come from this one analyzer, so they are built the same way and can
        // be compared.
        Analyzer analyzer = MinHash.createAnalyzer(new StandardTokenizer(), 2, 0, 128);
        byte[] query = MinHash.calculate(analyzer, "account deposit amount balance total");
        byte[] similar = MinHash.calculate(analyzer, "account deposit amount balance interest");
        byte[] unrelated = MinHash.calculate(analyzer, "render button color layout margin");

        assertEquals(1.0f, MinHash.compare(query, MinHash.calculate(analyzer, "account deposit amount balance total")));
        // The similar text shares four of five words with the query, the unrelated one none.
        assertTrue(MinHash.compare(query, similar) > MinHash.compare(query, unrelated));
    }
}
