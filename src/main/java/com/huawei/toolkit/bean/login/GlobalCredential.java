/*
 * Mutable holder for an access key, secret key, security token, project and region, with Lombok
 * accessors.
 */
package com.huawei.toolkit.bean.login;

import lombok.Data;

/**
 * 全局凭证
 *
 */
@Data
public class GlobalCredential {
    private String ak;
    private String sk;
    private String securityToken;
    private String projectId;
    private String regionId;
}
