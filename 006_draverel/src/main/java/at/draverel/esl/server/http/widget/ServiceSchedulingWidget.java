/*
 * Shows the service scheduler's job statistics in one table, one row per job with enabled and
 * running flags, previous and next fire times and execution count. When the implementation has no
 * scheduler a single line says so.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.maintenance.job.JobStatistic;
import at.draverel.esl.server.ServiceScheduler;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;

/**
 * The jobs of the service scheduler: enabled, running, last and next run, number of runs.
 */
public class ServiceSchedulingWidget implements WidgetInterface {

	/**
	 * Joda formatters are immutable, so one shared instance serves all requests; times print like
	 * "05.03.2024 14:07:09".
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

	private final Level1Implementation level1;

	public ServiceSchedulingWidget(Level1Implementation level1) {
		this.level1 = level1;
	}

	@Override
	public String getTitle() {
		return "Service scheduling";
	}

	@Override
	public void render(Element container) throws Exception {
		ServiceScheduler scheduler = level1.getServiceScheduler();
		// A null scheduler means none is running, so nothing can be listed.
		if (scheduler == null) {
			WidgetInterface.append(container, "p", "Scheduler not running");
			return;
		}
		Element table = WidgetInterface.append(container, "table", null);
		WidgetInterface.row(table, "Job", "Enabled", "Running", "Previous", "Next", "Executions");
		for (JobStatistic statistic : scheduler.getJobStatistics().getStatistics()) {
			// A job that never ran or has no next run shows "-" for that time.
			WidgetInterface.row(table, statistic.getName(), statistic.isEnabled(), statistic.isRunning(),
					statistic.getPreviousFireTime() != null ? FORMATTER.print(statistic.getPreviousFireTime()) : "-",
					statistic.getNextFireTime() != null ? FORMATTER.print(statistic.getNextFireTime()) : "-", statistic.getExecutionCount());
		}
	}
}
