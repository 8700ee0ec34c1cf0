/*
 * Login profile exposed through Lombok getters and built with Lombok's builder, where every field
 * has a default (false, empty strings, an empty project list, a new Links), so a builder field
 * left unset is never null. SDKClient's BASIC path reads getProjects to map a region to a project
 * id.
 */
package com.huawei.toolkit.bean;

import com.huawei.toolkit.api.domain.LoginInfo;
import com.huaweicloud.sdk.iam.v3.model.Links;
import com.huaweicloud.sdk.iam.v3.model.ProjectResult;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo implements LoginInfo {

    @Builder.Default
    private boolean login = false;

    @Builder.Default
    private String userName = "";

    @Builder.Default
    private String domainName = "";

    @Builder.Default
    private String id = "";

    @Builder.Default
    private String domainId = "";

    @Builder.Default
    private String description = "";

    @Builder.Default
    private boolean enabled = false;

    @Builder.Default
    private List<ProjectResult> projects = Collections.emptyList();

    @Builder.Default
    private Links links = new Links();
}
