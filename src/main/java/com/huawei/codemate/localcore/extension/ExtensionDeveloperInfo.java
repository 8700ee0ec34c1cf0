/*
 * Plain data holder for developer-mode details of one exchange (extension, request, user, prompt,
 * response and model), with Lombok generating the builder, both constructors, getters and setters.
 */
package com.huawei.codemate.localcore.extension;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ExtensionDeveloperInfo {
    private boolean isDeveloperMode;
    private String extensionId;
    private String extensionVersion;
    private String requestId;
    private String userId;
    private String userDept;
    private String response;
    private String prompt;
    private String promptId;
    private String modelId;
}
