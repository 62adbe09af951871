/*
 * Pushes configuration to an access point over HTTP or HTTPS. The constructor builds one
 * HttpServiceClient for the given service address. The two send methods serialize a DOM document
 * with AccessPointConfigurationXMLSerializer and POST it to a fixed path through that client.
 * Responses are discarded through IgnoreResponseHandler, so a send reports problems only through
 * its declared exceptions. shutdown closes the shared client and belongs after the last send.
 */
package at.draverel.esl.server.provisioning.imagotag;

import at.draverel.esl.admin.AccessPointConfigurationXMLSerializer;
import at.draverel.esl.admin.platform.config.accesspoint.AccessPointConfiguration;
import at.draverel.esl.certificate.ESLKeyManagerFactory;
import at.draverel.esl.certificate.ESLTrustManager;
import at.draverel.esl.configuration.Config;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.http.HttpServiceClient;
import at.draverel.toolkit.http.HttpServiceClientConfiguration;
import at.draverel.toolkit.http.IgnoreResponseHandler;
import at.draverel.toolkit.http.WebserviceException;
import at.draverel.toolkit.http.XMLContentProducerFactory;
import at.draverel.toolkit.xml.SerializeException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;
import org.w3c.dom.Document;

/**
 * Represents a very basic imagotag-specific implementation of an AccessPointConfigClient which puts
 * a complete config into the accesspoint.
 * This is also responsible for applying the set of basic
 * settings we decided to always have imagotag hardware have active (aka the CommonSettings).
 *
 */
public class ImagotagAccessPointConfigClient implements Shutdownable {

	private final HttpServiceClient httpServiceClient;
	private final AccessPointConfigurationXMLSerializer xmlAccessPointConfiguration;
	private final XMLContentProducerFactory contentProducerFactory;

	ImagotagAccessPointConfigClient( final ServiceAddress serviceAddress )
			throws InitializationException {
		// getHttpConfiguration runs here, before the other fields are assigned; this works because
		// it reads only Config.
		httpServiceClient = new HttpServiceClient( serviceAddress.getHost(), serviceAddress.getPort(),
												 serviceAddress.useSSL(), serviceAddress.getPath(),
												 getHttpConfiguration(), false );
		// Credentials are set only when the address carries them; otherwise requests go out
		// without credentials.
		if ( serviceAddress.hasCredentials() ) {
			httpServiceClient.setCredentials( serviceAddress.getUsername(), serviceAddress.getPassword() );
		}
		xmlAccessPointConfiguration = new AccessPointConfigurationXMLSerializer();
		contentProducerFactory = XMLContentProducerFactory.newInstance();
	}

	void sendConfiguration( final AccessPointConfiguration accessPointConfiguration )
			throws WebserviceException, SerializeException {
		final Document document = xmlAccessPointConfiguration.toXML( accessPointConfiguration );
		final HttpPost request = new HttpPost( "/service/config/all.xml" );
		// EntityTemplate writes the document through the content producer when the request body is
		// sent, so serialization to bytes happens during executeRequest.
		request.setEntity( new EntityTemplate( contentProducerFactory.createContentProducer( document ) ) );
		httpServiceClient.executeRequest( request, new IgnoreResponseHandler() );
	}

	void sendOperationMode( final boolean thinAPModeEnabled, final boolean outboundModeEnabled,
								   final String apcAddress, final int apcPort )
			throws WebserviceException, SerializeException {
		// Serializes only the operation mode settings: the thin mode flag, the outbound flag and
		// the controller address and port. The full configuration sent by sendConfiguration is not
		// included.
		final Document document = xmlAccessPointConfiguration.toThinModeXML( thinAPModeEnabled, outboundModeEnabled,
																			 apcAddress, apcPort );
		final HttpPost request = new HttpPost( "/service/config/thinApMode.xml" );
		request.setEntity( new EntityTemplate( contentProducerFactory.createContentProducer( document ) ) );
		httpServiceClient.executeRequest( request, new IgnoreResponseHandler() );
	}

	/*
	 * (non-Javadoc)
	 * @see at.draverel.toolkit.Shutdownable#shutdown()
	 */
	@Override
	public void shutdown() {
		httpServiceClient.close();
	}

	private HttpServiceClientConfiguration getHttpConfiguration()
			throws InitializationException {
		// The trust manager's strict-verification and client-certificate flags, the key managers
		// and hostname verification all come from Config at construction time; later Config
		// changes do not affect an existing client.
		return HttpServiceClientConfiguration.createConfiguration( null, new ESLTrustManager( Config.isSslStrictVerification(),
																							  Config.isSslClientCertificates() ),
																   new ESLKeyManagerFactory().getKeyManagers(),
																   Config.isSslHostnameVerification() );
	}


}
