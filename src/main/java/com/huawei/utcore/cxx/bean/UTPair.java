/*
 * Holds one unit-test pair that extends HarmonyCppContextInfo with test code, test class and file
 * data, includes, mock details and counts. Both Jackson and Gson read and write it under the same
 * namespaced keys ("test:", "context:", "extra:"). Lombok generates the accessors, equals and
 * hashCode including the superclass fields, toString and an all-args constructor.
 */
package com.huawei.utcore.cxx.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * With ignoreUnknown set, Jackson skips JSON keys that have no matching field instead of failing.
 * Gson skips unknown keys by default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class UTPair extends HarmonyCppContextInfo {
    /**
     * 单测函数代码
     */
    @JsonProperty("test:test_method_code")
    @SerializedName("test:test_method_code")
    private Set<String> testMethodCode;

    /**
     * ut类名
     */
    @JsonProperty("context:test_class_name")
    @SerializedName("context:test_class_name")
    private String testClassName = "";

    /**
     * ut类代码
     */
    @JsonProperty("context:test_class_code")
    @SerializedName("context:test_class_code")
    private String testClassCode = "";

    /**
     * 单测文件路径
     */
    @JsonProperty("context:test_file_path")
    @SerializedName("context:test_file_path")
    private String testFilePath;

    /**
     * ut文件代码
     */
    @JsonProperty("context:test_file_code")
    @SerializedName("context:test_file_code")
    private String testFileCode;

    /**
     * Starts as an empty list so a deserialized pair that has no includes key yields an empty list
     * rather than null.
     */
    @JsonProperty("context:test_file_includes")
    @SerializedName("context:test_file_includes")
    private List<String> testFileIncludes = new ArrayList<>();

    @JsonProperty("test:test_case_complete")
    @SerializedName("test:test_case_complete")
    private String testCaseComplete;

    @JsonProperty("test:test_mock_class")
    @SerializedName("test:test_mock_class")
    private String testMockClass;

    @JsonProperty("extra:mock_frame_of_test")
    @SerializedName("extra:mock_frame_of_test")
    private String mockFrameOfTest;

    /**
     * Holds a count as a long that defaults to 0 when the key is absent.
     */
    @JsonProperty("extra:project_utpair_num")
    @SerializedName("extra:project_utpair_num")
    private long projectUTPairNum = 0;

    /**
     * Defaults to 0 when the JSON has no branch count.
     */
    @JsonProperty("context:source_function_branches")
    @SerializedName("context:source_function_branches")
    private int sourceFunctionBranches = 0;

    /**
     * Needed because the Lombok all-args constructor stops Java from adding a default one. The
     * field defaults ("", an empty list, 0) hold for objects built here, while the all-args
     * constructor replaces them with its arguments.
     */
    public UTPair() {
    }
}
