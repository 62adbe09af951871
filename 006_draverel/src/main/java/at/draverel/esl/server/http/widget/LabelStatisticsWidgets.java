/*
 * Counts labels, online and offline state, matchings, articles and labels per battery class, all
 * within one transaction that is rolled back at the end. Each figure is one table row.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.core.LabelRegistration;
import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.type.Article;
import at.draverel.esl.type.Matching;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Figures about the labels: registered, online and offline, matched to articles, and their battery
 * classes.
 */
public class LabelStatisticsWidgets implements WidgetInterface {

	private final Level1Implementation level1;

	public LabelStatisticsWidgets(Level1Implementation level1) {
		this.level1 = level1;
	}

	@Override
	public String getTitle() {
		return "Labels";
	}

	@Override
	public void render(Element container) throws Exception {
		Element table = WidgetInterface.append(container, "table", null);
		// One transaction for all counts so they are read together; it is rolled back in finally
		// since nothing is written.
		Transaction<?> transaction = level1.getTransactionSupplier().newTransaction();
		try {
			WidgetInterface.row(table, "Registered labels", level1.getDataset(LabelRegistration.class).count(transaction));
			// countBy maps each distinct value of the field to its row count; a value with no rows
			// is missing from the map.
			Map<Object, Long> online = level1.getLabelDetailDataset().countBy("online", transaction);
			// A missing key counts as zero, so both rows always appear.
			WidgetInterface.row(table, "Online", online.getOrDefault(Boolean.TRUE, 0L));
			WidgetInterface.row(table, "Offline", online.getOrDefault(Boolean.FALSE, 0L));
			WidgetInterface.row(table, "Matched labels", level1.getDataset(Matching.class).count(transaction));
			WidgetInterface.row(table, "Articles", level1.getDataset(Article.class).count(transaction));
			for (Map.Entry<Object, Long> batteryClass : level1.getLabelDetailDataset().countBy("batteryClass", transaction).entrySet()) {
				// Labels without a battery class are left out of the battery rows.
				if (batteryClass.getKey() != null) {
					WidgetInterface.row(table, "Battery " + batteryClass.getKey(), batteryClass.getValue());
				}
			}
		} finally {
			transaction.rollback();
		}
	}
}
