/*
 * Starts a standalone access point process that drives a radio device over a serial port and
 * accepts connections on a TCP port. The static initializer sets the logging context and registers
 * the BouncyCastle security provider before main runs. main reads three optional command-line
 * options, falling back to defaults. It then builds backend control, configuration storage and
 * system attributes over one shared platform storage, starts the time provider, has the factory
 * create the module and registers a shutdown hook for both. Each startup failure is caught, logged
 * by kind, and main returns.
 */
package at.draverel.esl;

import at.draverel.esl.accesspoint.AccessPointFactory;
import at.draverel.esl.accesspoint.AccessPointModule;
import at.draverel.esl.accesspoint.taskqueue.ImpreciseDateTimeProvider;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.DefaultAccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.control.AccessPointBackendControl;
import at.draverel.esl.admin.platform.config.control.DefaultAccessPointBackendControl;
import at.draverel.esl.admin.platform.config.storage.ConfigurationStorage;
import at.draverel.esl.admin.platform.config.storage.DefaultAccessPointConfigurationStorage;
import at.draverel.esl.admin.platform.config.storage.HSQLDBPlatformStorage;
import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.ShutdownableShutdownHook;
import at.draverel.toolkit.log.ESLLogger;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import java.net.SocketException;
import java.security.Security;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.log4j.MDC;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SerialAccessPoint {

    /**
     * Used when no --port option is given; the serial port name and baud rate below are used the
     * same way for --serial and --baud-rate.
     */
    private static final int DEFAULT_TCP_LISTEN_PORT = 8080;
    private static final String DEFAULT_SERIAL_PORT = "COM1";
    private static final int DEFAULT_BAUD_RATE = 230400;

    /**
     * Passed unchanged to the factory as the firmware description file.
     */
    private static final String FIRMWARE_FILE = "firmware.xml";

    /**
     * Assigned in the static block only after ESLLogger.initLogger has run, so main always logs
     * through an initialized logger.
     */
    static ESLLogger logger;

    static {
        // Put into the log context before anything logs, so every line written from this thread
        // carries the application key.
        MDC.put("application", "accesspoint");
        ESLLogger.initLogger(false, true);
        Security.addProvider(new BouncyCastleProvider());

        logger = ESLLogger.getLogger(SerialAccessPoint.class);
    }

    public static void main(String[] args) {
        logger.info("Starting %s", "SES-imagotag Access Point AP-2010");

        OptionParser parser = new OptionParser();

        @SuppressWarnings("unchecked")
        OptionSpec<Integer> optionPort = (OptionSpec<Integer>) parser.accepts("port").withRequiredArg().ofType(Integer.class);
        @SuppressWarnings("unchecked")
        OptionSpec<String> optionSerialPort = (OptionSpec<String>) parser.accepts("serial").withRequiredArg().ofType(String.class);
        @SuppressWarnings("unchecked")
        OptionSpec<Integer> optionBaudRate = (OptionSpec<Integer>) parser.accepts("baud-rate").withRequiredArg().ofType(Integer.class);

        // Parsing runs before the try block, so an unknown option or a non-integer value such as
        // "--port abc" leaves main as an exception instead of reaching the handlers below.
        OptionSet options = parser.parse(args);

        // For example, "--port 9000" yields 9000 and no --port yields 8080.
        int port = options.has(optionPort) ? optionPort.value(options) : DEFAULT_TCP_LISTEN_PORT;
        String serialPortName = options.has(optionSerialPort) ? optionSerialPort.value(options) : DEFAULT_SERIAL_PORT;
        int baudRate = options.has(optionBaudRate) ? optionBaudRate.value(options) : DEFAULT_BAUD_RATE;

        try {
            // initialize access point module
            PlatformStorage accessPointStorage = new HSQLDBPlatformStorage();
            // All three objects wrap the same storage instance, so backend control, configuration
            // and system attributes read and write one shared store.
            AccessPointBackendControl backendControl = new DefaultAccessPointBackendControl(accessPointStorage, true);
            ConfigurationStorage configurationStorage = new DefaultAccessPointConfigurationStorage(accessPointStorage);
            AccessPointSystemAttributes systemAttributes = new DefaultAccessPointSystemAttributes(accessPointStorage, true);

            // Started before the factory creates the module; getInstance later returns this same
            // provider for the shutdown hook.
            ImpreciseDateTimeProvider.createAndStart(1);

            AccessPointFactory factory = new AccessPointFactory();
            AccessPointModule accessPointModule = factory.createAccessPoint(backendControl, configurationStorage, systemAttributes, port, false,
                    serialPortName, baudRate, FIRMWARE_FILE);

            // Reached only if the module was created, so a failed startup registers no hook; both
            // the module and the time provider are handed to the hook for shutdown at JVM exit.
            Runtime.getRuntime().addShutdownHook(new ShutdownableShutdownHook(new Shutdownable[]{accessPointModule, ImpreciseDateTimeProvider.getInstance()}));

            // Added only after creation succeeds, so log lines written earlier in startup carry no
            // access point id.
            MDC.put("AP_ID", String.valueOf(systemAttributes.getId()));

        } catch (PortInUseException exc) {
            logger.error("Serial port %s already in use", serialPortName);
            logger.logExceptionIfDebugEnabled(exc);
        } catch (NoSuchPortException exc) {
            logger.error("Unknown serial port %s", serialPortName);
            logger.logExceptionIfDebugEnabled(exc);
        } catch (SocketException exc) {
            logger.error("Could not create socket: %s", exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);
        } catch (UnsatisfiedLinkError exc) {
            logger.error("Missing native libary: %s", exc.getMessage());
            logger.error("Add -Djava.library.path=<path to native libs> as Java VM argument");
        } catch (InitializationException exc) {
            logger.error("Error during imagotag Access Point initialization");
            logger.logException(exc);
        } catch (Exception exc) {
            logger.error("Unknown error during startup of imagotag Access Point. See stack trace for details.");
            logger.logException(exc);
        }
    }
}
