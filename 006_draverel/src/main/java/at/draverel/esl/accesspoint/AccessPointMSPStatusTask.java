/*
 * Each run reads the MSP configuration and the current status document. It posts the document as
 * XML to the configured URL only when reporting is enabled, a URL is set, a status exists and at
 * least a minute has passed since the last post. The transformer serializes the DOM straight into
 * the request body. A response code of 300 or more is only logged, while connection and transform
 * errors propagate out of run.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ESLProcessingTask;
import at.draverel.esl.msp.MSPConfiguration;
import at.draverel.toolkit.log.ESLLogger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reports the service status to the monitoring service when that is configured: once a minute the
 * status document is posted to the configured URL.
 */
public class AccessPointMSPStatusTask implements ESLProcessingTask {

    private static final ESLLogger logger = ESLLogger.getLogger(AccessPointMSPStatusTask.class);

    private static final long REPORT_INTERVAL_IN_MILLIS = 60 * 1000;

    private final AccessPointCommonDataListener dataListener;
    private final AccessPointConfigurationManager configurationManager;

    /**
     * Starts at 0, so the first run that meets all conditions posts at once.
     */
    private long lastReport;

    public AccessPointMSPStatusTask(AccessPointCommonDataListener dataListener, AccessPointConfigurationManager configurationManager) {
        this.dataListener = dataListener;
        this.configurationManager = configurationManager;
    }

    @Override
    public void run() throws Exception {
        MSPConfiguration configuration = configurationManager.getMSPConfiguration();
        Document status = dataListener.getServiceStatusDocument();
        long now = System.currentTimeMillis();
        if (!configuration.isEnabled() || configuration.getUrl().isEmpty() || status == null || now - lastReport < REPORT_INTERVAL_IN_MILLIS) {
            return;
        }
        // Set before sending, so a failed post still waits a full interval before the next try.
        lastReport = now;
        HttpURLConnection connection = (HttpURLConnection) new URL(configuration.getUrl()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream output = connection.getOutputStream()) {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(status), new StreamResult(output));
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                logger.warn("Monitoring service %s answered %d", configuration.getUrl(), code);
            }
        } finally {
            // disconnect releases the connection whether or not the post succeeded.
            connection.disconnect();
        }
    }
}
