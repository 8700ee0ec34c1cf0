package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

import java.util.List;

/**
 * 命令输出参数
 */
@Data
public class BashOutputArgsVO {
    /**
     * 产出文件
     */
    private List<ArtifactVO> files;
}
