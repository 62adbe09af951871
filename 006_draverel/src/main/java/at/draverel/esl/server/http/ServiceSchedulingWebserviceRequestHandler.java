/*
 * Exposes the ServiceScheduler over HTTP GET routes under /service/scheduler. The routes return a
 * job status report with buffered logging events, trigger or cancel a named job, and return one
 * job's runtime configuration read inside a persistence transaction. Each route method takes the
 * job name from the request's URL base name where it needs one, calls the scheduler, and answers
 * either with a plain message or with a DOM document built by one of the two createDocument
 * overloads. The status report is built in two steps: createDocument makes the root element, then
 * appendLoggingEvents adds to it.
 */
package at.draverel.esl.server.http;

import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.maintenance.job.JobRuntimeConfiguration;
import at.draverel.esl.persistence.maintenance.job.JobStatistic;
import at.draverel.esl.persistence.maintenance.job.JobStatistics;
import at.draverel.esl.server.ServiceScheduler;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.http.HttpRequestMethod;
import at.draverel.toolkit.http.Restrict;
import at.draverel.toolkit.http.Route;
import at.draverel.toolkit.http.WebserviceRequest;
import at.draverel.toolkit.http.WebserviceRequestHandler;
import at.draverel.toolkit.http.WebserviceResponse;
import at.draverel.toolkit.xml.XMLToolkit;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Method-level routes are relative to this base route, so scheduling.xml is served under
 * /service/scheduler.
 */
@Route(route = "/service/scheduler")
public class ServiceSchedulingWebserviceRequestHandler implements WebserviceRequestHandler {

	/**
	 * Seconds precision, used for the report time and for job fire times; Joda formatters are
	 * immutable and thread-safe, so one static instance serves all requests.
	 */
	private static final DateTimeFormatter FORMATTER;
	/**
	 * Adds milliseconds, used for logging event timestamps so that events logged within the same
	 * second can still be told apart.
	 */
	private static final DateTimeFormatter DETAILED_FORMATTER;

	static {
		FORMATTER = DateTimeFormat.forPattern( "dd.MM.yyyy HH:mm:ss" );
		DETAILED_FORMATTER = DateTimeFormat.forPattern( "dd.MM.yyyy HH:mm:ss.SSS" );
	}

	/**
	 * Created once per handler in the constructor and used by both createDocument overloads to
	 * obtain empty documents.
	 */
	private final XMLToolkit xmlToolkit;
	private final ServiceScheduler serviceScheduler;
	private final Level1Implementation level1;

	public ServiceSchedulingWebserviceRequestHandler( final Level1Implementation level1,
													  final ServiceScheduler serviceScheduler ) throws InitializationException {
		super();
		this.level1 = level1;
		this.serviceScheduler = serviceScheduler;
		this.xmlToolkit = new XMLToolkit();
	}

	/**
	 * The statistics document must exist before the logging events are added, because
	 * appendLoggingEvents attaches them to the root element that createDocument creates.
	 */
	@Restrict
	@Route(method = HttpRequestMethod.GET, route = "scheduling.xml")
	public void getScheduling( final WebserviceRequest request, final WebserviceResponse response )
			throws Exception {
		final JobStatistics jobStatistics = serviceScheduler.getJobStatistics();
		final Document document = createDocument( jobStatistics );
		final List<LoggingEvent> loggingEvents = serviceScheduler.getLoggingEvents();
		appendLoggingEvents( document, loggingEvents );
		// The response is gzip-compressed only when the request says it accepts gzip encoding.
		response.respondDocument( document, request.isGzipEncodingAccepted() );
	}

	@Restrict
	@Route(method = HttpRequestMethod.GET, route = "trigger/:key.xml", pattern = ".+")
	public void triggerJob( final WebserviceRequest request, final WebserviceResponse response )
			throws Exception {
		// The route pattern ".+" requires at least one character for :key, so a job name is never
		// empty here.
		final String jobName = request.getUrlBaseName();
		serviceScheduler.triggerJob( jobName );
		response.respondMessage( String.format( "Job %s triggered for execution", jobName ) );
	}

	@Restrict
	@Route(method = HttpRequestMethod.GET, route = "cancel/:key.xml", pattern = ".+")
	public void cancelJob( final WebserviceRequest request, final WebserviceResponse response )
			throws Exception {
		final String jobName = request.getUrlBaseName();
		// Either outcome is answered with a plain message, so the caller has to read the text to
		// tell success from failure.
		final boolean success = serviceScheduler.cancelJobExecution( jobName );
		if ( success ) {
			response.respondMessage( String.format( "Job %s scheduled for cancellation", jobName ) );
		} else {
			response.respondMessage( String.format( "Could not cancel job %s", jobName ) );
		}
	}

	@Restrict
	@Route(method = HttpRequestMethod.GET, route = "details/:key.xml", pattern = ".+")
	public void getJobRuntimeConfiguration( final WebserviceRequest request,
											final WebserviceResponse response ) throws Exception {
		final String jobName = request.getUrlBaseName();
		// The transaction is opened outside the try block, so a failure while creating it is not
		// followed by a rollback.
		final Transaction<?> transaction = level1.getTransactionSupplier()
												 .newTransaction( );
		try {
			final JobRuntimeConfiguration jobRuntimeConfiguration = serviceScheduler.getJobRuntimeConfiguration(
					jobName, transaction );
			// The commit follows the lookup directly, before the document is built and sent, so
			// the transaction stays open only for the read.
			transaction.commit();
			final Document document = createDocument( jobRuntimeConfiguration );
			response.respondDocument( document, request.isGzipEncodingAccepted() );
		} catch ( final Exception exc ) {
			// Any exception from the try block causes a rollback, and the same exception is
			// rethrown unchanged to the caller.
			transaction.rollback();
			throw exc;
		}
	}

	/**
	 * Precondition: the document already has a root element. Each event becomes a LoggingEvent
	 * child in list order, with its level, a millisecond timestamp in the form day.month.year
	 * hour:minute:second.millis, and the rendered message as text.
	 */
	private void appendLoggingEvents( final Document document, final List<LoggingEvent> loggingEvents ) {
		final Element root = document.getDocumentElement();
		final Element loggingEventsElement = document.createElement( "LoggingEvents" );
		for ( final LoggingEvent event : loggingEvents ) {
			final Element loggingEventElement = document.createElement( "LoggingEvent" );
			loggingEventElement.setAttribute( "level", event.getLevel().toString() );
			loggingEventElement.setAttribute( "timestamp", DETAILED_FORMATTER.print( event.timeStamp ) );
			loggingEventElement.setTextContent( event.getRenderedMessage() );
			loggingEventsElement.appendChild( loggingEventElement );
		}
		// The LoggingEvents container is appended even when the list is empty, so clients always
		// find the element.
		root.appendChild( loggingEventsElement );
	}

	/**
	 * Builds a JobRuntimeConfiguration root whose attributes carry the enabled and schedule
	 * configuration keys, their default and current values, and the job class's simple name.
	 */
	private Document createDocument( final JobRuntimeConfiguration jobRuntimeConfiguration )
			throws DOMException, DatasetException {
		final Document document = xmlToolkit.newDocument();
		final Element root = document.createElement( "JobRuntimeConfiguration" );
		root.setAttribute( "enabledKey", jobRuntimeConfiguration.getConfigKeyEnabled() );
		root.setAttribute( "scheduleKey", jobRuntimeConfiguration.getConfigKeySchedule() );
		root.setAttribute( "name", jobRuntimeConfiguration.getJobClass().getSimpleName() );
		root.setAttribute( "enabledDefault", jobRuntimeConfiguration.getEnabledConfiguration().getDefaultValue() );
		root.setAttribute( "enabled", jobRuntimeConfiguration.getEnabledConfiguration().getValue() );
		root.setAttribute( "scheduleDefault", jobRuntimeConfiguration.getScheduleConfiguration().getDefaultValue() );
		root.setAttribute( "schedule", jobRuntimeConfiguration.getScheduleConfiguration().getValue() );
		final Element cronExpressionsElement = document.createElement( "CronExpressions" );
		final Collection<String> cronExpression = jobRuntimeConfiguration.getCronExpression();
		// A null collection yields an empty CronExpressions element rather than an error, the same
		// as an empty collection.
		if ( cronExpression != null ) {
			for ( final String cron : cronExpression ) {
				final Element cronExpressionElement = document.createElement( "CronExpression" );
				cronExpressionElement.setTextContent( cron );
				cronExpressionsElement.appendChild( cronExpressionElement );
			}
		}
		root.appendChild( cronExpressionsElement );
		document.appendChild( root );
		return document;
	}

	/**
	 * Builds one JobStatistic element per statistic, in list order, under a root stamped with the
	 * time of the build. Boolean values are written as "true" or "false", and counts and durations
	 * are written as decimal text.
	 */
	private Document createDocument( final JobStatistics jobStatistics ) {
		final Document document = xmlToolkit.newDocument();
		final Element root = document.createElement( "JobStatistics" );
		root.setAttribute( "currentDateTime", FORMATTER.print( DateTime.now()  ) );
		final List<JobStatistic> statistics = jobStatistics.getStatistics();
		for ( final JobStatistic jobStatistic : statistics ) {
			final Element jobStatisticElement = document.createElement( "JobStatistic" );
			jobStatisticElement.setAttribute( "running", String.valueOf( jobStatistic.isRunning() ) );
			jobStatisticElement.setAttribute( "enabled", String.valueOf( jobStatistic.isEnabled() ) );
			jobStatisticElement
					.setAttribute( "manuallyTriggered", String.valueOf( jobStatistic.isManuallyTriggered() ) );
			jobStatisticElement.setAttribute( "name", jobStatistic.getName() );
			// A job that has never fired has no previous fire time and gets "-" instead of a
			// formatted date.
			jobStatisticElement.setAttribute( "previous",
											  ( jobStatistic.getPreviousFireTime() != null ) ? FORMATTER
													  .print( jobStatistic
																  .getPreviousFireTime() ) : "-" );
			jobStatisticElement.setAttribute( "next", FORMATTER.print( jobStatistic.getNextFireTime() ) );
			jobStatisticElement.setAttribute( "executionCount", String.valueOf( jobStatistic.getExecutionCount() ) );
			jobStatisticElement.setAttribute( "executionMillis", String.valueOf( jobStatistic.getExecutionMillis() ) );
			jobStatisticElement.setAttribute( "currentExecutionMillis",
											  String.valueOf( jobStatistic.getCurrentExecutionMillis() ) );
			root.appendChild( jobStatisticElement );
		}
		document.appendChild( root );
		return document;
	}

	/**
	 * Returns the route unchanged, so the declared route strings are used exactly as written.
	 */
	public String getRouteFromPattern( final String route ) {
		return route;
	}

}
