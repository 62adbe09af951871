/*
 * Starts and stops UDP access points for thin access point configurations and keeps them in a UDP
 * access point model that one dispatcher reads. Construction creates the model and the dispatcher
 * and starts the dispatcher, so the slot and init ports are bound from then on. Adding puts a new
 * access point into the model and wakes the dispatcher; removing takes it out and shuts it down if
 * it still runs. The add, remove and shutdown methods are synchronized on the controller, so their
 * check-then-act steps do not interleave.
 */
package at.draverel.esl.accesspoint.controller.udp;

import at.draverel.esl.accesspoint.UDPAccessPoint;
import at.draverel.esl.accesspoint.controller.AccessPointController;
import at.draverel.esl.accesspoint.controller.AccessPointInfoHolder;
import at.draverel.esl.accesspoint.controller.ThinAccessPointConfiguration;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.util.List;

/**
 * Runs a UDP access point for each thin access point it is given, reached through the slot and
 * init ports of its dispatcher. With removeOnShutdown, access points that are shut down leave the
 * model; without it they stay listed as stopped.
 */
public class UDPAccessPointController extends AccessPointController {

    private static final ESLLogger logger = ESLLogger.getLogger(UDPAccessPointController.class);

    private final int slotPort;
    private final int initPort;

    /**
     * Volatile because setModel can replace it while other threads read it; the dispatcher must
     * get the same model, and setModel passes it on.
     */
    private volatile UDPAccessPointModel model;
    private UDPAPDispatcher dispatcher;

    public UDPAccessPointController(boolean removeOnShutdown, int slotPort, int initPort, AccessPointInfoHolder infoHolder) throws InitializationException {
        super(removeOnShutdown, infoHolder);
        this.slotPort = slotPort;
        this.initPort = initPort;
        // Opens the UDP ports here; a port already in use ends the constructor with an
        // InitializationException.
        initializeModelAndDispatch();
    }

    @Override
    protected void initializeModelAndDispatch() throws InitializationException {
        // Each call makes a new, empty model and a new dispatcher for it.
        model = new UDPAccessPointModel();
        try {
            dispatcher = new UDPAPDispatcher(model, slotPort, initPort);
        } catch (IOException exc) {
            throw new InitializationException(exc, "Could not open UDP ports %d and %d", slotPort, initPort);
        }
        dispatcher.start();
    }

    public UDPAccessPointModel getModel() {
        return model;
    }

    public void setModel(UDPAccessPointModel model) {
        this.model = model;
        dispatcher.setModel(model);
    }

    @Override
    public synchronized void addAccessPoint(ThinAccessPointConfiguration configuration) throws InitializationException {
        // Only a running access point with the same id is rejected.
        if (model.isRunning(configuration.getAccessPointId())) {
            throw new InitializationException("Access point %d is already running", configuration.getAccessPointId());
        }
        logger.info("Starting access point %d for %s:%d, web service on port %d", configuration.getAccessPointId(), configuration.getRemoteAddress(),
                configuration.getRemotePort(), configuration.getServerConfiguration().getPort());
        model.addAccessPoint(new UDPAccessPoint(configuration, dispatcher, ignoreAccessPointId));
        // Called only after the model holds the new access point.
        dispatcher.wakeUp();
    }

    @Override
    public synchronized void removeAccessPoint(ThinAccessPointConfiguration configuration) {
        // Taken out of the model whether or not removeOnShutdown is set, unlike in
        // shutdownAccessPoint.
        UDPAccessPoint accessPoint = model.removeAccessPoint(configuration.getAccessPointId());
        if (accessPoint != null && accessPoint.isRunning()) {
            logger.info("Stopping access point %d", configuration.getAccessPointId());
            accessPoint.shutdown();
        }
    }

    @Override
    public boolean isRunning(ThinAccessPointConfiguration configuration) {
        return model.isRunning(configuration.getAccessPointId());
    }

    @Override
    protected synchronized void shutdownAccessPoint(Integer accessPointKey) {
        UDPAccessPoint accessPoint = model.getAccessPoint(accessPointKey);
        if (accessPoint != null && accessPoint.isRunning()) {
            logger.info("Stopping access point %d", accessPointKey);
            accessPoint.shutdown();
        }
        // Without removeOnShutdown the stopped access point stays in the model and is reported as
        // not running.
        if (removeOnShutdown) {
            model.removeAccessPoint(accessPointKey);
        }
    }

    @Override
    protected List<Integer> getAccessPointKeys() {
        return model.getAccessPointIds();
    }

    @Override
    protected void innerShutdown() {
        // The dispatcher stays null when opening its ports failed.
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
    }
}
