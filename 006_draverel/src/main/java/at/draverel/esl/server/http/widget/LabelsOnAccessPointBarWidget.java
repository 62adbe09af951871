/*
 * Shows one bar per access point with the number of labels on it, scaled so the largest count is
 * 200 pixels wide. Configured access points are entered first with zero, then the label counts
 * overwrite those entries, so an access point without labels still shows, and counts for access
 * points not configured are added too.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.record.AccessPointConfiguration;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * A bar per access point with the number of labels on it; configured access points without labels
 * show an empty bar.
 */
public class LabelsOnAccessPointBarWidget implements WidgetInterface {

	private final Level1Implementation level1;

	public LabelsOnAccessPointBarWidget(Level1Implementation level1) {
		this.level1 = level1;
	}

	@Override
	public String getTitle() {
		return "Labels on access points";
	}

	@Override
	public void render(Element container) throws Exception {
		// A TreeMap sorts rows by their text, so "Access point 10" comes before "Access point 2".
		Map<String, Long> counts = new TreeMap<String, Long>();
		Transaction<?> transaction = level1.getTransactionSupplier().newTransaction();
		try {
			for (AccessPointConfiguration accessPoint : level1.getDataset(AccessPointConfiguration.class).queryAll(transaction)) {
				counts.put("Access point " + accessPoint.getAccessPointId(), 0L);
			}
			for (Map.Entry<Object, Long> count : level1.getLabelDetailDataset().countBy("accessPointId", transaction).entrySet()) {
				// Labels with no access point id are grouped under one "No access point" row.
				counts.put(count.getKey() != null ? "Access point " + count.getKey() : "No access point", count.getValue());
			}
		} finally {
			transaction.rollback();
		}
		if (counts.isEmpty()) {
			WidgetInterface.append(container, "p", "No labels and no access points");
			return;
		}
		// Starting at 1 keeps the division below from dividing by zero when every count is zero.
		long max = 1;
		for (long count : counts.values()) {
			max = Math.max(max, count);
		}
		Element table = WidgetInterface.append(container, "table", null);
		for (Map.Entry<String, Long> count : counts.entrySet()) {
			Element row = WidgetInterface.row(table, count.getKey(), count.getValue());
			Element bar = WidgetInterface.append(WidgetInterface.append(row, "td", null), "div", null);
			bar.setAttribute("class", "bar");
			// With counts 5 and 20, max is 20, giving widths of 5*200/20 = 50px and 200px.
			bar.setAttribute("style", String.format("width:%dpx", count.getValue() * 200 / max));
		}
	}
}
