/*
 * Reads access point controller configurations from XML files and turns them into checked thin
 * access point configurations. loadConfigurationsFromFiles parses the files with one shared
 * serializer, gathers the results in file order and hands them to createConfigurations.
 * createConfigurations rejects repeated ids and gives each entry its web service port. Any
 * unreadable file or invalid entry stops the whole load with an InitializationException, so the
 * caller never gets part of a list.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.accesspoint.controller.xml.AccessPointControllerConfigurationXMLSerializer;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the configuration files into the thin access point configurations, in file order, each
 * access point with the next web service port from the initial port up.
 */
public class ConfigurationLoader {

    private final int initialPort;
    /**
     * Created once here and reused for every file this loader reads.
     */
    private final AccessPointControllerConfigurationXMLSerializer serializer;

    public ConfigurationLoader(int initialPort) throws InitializationException {
        this.initialPort = initialPort;
        serializer = new AccessPointControllerConfigurationXMLSerializer();
    }

    /**
     * No files (null) give no configurations.
     */
    public List<ThinAccessPointConfiguration> loadConfigurationsFromFiles(List<String> files) throws InitializationException {
        List<AccessPointControllerConfiguration> configurations = new ArrayList<>();
        if (files != null) {
            for (String file : files) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    configurations.addAll(serializer.parseConfigurations(inputStream));
                } catch (IOException | SerializeException exc) {
                    // Read and parse errors both become one InitializationException that names the
                    // file.
                    throw new InitializationException(exc, "Could not read configuration file %s (%s)", file, exc.getMessage());
                }
            }
        }
        return createConfigurations(configurations);
    }

    /**
     * An access point id may appear only once.
     */
    public List<ThinAccessPointConfiguration> createConfigurations(Collection<AccessPointControllerConfiguration> configurations)
            throws InitializationException {
        List<ThinAccessPointConfiguration> thinConfigurations = new ArrayList<>();
        Set<Integer> accessPointIds = new HashSet<>();
        // Ports count up per entry in the given order: with initialPort 9000 and three entries,
        // they get 9000, 9001 and 9002.
        int port = initialPort;
        for (AccessPointControllerConfiguration configuration : configurations) {
            // Set.add returns false for an id already seen, and that ends the whole call.
            if (!accessPointIds.add(configuration.getAccessPointId())) {
                throw new InitializationException("Access point %d is configured twice", configuration.getAccessPointId());
            }
            // The constructor checks the id, address and UDP port and, because of the true
            // argument, resolves the address, so a bad entry throws from here.
            thinConfigurations.add(new ThinAccessPointConfiguration(configuration.getAccessPointId(),
                    new StandaloneThinAccessPointWebServerConfiguration(port++), configuration.getAddress(), configuration.getPort(), true));
        }
        return thinConfigurations;
    }
}
