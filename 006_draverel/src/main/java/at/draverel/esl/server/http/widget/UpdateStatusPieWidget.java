/*
 * Renders a dashboard box that shows how many update tasks are in each status, as a pie above a
 * table of counts. render reads the counts, adds them up, and then either writes a single
 * paragraph or builds one gradient band and one coloured row per status. It builds the table first
 * and then inserts the pie ahead of it.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.dataset.Transaction;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A pie of the update tasks by their state.
 */
public class UpdateStatusPieWidget implements WidgetInterface {

	/**
	 * Colours are picked by entry index modulo six, so a seventh status reuses the first colour.
	 */
	private static final String[] COLORS = {"#4a90d9", "#50b848", "#f5a623", "#d0021b", "#9013fe", "#7f7f7f"};

	private final Level1Implementation level1;

	public UpdateStatusPieWidget(Level1Implementation level1) {
		this.level1 = level1;
	}

	@Override
	public String getTitle() {
		return "Update status";
	}

	@Override
	public void render(Element container) throws Exception {
		Map<Object, Long> counts;
		Transaction<?> transaction = level1.getTransactionSupplier().newTransaction();
		try {
			counts = level1.getUpdateStatusDataset().countBy("status", transaction);
		} finally {
			// The read runs in finally so the transaction ends even when countBy throws.
			transaction.rollback();
		}
		long total = 0;
		for (long count : counts.values()) {
			total += count;
		}
		// This guard also keeps the percent divisions below from dividing by zero.
		if (total == 0) {
			WidgetInterface.append(container, "p", "No update tasks");
			return;
		}
		StringBuilder gradient = new StringBuilder();
		Element table = WidgetInterface.append(container, "table", null);
		long sum = 0;
		int index = 0;
		for (Map.Entry<Object, Long> count : counts.entrySet()) {
			String color = COLORS[index++ % COLORS.length];
			// Each band runs from the cumulative percent before this status to the percent after
			// it. For example, counts 3 and 1 (total 4) give bands of 0% to 75% and 75% to 100%.
			gradient.append(gradient.length() == 0 ? "" : ",").append(String.format("%s %d%% %d%%", color, sum * 100 / total,
					(sum + count.getValue()) * 100 / total));
			sum += count.getValue();
			WidgetInterface.row(table, count.getKey(), count.getValue()).setAttribute("style", "color:" + color);
		}
		// The gradient is complete only after the loop, so the pie is created last and placed
		// before the table.
		Element pie = (Element) container.insertBefore(container.getOwnerDocument().createElement("div"), table);
		pie.setAttribute("class", "pie");
		pie.setAttribute("style", "background:conic-gradient(" + gradient + ")");
	}
}
