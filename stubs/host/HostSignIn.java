/*
 * Part of the host stand-in: the user's side of signing in and out. "login JSON" is the sign-in button of the chat page
 * (the page's message handed to the plug-in's ToolkitService, as the page's handler does); "browser" is the user's
 * browser at the address the plug-in last opened: it loads the page and follows its redirects (the sign-in page sends it
 * on to the plug-in's local callback); "logout" is the sign-out of the chat page: the toolkit's LoginService.logout, where
 * the page's handler ends (through the toolkit login manager, which the chat window's startup hands to codeelf).
 */
package host;

import com.huawei.codeelf.common.service.ToolkitService;
import com.intellij.openapi.project.Project;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public final class HostSignIn {
    private static volatile String browsed;

    private HostSignIn() {
    }

    /** The IDE's browser launcher was asked to open the address. */
    public static void browse(String url) {
        browsed = url;
        Host.print("browse", url);
    }

    static void login(Project project, String message) {
        ToolkitService.getInstance().loginWithoutToolkit(message.isEmpty() ? "{\"loginType\":\"WEB\"}" : message,
            (p, text) -> Host.print("login", "message to the chat page: " + text), project);
    }

    static void browser() throws Exception {
        if (browsed == null) {
            Host.print("error", "no page was opened in the browser");
            return;
        }
        // Unlike a browser, this runs no script on the page and follows no redirect from https to
        // http.
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(browsed)).GET().build(),
            HttpResponse.BodyHandlers.ofString());
        Host.print("browser", page.statusCode() + " " + page.uri().getScheme() + "://" + page.uri().getAuthority()
            + page.uri().getPath() + ": " + page.body());
    }

    static void logout() {
        com.huawei.toolkit.service.LoginService.getInstance().logout();
    }
}
