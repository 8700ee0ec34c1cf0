/* Stand-in for the IDE's JCEF wrapper (no Chromium here): the browser builder. */
package com.intellij.ui.jcef;

public class JBCefBrowserBuilder {
    private JBCefClient client;

    private String url;

    /**
     * Ignores the flag, unlike the IDE's builder, which renders the browser off screen when it is
     * set.
     */
    public JBCefBrowserBuilder setOffScreenRendering(boolean offScreenRendering) {
        return this;
    }

    public JBCefBrowserBuilder setClient(JBCefClient client) {
        this.client = client;
        return this;
    }

    public JBCefBrowserBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public JBCefBrowser createBrowser() {
        return new JBCefBrowser(client != null ? client : JBCefApp.getInstance().createClient(), url);
    }
}
