/*
 * Entry point and base for access point controllers: main parses command-line options and builds a
 * UDPAccessPointController, then either loads configurations from files and adds each access point
 * without a GUI or hands the configuration paths to a GUI. The base class registers a JVM shutdown
 * hook at construction, so shutdown, which stops every access point by key and then calls the
 * subclass's innerShutdown, also runs when the JVM exits. Subclasses supply the key list and the
 * per-key stop, add, remove and running operations.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.accesspoint.controller.udp.UDPAccessPointController;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.ShutdownableShutdownHook;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.security.Security;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AccessPointController implements Shutdownable{

    static ESLLogger logger = ESLLogger.getLogger(AccessPointController.class);

    /**
     * Logging is initialised before parsing; an IOException from printing help ends the process
     * with status 1, while an InitializationException is handled inside loadAccessPointController.
     */
    public static void main(String[] args){
        ESLLogger.initLogger(true);

        try{
            loadAccessPointController(args);
        }catch(IOException exc){
            exc.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Exits with status 0 whatever the arguments; any shutdown hook registered by a constructed
     * controller then runs.
     */
    public static void stop(String[] args){
        System.exit(0);
    }

    private static void loadAccessPointController(String[] args) throws IOException{
        OptionParser parser = new OptionParser();
        // The option may be given several times and its argument may be omitted; valuesOf collects
        // every path that was given.
        OptionSpec<String> optionConfigFile = parser.accepts("config", "Configuration file").withOptionalArg().ofType(String.class);
        OptionSpec<Void> optionNoGui = parser.accepts("nogui", "Disable GUI");
        OptionSpec<Void> optionHelp = parser.accepts("help", "Show this help");
        OptionSet options = parser.parse(args);

        if(options.has(optionHelp)){
            parser.printHelpOn(System.out);
            System.exit(0);
        }

        // Stays null when no config option is given, and is then passed on as null to the loader
        // or the GUI.
        List<String> configs = null;
        if(options.has(optionConfigFile)){
            configs = options.valuesOf(optionConfigFile);
        }

        boolean showGui = !options.has(optionNoGui);

        try{
            // removeOnShutdown is true exactly when the GUI is disabled.
            UDPAccessPointController accessPointController = new UDPAccessPointController(!showGui, 7353, 7999, null);
            if(!showGui){
                // Without a GUI every loaded configuration becomes an access point at once; a
                // failing add throws InitializationException, which prints the trace and exits
                // with status 1, so later configurations are not added.
                ConfigurationLoader configurationLoader = new ConfigurationLoader(INITIAL_PORT);
                List<ThinAccessPointConfiguration> configurations = configurationLoader.loadConfigurationsFromFiles(configs);
                for(ThinAccessPointConfiguration configuration: configurations){
                    accessPointController.addAccessPoint(configuration);
                }
            }else{
                new AccessPointControllerGUI(accessPointController, configs);
            }
        }catch(InitializationException exc){
            exc.printStackTrace();
            System.exit(1);
        }
    }

    private static final int INITIAL_PORT = 8080;

    static{
        // Runs when the class is initialised, before main, so the BouncyCastle provider is
        // registered before any controller or access point is built.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static final byte MAIN_RELEASE = 1;
    public static final byte SUB_RELEASE = 0;
    public static final byte PATCHLEVEL = 2;
    public static final String BRANCH_NAME = "imagotag";

    public static final String APPLICATION_NAME = "SES-imagotag Access Point Controller";
    /**
     * Built from the three release bytes and the branch name, here release 1, 0, 2.
     */
    public static final Version VERSION = new Version(MAIN_RELEASE, SUB_RELEASE, PATCHLEVEL, BRANCH_NAME);

    protected final boolean removeOnShutdown;
    protected final boolean ignoreAccessPointId;
    protected final AccessPointInfoHolder infoHolder;

    public AccessPointController(boolean removeOnShutdown, AccessPointInfoHolder infoHolder) throws InitializationException{
        this(removeOnShutdown, false, infoHolder);
    }

    /**
     * Registers a hook that calls shutdown at JVM exit; each constructed controller adds its own
     * hook, and that hook holds this instance.
     */
    public AccessPointController(boolean removeOnShutdown, boolean ignoreAccessPointId, AccessPointInfoHolder infoHolder) throws InitializationException{
        this.removeOnShutdown = removeOnShutdown;
        this.ignoreAccessPointId = ignoreAccessPointId;

        this.infoHolder = infoHolder;

        Runtime.getRuntime().addShutdownHook(new ShutdownableShutdownHook(this));
    }

    protected abstract void initializeModelAndDispatch() throws InitializationException;

    protected abstract void innerShutdown();

    protected abstract void shutdownAccessPoint(Integer accessPointKey);

    protected abstract List<Integer> getAccessPointKeys();

    public abstract boolean isRunning(ThinAccessPointConfiguration configuration);

    public abstract void addAccessPoint(ThinAccessPointConfiguration configuration) throws InitializationException;

    public abstract void removeAccessPoint(ThinAccessPointConfiguration configuration);

    /**
     * Takes the key list from the subclass once and stops each key in turn.
     */
    public void shutdownAllAccessPoints(){
        logger.info("Shutting down all access points");
        List<Integer> accessPointAddresses = getAccessPointKeys();
        for(Integer accessPointAddress: accessPointAddresses){
            shutdownAccessPoint(accessPointAddress);
        }
    }

    /**
     * Stops every access point first and only then runs the subclass's innerShutdown; both JVM
     * exit and explicit calls take this path.
     */
    public void shutdown(){
        shutdownAllAccessPoints();
        innerShutdown();
    }

}
