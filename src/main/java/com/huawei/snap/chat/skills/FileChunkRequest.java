package com.huawei.snap.chat.skills;

import lombok.Data;

/**
 * 文件分片上传请求
 */
@Data
public class FileChunkRequest {
    /**
     * 操作类型
     */
    private String operateType;

    /**
     * 分片序号
     */
    private int chunkIndex;

    /**
     * 分片数据
     */
    private int[] chunk;

    /**
     * 是否最后一片
     */
    private Boolean isComplete;
}
