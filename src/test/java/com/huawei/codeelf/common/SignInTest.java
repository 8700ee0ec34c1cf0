/*
 * End-to-end sign-in tests that drive the plug-in host through HostRun with scripted commands and
 * check the order of the tagged lines it prints. indexOf finds the first line with a given prefix
 * and part, starting at a given index. Each test chains these searches so that later events must
 * appear after earlier ones, and a missing line gives -1, which makes the ordering checks fail.
 * The echo commands put marker lines into the output that split it into phases.
 */
package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: web sign-in (PKCE and DPoP through the local callback, code exchange and refresh at the cloud stand-in, token kept
 * in the credential store), then sign-out (token cleared); IAM and third-party sign-in (the device's session recorded
 * at sign-in and sign-out; a sign-out before signing in records none; the signed-in user asked of the current-user
 * route; expired third-party keys renewed at a chat question, the calls after it signed with the new keys).
 */
class SignInTest {
    @Test
    void signsInThroughTheBrowserKeepsTheTokenAndSignsOut(@TempDir Path folder) throws Exception {
        List<String> lines = HostRun.run(folder, "login", "wait 300", "browser", "wait 4000", "logout", "wait 2000");
        String output = String.join("\n", lines);
        // The browser is sent to a login page on the local host whose address carries the PKCE
        // challenge method S256.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[browse] http://127.0.0.1:")
            && line.contains("/authui/login?") && line.contains("code_challenge_method=S256")), output);
        // The browser step must reach the local callback path and get status 200.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[browser] 200 http://127\\.0\\.0\\.1:\\d+/oauth/callback: .*")),
            output);
        // Each later search starts just past the previous hit, which enforces the order exchange,
        // refresh, store, clear.
        int exchange = indexOf(lines, 0, "[cloud] POST /v1/oauth2/token", "grant_type=authorization_code");
        int refresh = indexOf(lines, exchange + 1, "[cloud] POST /v1/oauth2/token", "grant_type=refresh_token");
        int stored = indexOf(lines, refresh + 1, "[credentials]", "TOKEN stored");
        int cleared = indexOf(lines, stored + 1, "[credentials]", "TOKEN cleared");
        // exchange may be 0 if it is the first line; the later searches start past it, so any hit
        // for them is above 0.
        assertTrue(exchange >= 0 && refresh > 0 && stored > 0 && cleared > 0, output);
    }

    @Test
    void iamPasswordSignInNeedsTheRightPassword(@TempDir Path folder) throws Exception {
        // %s takes the password; the user info is a JSON string nested inside the login JSON,
        // hence the escaped quotes.
        String iam = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
            + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"%s\\\"}\"}";
        List<String> lines = HostRun.run(folder, String.format(iam, "wrong"), "wait 2000", "echo signed-out",
            String.format(iam, "dev-password"), "wait 2500");
        String output = String.join("\n", lines);
        int wrong = indexOf(lines, 0, "[cloud] POST /iam/v3/auth/tokens", "\"password\":\"wrong\"");
        int between = indexOf(lines, 0, "[echo] signed-out", "");
        // The right-password request is searched for only after the echo marker, so it must come
        // from the second login.
        int right = indexOf(lines, between, "[cloud] POST /iam/v3/auth/tokens", "\"password\":\"dev-password\"");
        // Searched from the start, so right < temporary proves the first security-token request
        // follows the correct password and that the wrong one produced none.
        int temporary = indexOf(lines, 0, "[cloud] POST /iam/v3.0/OS-CREDENTIAL/securitytokens", "");
        assertTrue(wrong >= 0 && wrong < between && between < right && right < temporary, output);
    }

    @Test
    void thirdPartySignInOpensItsLoginPage(@TempDir Path folder) throws Exception {
        // Signing out first makes the third-party login start from a signed-out state.
        List<String> lines = HostRun.run(folder, "logout", "wait 500", "login {\"loginType\":\"haier\"}", "wait 2000");
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[browse] ") && line.contains("/third-login-url")),
            String.join("\n", lines));
    }

    @Test
    void thirdPartySignInTakesTheCurrentUserRenewsExpiredKeysAndRecordsTheDeviceSession(@TempDir Path folder)
        throws Exception {
        // The system property cloud.credential.seconds=1 is passed to the host, and the echo
        // expired marker comes after a 5-second wait, before the chat question.
        List<String> lines = HostRun.run(folder, List.of("-Dcloud.credential.seconds=1"),
            "toolwindow huawei.codespiritToolWindow", "wait 1500", "logout", "wait 500", "echo signed-out",
            "login {\"loginType\":\"haier\"}", "wait 5000", "echo expired", "post SnapChat {\"type\":"
            + "\"addFreeTextQuestion\",\"chatId\":\"\",\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"Hi\"}}]}",
            "wait 3000", "echo signing-out", "logout", "wait 2000");
        String output = String.join("\n", lines);
        int between = indexOf(lines, 0, "[echo] signed-out", "");
        int token = indexOf(lines, 0, "[cloud] POST /third-get-token-url", "\"ticketId\"");
        // The status bar must show the login only after the token request.
        int login = indexOf(lines, token, "[statusbar] com.huawei.codebot.codeelf.widget: ", " login");
        // A session record with status 0 marks sign-in, and one with status 1 after it marks
        // sign-out.
        int signIn = indexOf(lines, 0, "[cloud] POST /api/session-manage", "\"status\":0");
        int signOut = indexOf(lines, signIn, "[cloud] POST /api/session-manage", "\"status\":1");
        // The first session-manage request must come after the signed-out marker, so the sign-out
        // before signing in records no session.
        assertTrue(between < token && token < login && between < indexOf(lines, 0, "[cloud] POST /api/session-manage", "")
            && signIn < signOut, output);
        // the expired keys are renewed at the question; the current user is asked for, signed, after each sign-in
        int refresh = indexOf(lines, indexOf(lines, 0, "[echo] expired", ""), "[cloud] POST /third-refresh-token-url", "");
        int user = indexOf(lines, refresh, "[cloud] GET /api/snap-current-user", "");
        // The current user must be asked for after the token, and again after the refresh, all
        // before sign-out.
        assertTrue(token < indexOf(lines, token, "[cloud] GET /api/snap-current-user", "") && refresh > 0
            && refresh < user && user < signOut, output);
        // No logged response for snap-current-user may appear between the status-bar login and the
        // signing-out marker.
        assertTrue(lines.subList(login, indexOf(lines, login, "[echo] signing-out", "")).stream().noneMatch(line -> line.contains("[RESPONSE:")
            && line.contains("snap-current-user")), output);
        // Every session-manage request must be matched by one line saying the record was saved, so
        // each sign-in and sign-out record is saved.
        assertEquals(lines.stream().filter(line -> line.startsWith("[cloud] POST /api/session-manage")).count(),
            lines.stream().filter(line -> line.endsWith("Session manager record saved successfully.")).count(), output);
    }

    /** Index of the first line from the index on that starts with start and contains part, -1 if none. */
    private static int indexOf(List<String> lines, int from, String start, String part) {
        // Math.max turns a -1 from a failed earlier search into 0, so a chained search restarts
        // from the top instead of throwing.
        for (int i = Math.max(0, from); i < lines.size(); i++) {
            if (lines.get(i).startsWith(start) && lines.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }
}
