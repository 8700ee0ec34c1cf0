/*
 * Pairs a list of file names with a flag named topLimit.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class FileListResult {
    private List<String> files;
    private boolean topLimit;
}
