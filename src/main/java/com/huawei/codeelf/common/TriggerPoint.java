/*
 * Holds what is gathered at one completion trigger: two offsets, whether the trigger was
 * proactive, and the surrounding text and context strings, with Lombok generating accessors,
 * builder and constructor.
 */
package com.huawei.codeelf.common;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class TriggerPoint {
    private int newLineOffset;
    private int preLineEndOffset;
    private boolean proactivelyTrigger;

    private String aboveText;
    private String followingText;
    private String docComment;
    private String methodSignature;
    private String whiteSpaceBeforeMethod;
    private String retrievedContext;
    private String mode;
}
