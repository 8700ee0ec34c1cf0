/* Stand-in for the IDE's JCEF wrapper (no Chromium here): the HTML panel, a browser on its own client. */
package com.intellij.ui.jcef;

public class JCEFHtmlPanel extends JBCefBrowser {
    public JCEFHtmlPanel(String url) {
        this(false, JBCefApp.getInstance().createClient(), url);
    }

    public JCEFHtmlPanel(boolean isOffScreenRendering, JBCefClient client, String url) {
        super(client != null ? client : JBCefApp.getInstance().createClient(), url);
    }
}
