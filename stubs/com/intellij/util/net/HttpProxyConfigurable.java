/* Stand-in for the IntelliJ Platform's HTTP Proxy settings page (not in the kotlin-compiler jar): edits HttpConfigurable's proxy switch, host and port. */
package com.intellij.util.net;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import java.awt.GridLayout;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HttpProxyConfigurable implements Configurable {
    private final HttpConfigurable settings = HttpConfigurable.getInstance();

    private final JCheckBox useProxy = new JCheckBox("Manual proxy configuration");

    private final JTextField host = new JTextField();

    private final JTextField port = new JTextField();

    @Override
    public String getDisplayName() {
        return "HTTP Proxy";
    }

    @Override
    public JComponent createComponent() {
        // Only the manual switch, host and port are offered, whereas the platform's page also
        // edits proxy authentication, proxy exceptions and automatic proxy settings.
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(useProxy);
        panel.add(new JLabel());
        panel.add(new JLabel("Host name:"));
        panel.add(host);
        panel.add(new JLabel("Port number:"));
        panel.add(port);
        reset();
        return panel;
    }

    @Override
    public boolean isModified() {
        return useProxy.isSelected() != settings.USE_HTTP_PROXY
            || !Objects.equals(host.getText(), Objects.toString(settings.PROXY_HOST, ""))
            || !port.getText().equals(Integer.toString(settings.PROXY_PORT));
    }

    @Override
    public void apply() throws ConfigurationException {
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Invalid port number: " + port.getText());
        }
        settings.USE_HTTP_PROXY = useProxy.isSelected();
        settings.PROXY_HOST = host.getText().trim();
        settings.PROXY_PORT = portNumber;
    }

    @Override
    public void reset() {
        useProxy.setSelected(settings.USE_HTTP_PROXY);
        host.setText(Objects.toString(settings.PROXY_HOST, ""));
        port.setText(Integer.toString(settings.PROXY_PORT));
    }
}
