/*
 * A file path, its content and a string line number; Lombok generates accessors and constructors.
 */
package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SearchFilesResultEntity {

    private String filePath;
    private String fileContent;
    private String lineNumber;

}
