/*
 * Lists what the server loaded: the jar URLs of its class loader, the connector configuration
 * files and the custom web service names. Prints a notice instead when none of the three gives an
 * entry.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.server.Level1Server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.w3c.dom.Element;

/**
 * The plugins the service loaded: jar files, configuration files and custom web services.
 */
public class PluginsWidget implements WidgetInterface {

	private final Level1Server server;

	public PluginsWidget(Level1Server server) {
		this.server = server;
	}

	@Override
	public String getTitle() {
		return "Plugins";
	}

	@Override
	public void render(Element container) {
		Element list = WidgetInterface.append(container, "ul", null);
		// Jar URLs are only listed when the server's class loader is a URLClassLoader, as
		// PluginLoader builds; any other loader contributes no entries.
		if (server.getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) server.getClassLoader()).getURLs()) {
				WidgetInterface.append(list, "li", "Plugin " + url.getPath());
			}
		}
		for (File file : server.getSettings().getConnectorConfiguration().getConfigurationFiles()) {
			WidgetInterface.append(list, "li", "Configuration " + file.getPath());
		}
		// These are the handler class names collected when the custom web services were
		// registered.
		for (String webservice : server.getCustomWebservices()) {
			WidgetInterface.append(list, "li", "Custom web service " + webservice);
		}
		// The empty list element stays in the page; only the notice is added.
		if (!list.hasChildNodes()) {
			WidgetInterface.append(container, "p", "No plugins loaded");
		}
	}
}
