package com.huawei.toolkit.api.domain;

import com.huaweicloud.sdk.iam.v3.model.Links;
import com.huaweicloud.sdk.iam.v3.model.ProjectResult;

import java.util.List;

/**
 * 登录信息类
 */
public interface LoginInfo {
    /**
     * 用户是否已经登录的标识
     *
     * @return 当用户已经登录的时候，返回true，否则返回false
     */
    boolean isLogin();

    /**
     * 获取输入的用户的信息
     *
     * @return 用户信息
     */
    String getUserName();

    /**
     * 获取领域
     *
     * @return 用户领域名
     */
    String getDomainName();

    /**
     * 获取ID信息
     *
     * @return 返回ID
     */
    String getId();

    /**
     * 获取用户所在输入的领域信息
     *
     * @return 返回领域ID
     */
    String getDomainId();

    /**
     * 获取描述信息
     *
     * @return 返回描述
     */
    String getDescription();

    /**
     * 是否可用
     *
     * @return 返回是否可用
     */
    boolean isEnabled();

    /**
     * 获取用户所在输入的项目列表信息
     *
     * @return 项目列表
     */
    List<ProjectResult> getProjects();

    /**
     * 获取连接地址
     *
     * @return 连接地址
     */
    Links getLinks();
}
