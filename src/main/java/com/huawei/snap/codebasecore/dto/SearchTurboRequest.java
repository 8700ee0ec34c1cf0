package com.huawei.snap.codebasecore.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the kernel's local codebase search; fastjson serializes it as the request body.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchTurboRequest {
    /**
     * The field names become the JSON keys of the request body, so renaming one changes the
     * request.
     */
    private String projectRoot;

    private String query;
}
