/*
 * Stand-in for the maker's sign-in library listener of the same name (not served by any registry): the message-bus
 * topic on which sign-in and sign-out are announced.
 */
package com.huawei.cloud.hicode.login.listener;

import com.intellij.util.messages.Topic;

public interface LoginListener {
    Topic<LoginListener> TOPIC = Topic.create("hicode login", LoginListener.class);

    void login();

    void logout();
}
