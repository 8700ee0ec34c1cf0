package com.huawei.codemate.codecore.preprocessing.localcodesearch;

import com.huawei.codemate.codecore.preprocessing.localcodesearch.minhash.MinHash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 仓库文件分块
 */
public class FileChunker {

    private static final Logger log = LoggerFactory.getLogger(FileChunker.class);

    /**
     * 根据文件内容构建代码块 Chunk 列表
     *
     * @param analyzer    用于构建索引的文本分析器
     * @param fileContent 文件内容
     * @param blockSize   代码块大小 代码行数
     * @param slideSize   滑动窗口大小 建块时候 多少代码行数后移动一次
     * @param path        文件所在绝对路径
     * @return 代码块列表
     */
    public static List<Chunk> chunkFileContent(Analyzer analyzer, String fileContent, int blockSize,
        int slideSize, String path) {
        List<Chunk> chunkList = new ArrayList<>();

        // 根据文件内容生成 code blocks
        List<String> blockList = makeBlock(fileContent, blockSize, slideSize);

        // 计算每个代码块 minHash 并构建 chunk
        for (int i = 0; i < blockList.size(); i++) {
            String block = blockList.get(i);
            try {
                byte[] minHashSig = MinHash.calculate(analyzer, block);
                Chunk chunk = new Chunk(minHashSig, path, block.hashCode(), i);
                chunkList.add(chunk);
            } catch (IOException e) {
                log.error("[FileChunker]: chunk file failure: ", e);
            }
        }
        return chunkList;
    }

    /**
     * 将文件内容切割成合适大小的代码块
     *
     * @param fileContent 文件内容
     * @param blockSize   代码块大小
     * @param slideSize   滑动窗口大小
     * @return 代码块列表
     */
    public static List<String> makeBlock(String fileContent, int blockSize, int slideSize) {
        List<String> blockList = new ArrayList<>();
        // Trailing empty lines are dropped by split, so they do not count towards line totals.
        String[] lines = fileContent.split(String.valueOf('\n'));

        // 遍历所有代码行，每次向后移动 slideSize 行，作为一次代码块的起始行号
        for (int i = 0; i < Math.max(lines.length - blockSize, 0) + slideSize; i = i + slideSize) {
            String[] blockLines;

            // 判断滑动窗口的剩余大小是否小于 blockSize
            if (i + blockSize > lines.length) {
                blockLines = new String[lines.length - i];
                System.arraycopy(lines, i, blockLines, 0, lines.length - i);
            } else {
                blockLines = new String[blockSize];
                System.arraycopy(lines, i, blockLines, 0, blockSize);
            }

            // 把若干行代码变成一个 code block
            String block = String.join(String.valueOf('\n'), blockLines);

            // 丢弃超长代码块
            if (block.length() <= 32766) {
                blockList.add(block);
            }
        }
        return blockList;
    }
}
