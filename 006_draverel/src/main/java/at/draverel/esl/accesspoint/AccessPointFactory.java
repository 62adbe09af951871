/*
 * Assembles and starts a complete access point module from configuration. The thin AP setting
 * chooses between a thin setup, which has only a basic common data listener, and a thick setup
 * with an AccessPoint, request queue, slot pipeline, data listener and the TCP slot channel chain.
 * Both setups share a started TCP core, a control channel task, periodic tasks and an HTTP server
 * whose ports depend on the webservice configuration and the simulated flag. Shutdown hooks are
 * registered for each started component, and the periodic task executor is started last, so every
 * task is added before it runs.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.http.AccessPointHttpServer;
import at.draverel.esl.accesspoint.mode.AccessPointMode;
import at.draverel.esl.accesspoint.mode.AccessPointThinMode;
import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.accesspoint.tcp.APLocalSettingsReceiver;
import at.draverel.esl.accesspoint.tcp.ControlChannelHandler;
import at.draverel.esl.accesspoint.tcp.InfoPacketHolder;
import at.draverel.esl.accesspoint.tcp.SlotChannelHandler;
import at.draverel.esl.accesspoint.tcp.TCPControlChannelTask;
import at.draverel.esl.accesspoint.tcp.TCPHandleSlotChannelConnectionTask;
import at.draverel.esl.accesspoint.tcp.TCPSlotChannelTask;
import at.draverel.esl.accesspoint.tcp.TCPSlotPipelineProcessing;
import at.draverel.esl.accesspoint.tcp.TCPWirelessTransmitter;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.SSLConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.AccessPointConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.ProtectionLevel;
import at.draverel.esl.admin.platform.config.control.AccessPointBackendControl;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.admin.platform.config.storage.ConfigurationStorage;
import at.draverel.esl.certificate.ESLKeyStore;
import at.draverel.esl.certificate.ESLTrustManager;
import at.draverel.esl.certificate.ESLTrustStore;
import at.draverel.esl.core.DefaultPeriodicTasksExecutor;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.ShutdownableShutdownHook;
import at.draverel.toolkit.http.WebserviceException;
import at.draverel.toolkit.info.Info;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPCore;
import at.draverel.toolkit.tcp.TCPCoreConfig;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509TrustManager;

public class AccessPointFactory {

	
	static ESLLogger logger = ESLLogger.getLogger(AccessPointFactory.class);
	
	public AccessPointModule createAccessPoint(AccessPointBackendControl backendControl, ConfigurationStorage<AccessPointConfiguration> configurationStorage, 
			AccessPointSystemAttributes systemAttributes, int port, boolean simulated, String serialPortName, int baudRate, 
			String firmwareFile) throws Exception {

		// Version and build info loaded for the AccessPoint class feeds the runtime configuration
		// created below.
		Info info = Info.load(AccessPoint.class);
		
		AccessPointConfigurationManager configurationManager = new AccessPointConfigurationManager(backendControl, configurationStorage);
		
		// The trust store configuration is applied only for a real device; a simulated, virtual AP
		// skips it.
		if (!simulated) {
			configurationManager.getTrustStoreConfiguration().apply();
		}

		// Both store singletons are obtained here only for their first-call initialisation; the
		// returned instances are discarded.
		if ((configurationManager.getWebserviceConfiguration().isSSLEnabled()) && !simulated) {
			ESLKeyStore.getInstance();
			ESLTrustStore.getInstance();
		}

		
		
		// create access point
		boolean thinApModeEnabled = Boolean.TRUE.equals(configurationManager.getThinAPConfiguration().isModeEnabled());
		// The thin AP port is read in both modes; it is used by the control channel task and, in
		// thick mode, by the slot channel task.
		int remoteThinAPPort = configurationManager.getThinAPConfiguration().getPort();

		// tcp core
		TCPCoreConfig tcpConfig = TCPCoreConfig.createAccessPointDefault();
		AccessPointRuntimeConfiguration runtimeConfiguration = new AccessPointRuntimeConfiguration(info, port, simulated);		
		// These start as null; in thin mode requestQueue, accessPoint, slotPipeline and
		// thickAccessPointListener stay null and are passed on that way to the HTTP server and the
		// returned module.
		RequestQueue requestQueue = null;

		AccessPointCommonDataListener commonListener = null;
		AccessPointDataListener thickAccessPointListener = null;
		AccessPoint accessPoint = null;
		SlotPipeline slotPipeline = null;
		TCPCore tcpCore = new TCPCore(tcpConfig);
		ControlChannelHandler controlChannelHandler = null;
		InfoPacketHolder infoPacketHolder = new InfoPacketHolder();
		
		if (thinApModeEnabled) {
			commonListener = new AccessPointBasicCommonDataListener(configurationManager, systemAttributes, runtimeConfiguration);
		} else {
			requestQueue = new RequestQueue();
			accessPoint = new AccessPoint(configurationManager, systemAttributes, runtimeConfiguration, requestQueue, false, firmwareFile);

			slotPipeline = new SlotPipeline(16);
			
			thickAccessPointListener = new AccessPointDataListener(accessPoint, configurationManager, systemAttributes, runtimeConfiguration);
			// The service status updater also listens to the request queue, in addition to the
			// access point events it was registered for inside the data listener's constructor.
			requestQueue.registerUpdateTaskQueueListener(thickAccessPointListener.getServiceStatusListener());
			commonListener = thickAccessPointListener;
		} 
		// The control channel handler is created in both modes and shares the info packet holder
		// with the HTTP server.
		controlChannelHandler = new ControlChannelHandler(configurationManager, systemAttributes, runtimeConfiguration, infoPacketHolder);
		
		// The TCP core is started before the control and slot channel tasks that use it are added,
		// and its shutdown hook stops it when the JVM exits.
		tcpCore.start();
		Runtime.getRuntime().addShutdownHook(new ShutdownableShutdownHook(tcpCore));		
		
		DefaultPeriodicTasksExecutor taskExecutor = new DefaultPeriodicTasksExecutor() {
			@Override
			public long getReloadTime() {
				// Fixed reload interval of 10 * 1000 = 10000, independent of any configuration.
				return 10 * 1000;
			}
		};
		
		// add common tasks
		taskExecutor.addProcessingTask(new AccessPointMSPStatusTask(commonListener, configurationManager));
		// These three tasks receive only the common listener interface, so they run the same way
		// in thin and thick mode.
		taskExecutor.addProcessingTask(new SendBroadcastTask(commonListener, configurationManager, systemAttributes, runtimeConfiguration));
		taskExecutor.addProcessingTask(new UpdateServiceStatusTask(commonListener));
		
		// The control channel task uses the system attribute id, while the slot channel task below
		// uses the access point id.
		TCPControlChannelTask controlChannelTask = new TCPControlChannelTask(systemAttributes.getId(), tcpConfig, tcpCore, remoteThinAPPort, controlChannelHandler, configurationManager);
		
		// The control channel task acts as both channel status provider and daemon info provider;
		// the cast picks the concrete listener type, and in thick mode commonListener is the
		// AccessPointDataListener, which forwards both to its service status updater.
		if (commonListener instanceof AccessPointBasicCommonDataListener) {
			((AccessPointBasicCommonDataListener)commonListener).setChannelStatusProvider(controlChannelTask);
			((AccessPointBasicCommonDataListener)commonListener).setDaemonInfoProvider(controlChannelTask);
		} else {
			((AccessPointDataListener)commonListener).setChannelStatusProvider(controlChannelTask);
			((AccessPointDataListener)commonListener).setDaemonInfoProvider(controlChannelTask);
		}
		taskExecutor.addProcessingTask(controlChannelTask);		
		
		
		// add specific tasks
		if (!thinApModeEnabled) {
			taskExecutor.addProcessingTask(new TimeoutUpdateTasks(thickAccessPointListener, requestQueue));
			taskExecutor.addProcessingTask(new TimeoutLabelEvents(thickAccessPointListener));
			taskExecutor.addProcessingTask(new TimeoutWakeupStatisticsListenerTask(thickAccessPointListener.getWakeupStatisticsListener()));
			taskExecutor.addProcessingTask(new UpdateRegisteredLabelDocumentTask(thickAccessPointListener.getServiceStatusListener()));
			taskExecutor.addProcessingTask(new TimeoutRoamingTableTask(accessPoint));
			
			
			// One SoftSynchronizer instance is shared by the slot pipeline processing and the
			// wireless transmitter.
			SoftSynchronizer softSynchronizer = new SoftSynchronizer(accessPoint.getAccessPointId());
			TCPSlotPipelineProcessing slotPipelineProcessing = new TCPSlotPipelineProcessing(accessPoint, slotPipeline, softSynchronizer);
			// The processing thread starts right away, before the periodic executor, and gets its
			// own shutdown hook.
			slotPipelineProcessing.startProcessingThread();
			Runtime.getRuntime().addShutdownHook(new ShutdownableShutdownHook(slotPipelineProcessing));
			
			APLocalSettingsReceiver settingsReceiver = new APLocalSettingsReceiver(accessPoint);
			
			TCPSlotChannelTask slotChannelTask = new TCPSlotChannelTask(accessPoint.getAccessPointId(), tcpConfig, tcpCore, remoteThinAPPort);
			
			// The AccessPoint is passed in two separate argument positions, and the settings
			// receiver is also given to the slot channel handler below.
			TCPWirelessTransmitter tcpWirelessTransmitter = new TCPWirelessTransmitter(slotPipeline, slotPipelineProcessing, softSynchronizer, accessPoint, systemAttributes.getId(), slotChannelTask, accessPoint, new SlotIdReaderStrategy(accessPoint), settingsReceiver);

			SlotChannelHandler slotChannelHandler = new SlotChannelHandler(systemAttributes.getId(), settingsReceiver, tcpWirelessTransmitter);

			// Handler and packet destination are set after construction because the transmitter
			// needs the slot channel task in its constructor, and the task needs objects built
			// from the transmitter.
			slotChannelTask.setSlotChannelHandler(slotChannelHandler);
			slotChannelTask.setBinaryPacketDestination(tcpWirelessTransmitter);
			
			TCPHandleSlotChannelConnectionTask handleSlotConnectionTask = new TCPHandleSlotChannelConnectionTask(requestQueue, slotChannelTask);
			taskExecutor.addProcessingTask(handleSlotConnectionTask);
			taskExecutor.addProcessingTask(slotChannelTask);			
		}
		
		// create http listener
		// http and https ports are only opened when enabled and not simulated (simulated = virtual AP)
		ProtectionLevel protectionLevel = configurationManager.getPlatformConfiguration().getProtectionLevelConfiguration().getProtectionLevel();

		// In thick mode commonListener and thickAccessPointListener are the same object, so both
		// branches pass the active listener; HIGH protection level is passed on as a boolean flag.
		AccessPointHttpServer httpServer = new AccessPointHttpServer(accessPoint, AccessPointMode.createOnAccessPoint(thinApModeEnabled, AccessPointThinMode.TCP), thinApModeEnabled ? commonListener : thickAccessPointListener, requestQueue, backendControl, configurationManager, systemAttributes, runtimeConfiguration, null, infoPacketHolder, protectionLevel == ProtectionLevel.HIGH);
		// The configured port is opened if it is enabled or marked SSL; for example, enabled=false
		// with SSL=true still listens on it with TLS, while SSL=false gives a null socket factory
		// and plain HTTP.
		if (configurationManager.getWebserviceConfiguration().isDefaultServicePortEnabled() || configurationManager.getWebserviceConfiguration().isDefaultServicePortSSL()) {
			// Failures here are not caught and abort module creation, unlike the port 80 listener
			// below.
			httpServer.listen(port, configurationManager.getWebserviceConfiguration().isDefaultServicePortSSL(), 4, createSSLFactory(configurationManager.getWebserviceConfiguration().isDefaultServicePortSSL(), configurationManager.getSSLConfiguration()), configurationManager.getSSLConfiguration().isVerifyClientCertificates());			
		} 
		if (!simulated) {
			if (configurationManager.getWebserviceConfiguration().isHttpPortEnabled()) {
				// create service on http port without ssl
				try {
					// A failure to bind port 80 is only logged as a warning, so startup continues
					// without plain HTTP.
					httpServer.listen(80, false, 4, null, false);
				} catch (WebserviceException exc) {
					logger.warn("Could not create HTTP server on port 80 (%s)", exc.getMessage());
				}
			}
			if (configurationManager.getWebserviceConfiguration().isHttpsPortEnabled()) {
				// create service on https port with ssl
				if (!simulated) {
					// Unlike port 80, a WebserviceException on port 443 is not caught and
					// propagates to the caller.
					httpServer.listen(443, true, 4, createSSLFactory(true, configurationManager.getSSLConfiguration()), configurationManager.getSSLConfiguration().isVerifyClientCertificates());
				}				
			}
			
			// The communication daemon logger on port 4561 runs only on a real device; its
			// shutdown hook is registered before it starts.
			CommunicationDaemonLogger communicationDaemonLogger = new CommunicationDaemonLogger(4561);
			Runtime.getRuntime().addShutdownHook(new ShutdownableShutdownHook(communicationDaemonLogger));
			communicationDaemonLogger.start();
		}
		// Started after all common and mode-specific tasks have been added.
		taskExecutor.start();
		
		return new AccessPointModule(slotPipeline, accessPoint, taskExecutor, httpServer);
	}

	/**
	 * Returns null when useSSL is false. Otherwise it builds a TLS context from the ESL key store
	 * unlocked with the javax.net.ssl.keyStorePassword system property and a single
	 * ESLTrustManager carrying the client-certificate verification flag. The four checked security
	 * exceptions are each wrapped in InitializationException.
	 */
	private SSLServerSocketFactory createSSLFactory(boolean useSSL, SSLConfiguration sslConfiguration) throws InitializationException {
		if (useSSL) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ESLKeyStore.getInstance().getKeyStore(), System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
				
				X509TrustManager[] trustManagers = new X509TrustManager[] { new ESLTrustManager(false, sslConfiguration.isVerifyClientCertificates()) };
				
				// A null SecureRandom makes JSSE use its default source of randomness.
				sslContext.init(kmf.getKeyManagers(), trustManagers, null);			
				return sslContext.getServerSocketFactory();
			} catch (NoSuchAlgorithmException exc) {
				throw new InitializationException(exc);
			} catch (KeyManagementException exc) {
				throw new InitializationException(exc);
			} catch (UnrecoverableKeyException exc) {
				throw new InitializationException(exc);
			} catch (KeyStoreException exc) {
				throw new InitializationException(exc);
			}
		}
		return null;
	}
	
}
