/*
 * Starts the core service from the command line: it parses the options, sets up the trust store,
 * headless mode and native library path, then builds a connector configuration from an XSL
 * resource chosen by service level and loads the server through ServerFactory. After a dashboard
 * is registered, one of three paths follows: a maintenance shutdown, an export followed by
 * shutdown, or a full start of the service and Jersey HTTP server. Any failure is logged through
 * fail, which ends the JVM with status 1.
 */
package at.draverel.esl.server;

import at.draverel.esl.core.ESLProperties;
import at.draverel.esl.custom.ConnectorConfiguration;
import at.draverel.esl.custom.ServerStartupSettings;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceOptions;
import at.draverel.esl.server.http.DashboardWebserviceRequestHandler;
import at.draverel.esl.server.http.widget.DatabaseInfoWidget;
import at.draverel.esl.server.http.widget.DeviceInfoWidget;
import at.draverel.esl.server.http.widget.LabelStatisticsWidgets;
import at.draverel.esl.server.http.widget.LabelsOnAccessPointBarWidget;
import at.draverel.esl.server.http.widget.LicenseStatusWidget;
import at.draverel.esl.server.http.widget.PluginsWidget;
import at.draverel.esl.server.http.widget.SeparatorWidget;
import at.draverel.esl.server.http.widget.ServiceSchedulingWidget;
import at.draverel.esl.server.http.widget.UpdateStatusPieWidget;
import at.draverel.esl.server.http.widget.WidgetInterface;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.SystemInfo;
import at.draverel.toolkit.http.WebserviceException;
import at.draverel.toolkit.info.Info;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.os.ArchitectureUtils;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import joptsimple.OptionException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Core service application
 */
public class Server {

    /**
     * Passed to the option parser and printed in the startup log line.
     */
    public static final String APPLICATION_NAME = "SES-imagotag Core Service";

    /**
     * Directory names are resolved against the working directory by updateJavaLibraryPath, one per
     * JVM bitness.
     */
    private static final String LIB_64_DIRECTORY = "lib-x64";
    private static final String LIB_32_DIRECTORY = "lib-x86";

    /**
     * The static block runs before main, so the logger and the BouncyCastle JCA provider are ready
     * before any option parsing or TLS setup.
     */
    static ESLLogger logger;
    static {
        // The logger system must be initialised before getLogger below is called.
        ESLLogger.initLogger(true);
        Security.addProvider(new BouncyCastleProvider());
        logger = ESLLogger.getLogger(Server.class);
    }

    public static void main(String[] args) {
        try {
            // check startup parameters
            System.out.println(System.getProperty("java.version"));
            // Parsing can throw OptionException, which is caught below and ends the process.
            ServerOptionParser serverOptionParser = new ServerOptionParser(args, Info.load(Server.class), APPLICATION_NAME,
                    ServerFactory.getDefaultServiceLevel());

            // The service level picks the XSL resource and is passed into the startup settings.
            final int serviceLevel = serverOptionParser.getServiceLevel();
            int listenPort = serverOptionParser.getListenPort();

            DatabaseMaintenanceOptions databaseMaintenanceOptions = serverOptionParser.createDatabaseMaintenanceOptions();

            // setup default truststore if none is configured
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                // Only used when no javax.net.ssl.trustStore system property was supplied, so an
                // explicit trust store always wins.
                ESLProperties.setTrustStore(true);
            }

            // Shutdown and export runs need no UI, and headless must be set before AWT is first
            // initialised.
            if (databaseMaintenanceOptions.isShutdownService() || (serverOptionParser.getExportFile() != null)) {
                // no ui mode
                System.setProperty("java.awt.headless", "true");
            }

            // set up native libraries for correct platform / architecture
            updateJavaLibraryPath();

            // create configurations
            ConnectorConfiguration connectorConfiguration = new ConnectorConfiguration(getXSLForLevel(serviceLevel));

            // setup persistence and run maintenance operations, if requested
            Level1Server server = new ServerFactory(new ServerStartupSettings(connectorConfiguration, serviceLevel,
                    listenPort, databaseMaintenanceOptions,
                    serverOptionParser.getNetworkInterfaces(), serverOptionParser.getImportFile(), serverOptionParser
                    .getBindAddress())).loadServer(serverOptionParser
                    .getDatabaseConfigFile());

            // The dashboard is registered before the branch below, so maintenance and export runs
            // also register it.
            createDashBoard(server);

            // import data, if requested
            if (serverOptionParser.getImportFile() != null) {
                // The import runs before the branch below, so it can be combined with a shutdown,
                // an export or a normal start.
                server.importData(serverOptionParser.getImportFile());
            }

            // Shutdown takes precedence: when it is requested, any export file is ignored.
            if (databaseMaintenanceOptions.isShutdownService()) {
                databaseMaintenanceOptions.printMessage();
                server.shutdownService();
            } else if (serverOptionParser.getExportFile() != null) {
                // export database
                server.exportData(serverOptionParser.getExportFile());
                System.out.println("Export finished");
                server.shutdownService();
            } else {
                // ready for startup
                logger.info("Starting %s, Version %s, Build %d", APPLICATION_NAME, server.getVersion().getVersionString(),
                        server.getVersion().getBuild());
                logger.info("Command line arguments: %s", Arrays.toString(args));
                logger.info("Service integration level: %s", serviceLevel);
                new SystemInfo().log();

                // start everything
                server.start(listenPort, serverOptionParser.isSsl());
                // Started after server.start, with the same port and SSL flag.
                server.startJerseyServer(listenPort, serverOptionParser.isSsl());
            }

        } catch (final DatasetException exc) {
            logger.error("Could not query database: %s", exc.getMessage());
            fail(exc, true);
        } catch (final WebserviceException exc) {
            logger.error("Could not start HTTP service: %s", exc.getMessage());
            fail(exc, true);
        } catch (final InitializationException exc) {
            logger.error("Failed to start ESL service: %s", exc.getMessage());
            fail(exc, true);
        } catch (final OptionException exc) {
            logger.error("Failed to start ESL service: %s", exc.getMessage());
            fail(exc, true);
        } catch (final Throwable exc) {
            // Throwable also catches Errors, so every startup failure, known or not, is logged
            // with a stack trace and exits with status 1.
            logger.error("Unknown error during startup of ESL service. See stack trace for details.");
            fail(exc, true);
        }
    }

    private static void updateJavaLibraryPath() throws Exception {
        String libraryPath;
        if (ArchitectureUtils.IS_64_BIT) {
            libraryPath = LIB_64_DIRECTORY;
        } else {
            libraryPath = LIB_32_DIRECTORY;
        }
        // For example, a 64-bit JVM started in /opt/esl adds /opt/esl/lib-x64 to the native
        // library path.
        ArchitectureUtils.addLibraryPath(new File(".", libraryPath).getAbsolutePath());
    }

    /**
     * Widgets are shown in the order they are added. The separator splits the plugin widget, which
     * takes the whole server, from the statistics widgets, which take only server.level1.
     */
    private static void createDashBoard(Level1Server server) throws InitializationException {
        List<WidgetInterface> widgets = new ArrayList<>();
        widgets.add(new DatabaseInfoWidget(server.level1));
        widgets.add(new DeviceInfoWidget(server.level1));
        widgets.add(new LicenseStatusWidget(server.level1));
        widgets.add(new PluginsWidget(server));
        widgets.add(new SeparatorWidget());
        widgets.add(new LabelStatisticsWidgets(server.level1));
        widgets.add(new UpdateStatusPieWidget(server.level1));
        widgets.add(new LabelsOnAccessPointBarWidget(server.level1));
        widgets.add(new ServiceSchedulingWidget(server.level1));

        // Registering can throw InitializationException, which main catches.
        server.level1.registerRequestHandler(new DashboardWebserviceRequestHandler(widgets));
    }

    /**
     * Level 1 and level 2 get their own stylesheets. Any other value, such as 3, 0 or 7, falls
     * through to the level-3 stylesheet.
     */
    private static String getXSLForLevel(int serviceLevel) {
        if (serviceLevel == 1) {
            return "/xsl/server-level1.xsl";
        } else if (serviceLevel == 2) {
            return "/xsl/server-level2.xsl";
        }
        return "/xsl/server-level3.xsl";
    }

    /**
     * When showTrace is false, the exception is logged only if debug logging is on. Every caller
     * here passes true.
     */
    private static void fail(Throwable exc, boolean showTrace) {
        if (showTrace) {
            logger.logException(exc);
        } else {
            logger.logExceptionIfDebugEnabled(exc);
        }
        System.out.println("Failed to start imagotag Core service. See log for details.");
        System.out.println();
        // Never returns, so callers' catch blocks end here with exit status 1.
        System.exit(1);
    }

}
