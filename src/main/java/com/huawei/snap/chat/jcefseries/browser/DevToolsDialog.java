/*
 * Shows the Chromium developer tools of a given CEF browser in a separate frame sized to half the
 * screen and placed relative to the owner frame.
 */
package com.huawei.snap.chat.jcefseries.browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.cef.browser.CefBrowser;

/**
 * ui监控工具
 */
public class DevToolsDialog extends JFrame {
    private final CefBrowser devTools;

    public DevToolsDialog(JFrame owner, String title, CefBrowser browser) {
        this.setTitle(title);
        setLayout(new BorderLayout());
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Each side is halved with integer division; a 1920x1080 screen gives a 960x540 window.
        this.setSize(screenSize.width / 2, screenSize.height / 2);
        this.setLocationRelativeTo(owner);
        setAlwaysOnTop(false);
        // getDevTools returns a separate browser, and its UI component fills the frame's centre.
        devTools = browser.getDevTools();
        this.add(devTools.getUIComponent());
        addListener();
    }

    /**
     * Both hiding and closing the window dispose the frame, so a hidden dev-tools window does not
     * stay alive.
     */
    private void addListener() {
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                dispose();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
