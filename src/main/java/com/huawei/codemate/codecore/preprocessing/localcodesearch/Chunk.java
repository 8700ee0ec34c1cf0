/*
 * Holds one sliding-window block of a repository file: its MinHash signature, absolute path,
 * block-text hash and block index. The block text is not stored; it is reloaded on demand by
 * reading the file through VirtualFileManager and re-splitting it with FileChunker.makeBlock using
 * fixed 20-line blocks that advance by 10 lines. The block index therefore maps to the right text
 * only if the file was chunked with those sizes and has not changed since. The line range and
 * directory path are derived from the same fields.
 */
package com.huawei.codemate.codecore.preprocessing.localcodesearch;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 仓库文件分块
 */
public class Chunk {

    /**
     * minHash 特征值
     */
    public byte[] minHashSig;

    /**
     * 分块归属文件的绝对路径
     */
    public String filePath;

    /**
     * 代码块hashCode
     */
    int hashCode;

    /**
     * 代码块所在的块号
     */
    int blockNumber;
    private static final Logger log = LoggerFactory.getLogger(Chunk.class);

    /**
     * BLOCK_SIZE and SLIDE_SIZE must equal the sizes used when the chunks were built, or
     * blockNumber points at different text.
     */
    private static final int BLOCK_SIZE = 20;

    private static final int SLIDE_SIZE = 10;

    private String getByBlockNumber(int number) {
        // Builds a file URL from the absolute path; a file that cannot be found yields "".
        VirtualFile file = VirtualFileManager.getInstance().findFileByUrl("file://" + this.filePath);
        if (file != null) {
            String fileContext = "";
            try {
                fileContext = new String(file.contentsToByteArray(), file.getCharset());
                List<String> blockList = FileChunker.makeBlock(fileContext, BLOCK_SIZE, SLIDE_SIZE);
                // An out-of-range index yields "", as when getNextBlock is called on the last
                // block.
                if (number >= blockList.size()) {
                    return "";
                }
                return blockList.get(number);
            } catch (IOException e) {
                // A read failure is logged and the method falls through to return "".
                log.error("[Chunk]: failed to get block number due to: ", e);
            }
        }
        return "";
    }

    /**
     * 获取代码块
     *
     * @return 代码块内容
     */
    public String getKeyCode() {
        return getByBlockNumber(this.blockNumber);
    }

    /**
     * 获取下一个代码块
     *
     * @return 下一个代码块内容
     */
    public String getNextBlock() {
        return getByBlockNumber(this.blockNumber + 1);
    }

    /**
     * 获取当前文件所在目录在工程下的相对路径
     *
     * @param basePath 工程路径
     * @return 当前文件所在目录的相对路径
     */
    public String getFilePath(String basePath) {
        // Strips basePath plus one separator by length only. For example, base "/p" and file
        // "/p/src/A.java" give parent "/p/src" and then "src". A parent no longer than the base
        // plus one character, such as the base itself, gives "".
        String path = Paths.get(this.filePath).getParent().toString();
        if (basePath.length() + 1 <= path.length()) {
            return path.substring(basePath.length() + 1);
        }
        return "";
    }

    /**
     * 获取当前文件名称
     *
     * @return 带文件类型名称
     */
    public String getFileName() {
        Path path = Paths.get(this.filePath);
        return path.getFileName().toString();
    }

    /**
     * 获取当前代码块在文件中的行号范围
     *
     * @return Pair<->   left:代码块的起始和文件的行号 right:代码块的结束和文件的行号
     */
    public Pair<Integer, Integer> getBlockLineNumber() {
        String keyCode = getKeyCode();
        // 行号从 1 开始
        int start = this.blockNumber * SLIDE_SIZE + 1;
        int end = this.blockNumber * SLIDE_SIZE + keyCode.split(String.valueOf('\n')).length;
        return new Pair<>(start, end);
    }

    /**
     * Chunk 是文件分块的最小数据单元
     *
     * @param minHashSig  minHash 特征值
     * @param filePath    分块归属文件的绝对路径
     * @param hashCode    代码块hashCode
     * @param blockNumber 代码块所在的块号
     */
    public Chunk(byte[] minHashSig, String filePath, int hashCode, int blockNumber) {
        // The signature array is stored as given, without copying.
        this.minHashSig = minHashSig;
        this.filePath = filePath;
        this.hashCode = hashCode;
        this.blockNumber = blockNumber;
    }
}
