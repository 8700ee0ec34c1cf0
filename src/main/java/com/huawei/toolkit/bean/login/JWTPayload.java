/*
 * Holds four JWT claims; an unset iat stays 0 because it is primitive.
 */
package com.huawei.toolkit.bean.login;

import lombok.Data;

/**
 * JWT 载荷
 *
 */
@Data
public class JWTPayload {
    private String htm;
    private String htu;
    private long iat;
    private String jti;
}
