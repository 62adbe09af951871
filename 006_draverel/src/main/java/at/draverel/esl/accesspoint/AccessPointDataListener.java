/*
 * Builds three sub-listeners for a thick access point: wakeup statistics, update tasks and service
 * status. It registers them with the AccessPoint's event sources and then forwards every query and
 * update to one of them, keeping no other state. The three final fields are its only state. The
 * channel status and daemon info providers are not given to the constructor and must be set
 * afterwards through the two setters, which pass them on to the service status updater.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.JoinRequest;
import at.draverel.esl.core.JoinStatus;
import at.draverel.esl.core.ServiceStatus;
import at.draverel.esl.roaming.InternalRoamingTable;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.ContentProducer;
import org.joda.time.DateTime;
import org.w3c.dom.Document;

/**
 * AccessPointDataListener is responsible for all data changes on the 'thick' AP. It delegates all data changes to
 * the internal data store classes: wakeup statistics, update tasks, service status.
 */
public class AccessPointDataListener implements AccessPointCommonDataListener {

	static ESLLogger logger = ESLLogger.getLogger(AccessPointDataListener.class);
	
	private final AccessPointWakeupStatisticsListenerIF wakeupStatisticsListener;
	private final AccessPointUpdateTasksListener updateTasksListener;
	private final AccessPointThickServiceStatusUpdater serviceStatusListener;
	
	/**
	 * Default wiring: creates a fresh wakeup statistics listener and a service status updater
	 * whose starting connection status is OFFLINE when the access point reports it is initially
	 * offline, otherwise ONLINE.
	 */
	public AccessPointDataListener(AccessPoint accessPoint, AccessPointConfigurationManager configurationManager, AccessPointSystemAttributes systemAttributes, AccessPointRuntimeConfiguration runtimeConfiguration) throws InitializationException {
		this(accessPoint, configurationManager, systemAttributes, runtimeConfiguration, new AccessPointWakeupStatisticsListener(), new AccessPointThickServiceStatusUpdater(configurationManager, systemAttributes, runtimeConfiguration, accessPoint.isInitiallyOffline() ? ConnectionStatus.OFFLINE : ConnectionStatus.ONLINE));
	}
	
	/**
	 * Lets callers inject the wakeup statistics listener and the service status updater, while the
	 * update tasks listener is always created here; all registrations happen inside the
	 * constructor, so events only reach the sub-listeners once construction completes.
	 */
	protected AccessPointDataListener(AccessPoint accessPoint, AccessPointConfigurationManager configurationManager, AccessPointSystemAttributes systemAttributes, AccessPointRuntimeConfiguration runtimeConfiguration, AccessPointWakeupStatisticsListenerIF wakeupStatisticsListener, AccessPointThickServiceStatusUpdater serviceStatusListener) throws InitializationException {
		this.wakeupStatisticsListener = wakeupStatisticsListener;
		// The same wakeup statistics object is registered as wakeup, label event and roaming table
		// listener, so it sees all three kinds of events.
		accessPoint.registerWakeupListener(wakeupStatisticsListener);
		accessPoint.registerLabelEventListener(wakeupStatisticsListener);
		accessPoint.registerRoamingTableListener(wakeupStatisticsListener);
		
		updateTasksListener = new AccessPointUpdateTasksListener();
		accessPoint.registerAccessPointUpdateTaskListener(updateTasksListener);
		
		this.serviceStatusListener = serviceStatusListener;
		accessPoint.registerUpdateTaskListener(serviceStatusListener);
		// Roaming table events reach two listeners: the wakeup statistics listener registered
		// above and this service status updater.
		accessPoint.registerRoamingTableListener(serviceStatusListener);
		accessPoint.registerAccessPointEventListener(serviceStatusListener);
	}

	/**
	 * Forwards to the service status updater; the factory passes its control channel task here.
	 */
	public void setChannelStatusProvider(ChannelStatusProvider channelStatusProvider) {
		serviceStatusListener.setChannelStatusProvider(channelStatusProvider);
	}
	
	public void setDaemonInfoProvider(DaemonInfoProvider daemonInfoProvider) {
		serviceStatusListener.setDaemonInfoProvider(daemonInfoProvider);
	}	
	
	/**
	 * Parsing is done entirely by the update tasks listener; SerializeException from it propagates
	 * unchanged.
	 */
	public List<ExternalUpdateTask> parseUpdateTasks(final InputStream os) throws SerializeException {
		return updateTasksListener.parseUpdateTasks(os);
	}
	
	/**
	 * The remote host name and address are passed through with the stream so the service status
	 * updater can associate the parsed table with its sender.
	 */
	public InternalRoamingTable parseRoamingTable(final InputStream os, final String remoteHostName, final String remoteHostAddress) throws SerializeException {
		return serviceStatusListener.parseRoamingTable(os, remoteHostName, remoteHostAddress);
	}

	public boolean isAcceptAllLabels() {
		return wakeupStatisticsListener.isAcceptAllLabels();
	}
	
	public Collection<JoinRequest> getAllJoinRequests() {
		return wakeupStatisticsListener.getAllJoinRequests();
	}
	
	public Document getAllJoinRequestsDocument() {
		return wakeupStatisticsListener.getAllJoinRequestsDocument();
	}	
	
    /**
     * Convenience overload that forwards 0 as withinSeconds; how 0 is treated is decided by the
     * wakeup statistics listener.
     */
    public Document getJoinRequestsWithJoinStatusDocument(JoinStatus joinStatus) {
    	return wakeupStatisticsListener.getJoinRequestsWithJoinStatusDocument(joinStatus, 0);
    }

    public Document getJoinRequestsWithJoinStatusDocument(JoinStatus joinStatus, int withinSeconds) {
    	return wakeupStatisticsListener.getJoinRequestsWithJoinStatusDocument(joinStatus, withinSeconds);
    }
    
    public Document getLabelEventsDocument() {
    	return wakeupStatisticsListener.getLabelEventsDocument();
    }

    public Document getAssignedLabelsDocument() {
    	return wakeupStatisticsListener.getAssignedLabelsDocument();
    }
    
    /**
     * Always forwards false as the second argument of the wakeup listener's query.
     */
    public Document getLabelsWithConnectionStatusDocument(ConnectionStatus connectionStatus) {
    	return wakeupStatisticsListener.getLabelsWithConnectionStatusDocument(connectionStatus, false);
    }
    
    public Document getLabelsLastSeenWithinSecondsDocument(int lastSeenWithinSeconds) {
    	return wakeupStatisticsListener.getLabelsLastSeenWithinSecondsDocument(lastSeenWithinSeconds);
    }

    public Document getLabelDocument(Address labelAddress) {
    	return wakeupStatisticsListener.getLabelDocument(labelAddress);
    }    
   
    /**
     * The caller supplies the reference time, so expiry is measured against that value rather than
     * the clock at call time.
     */
    public void timeoutLabelEvents(DateTime now, int validTimeInMinutes) {
    	wakeupStatisticsListener.timeoutLabelEvents(now, validTimeInMinutes);
    }
    
    public List<ExternalUpdateTask> getUpdateTasks(Collection<UUID> taskIds) {
    	return updateTasksListener.getUpdateTasks(taskIds);
    }
    
    public List<ExternalUpdateTask> getAllUpdateTasks() {
    	return updateTasksListener.getAllUpdateTasks();
    }

    /**
     * As with label events, the caller's now and validTimeInMinutes decide which tasks count as
     * timed out.
     */
    public List<ExternalUpdateTask> getTimedOutUpdateTasks(DateTime now, int validTimeInMinutes) {
    	return updateTasksListener.getTimedOutUpdateTasks(now, validTimeInMinutes);
    }

    public Document getAllUpdateTasksDocument() {
    	return updateTasksListener.getAllUpdateTasksDocument();
    }
	
    public Document getFinishedUpdateTasksDocument() {
    	return updateTasksListener.getFinishedUpdateTasksDocument();
    }

    public Document getUpdateTaskDocument(UUID taskId) {
    	return updateTasksListener.getUpdateTaskDocument(taskId);
    }

	public Document getServiceStatusDocument() {
		return serviceStatusListener.getServiceStatusDocument();
	}
	
	public ServiceStatus getServiceStatus() {
		return serviceStatusListener.getServiceStatus();
	}
	
	/**
	 * Uses DateTime.now() as the update time; update(boolean, DateTime) below lets the caller
	 * choose the time instead.
	 */
	public void updateServiceStatus(boolean fullUpdate) {
		serviceStatusListener.update(fullUpdate, DateTime.now());
	}
	
	public EnvironmentProperties getEnvironmentProperties() {
		return serviceStatusListener.getEnvironmentProperties();
	}
	
	/**
	 * Maps an explicit connection status change onto the updater's connectionStatusChanged
	 * callback.
	 */
	public void updateConnectionStatus(ConnectionStatus connectionStatus) {
		serviceStatusListener.connectionStatusChanged(connectionStatus);
	}
	
	/**
	 * The getters expose the sub-listeners so the factory can register the service status updater
	 * with the request queue and hand them to periodic timeout and document tasks.
	 */
	public AccessPointWakeupStatisticsListenerIF getWakeupStatisticsListener() {
		return wakeupStatisticsListener;
	}
	
	public AccessPointUpdateTasksListener getUpdateTasksListener() {
		return updateTasksListener;
	}
	
	public AccessPointThickServiceStatusUpdater getServiceStatusListener() {
		return serviceStatusListener;
	}

	public ContentProducer getRegisteredLabelsContentProducer(String stylesheet) {
		return serviceStatusListener.getRegisteredLabelsContentProducer(stylesheet);
	}
	
	public void update(boolean fullUpdate, DateTime now) {
		serviceStatusListener.update(fullUpdate, now);
	}
}
