/*
 * Request body holding one project path, with Lombok generating accessors and both constructors.
 */
package com.huawei.snap.codebasecore.dto;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CodebaseInfoRequest {

    /**
     * Pins the fastjson key, so renaming the field keeps the JSON format.
     */
    @JSONField(name = "projectPath")
    private String projectPath;
}
