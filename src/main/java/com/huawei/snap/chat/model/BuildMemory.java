package com.huawei.snap.chat.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 构建项目记忆所需的信息
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class BuildMemory {
    private String userId;
    private String projectId;
    private String projectName;
    private List<String> fileStructure;
    private List<String> techStack;

    private String userToken;

    /**
     * Lists every field in the output except userToken, which is left out of this text.
     */
    @Override
    public String toString() {
        return "BuildMemory{userId='" + userId + "', projectId='" + projectId + "', projectName='" + projectName
                + "', fileStructure=" + fileStructure + ", techStack=" + techStack + "}";
    }
}
