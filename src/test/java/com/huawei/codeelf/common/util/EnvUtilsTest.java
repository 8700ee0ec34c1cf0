/*
 * Checks that EnvUtils rebuilds addresses from the cloud.url system property. When the property is
 * set, each service URL and the ping host take its scheme, host and port. When it is absent, they
 * keep their built-in base.
 */
package com.huawei.codeelf.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The service addresses all sit on one base, which the cloud.url setting replaces (the host points it at the cloud
 * stand-in): every job that calls the service rests on this.
 */
class EnvUtilsTest {
    @AfterEach
    void clear() {
        // The property is global to the JVM, so it is cleared after every test; otherwise a value
        // set by one test would reach the no-property test, whose expectation needs it absent.
        System.clearProperty("cloud.url");
    }

    @Test
    void cloudUrlReplacesTheBaseOfAddressesAndHosts() {
        System.setProperty("cloud.url", "http://cloud.test:18089/");
        assertEquals("http://cloud.test:18089/api/chat-vote-answer",
            EnvUtils.getProperty(EnvPropertiesKey.HC_CHAT_VOTE_ANSWER_URL));
        assertEquals("http://cloud.test:18089/bak", EnvUtils.getProperty(EnvPropertiesKey.APIG_URL_BAK));
        // The ping host gets only the host name, without scheme, port or trailing slash.
        assertEquals("cloud.test", EnvUtils.getProperty(EnvPropertiesKey.G_PING_HOST));
    }

    @Test
    void cloudUrlOnASubdomainOfTheBaseHostReplacesTheBaseOnce() {
        // The new host ends with the built-in host name, so the expected address shows the base
        // swapped exactly once rather than rewritten again inside the new host.
        System.setProperty("cloud.url", "https://eu.codeelf.cloud.local/");
        assertEquals("https://eu.codeelf.cloud.local/api/chat-vote-answer",
            EnvUtils.getProperty(EnvPropertiesKey.HC_CHAT_VOTE_ANSWER_URL));
    }

    @Test
    void withoutCloudUrlTheAddressesStayAsShipped() {
        assertEquals("https://codeelf.cloud.local/api/chat-vote-answer",
            EnvUtils.getProperty(EnvPropertiesKey.HC_CHAT_VOTE_ANSWER_URL));
    }
}
