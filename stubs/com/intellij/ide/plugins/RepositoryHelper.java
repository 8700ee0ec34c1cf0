/* Stand-in for the IDE's reader of a plug-in repository: fetches its plug-in list (updatePlugins.xml form) over HTTP. */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class RepositoryHelper {
    private RepositoryHelper() {
    }

    /**
     * The build and indicator arguments are ignored here, so plug-ins are not filtered by build
     * compatibility and no progress or cancellation is checked, unlike the IDE's version, which
     * drops plug-ins incompatible with the given build.
     */
    public static List<PluginNode> loadPlugins(String repositoryUrl, BuildNumber build, ProgressIndicator indicator)
        throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(repositoryUrl)).timeout(Duration.ofSeconds(20)).GET()
            .build();
        try {
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request,
                HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new IOException("plug-in repository answered " + response.statusCode());
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(response.body())).getDocumentElement();
            List<PluginNode> nodes = new ArrayList<>();
            NodeList plugins = root.getElementsByTagName("plugin");
            for (int i = 0; i < plugins.getLength(); i++) {
                Element plugin = (Element) plugins.item(i);
                PluginNode node = new PluginNode(PluginId.getId(plugin.getAttribute("id")));
                node.setVersion(plugin.getAttribute("version"));
                node.setDownloadUrl(plugin.getAttribute("url"));
                NodeList names = plugin.getElementsByTagName("name");
                node.setName(names.getLength() > 0 ? names.item(0).getTextContent() : plugin.getAttribute("id"));
                NodeList ideaVersion = plugin.getElementsByTagName("idea-version");
                if (ideaVersion.getLength() > 0) {
                    Element range = (Element) ideaVersion.item(0);
                    node.setSinceBuild(range.getAttribute("since-build"));
                    node.setUntilBuild(range.getAttribute("until-build"));
                }
                nodes.add(node);
            }
            return nodes;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e);
        }
    }
}
