/*
 * A plain Lombok holder of four strings; expiration is kept as text, not parsed.
 */
package com.huawei.toolkit.bean.login;

import lombok.Data;

/**
 * 授权码换取的临时访问密钥
 */
@Data
public class ICredentials {
    private String accessKeyId;
    private String secretAccessKey;
    private String securityToken;
    private String expiration;
}
