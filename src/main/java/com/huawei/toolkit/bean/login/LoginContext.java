/*
 * Groups a PKCE pair with a DPoP key pair; the all-arguments constructor takes them in that order.
 */
package com.huawei.toolkit.bean.login;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录上下文，包含PKCE&DPOP
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginContext {
    private PKCEPair pkcePair;
    private DPOPKeyPair dpopKeyPair;
}
