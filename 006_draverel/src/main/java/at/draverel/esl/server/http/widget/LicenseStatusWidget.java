/*
 * Reads all stored licences in a transaction that is rolled back, then shows how many there are
 * and, if any, a table of their comment and key.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.type.Licence;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The licences stored in the database, as they were imported.
 */
public class LicenseStatusWidget implements WidgetInterface {

	private final Level1Implementation level1;

	public LicenseStatusWidget(Level1Implementation level1) {
		this.level1 = level1;
	}

	@Override
	public String getTitle() {
		return "Licences";
	}

	@Override
	public void render(Element container) throws Exception {
		List<Licence> licences;
		Transaction<?> transaction = level1.getTransactionSupplier().newTransaction();
		try {
			licences = level1.getDataset(Licence.class).queryAll(transaction);
		} finally {
			// Rolled back in every case, since the query only reads.
			transaction.rollback();
		}
		WidgetInterface.append(container, "p", String.format("%d licences stored", licences.size()));
		// With no licences only the count line "0 licences stored" is shown.
		if (!licences.isEmpty()) {
			Element table = WidgetInterface.append(container, "table", null);
			WidgetInterface.row(table, "Comment", "Key");
			for (Licence licence : licences) {
				// The key is written as stored, in full.
				WidgetInterface.row(table, licence.getComment(), licence.getKey());
			}
		}
	}
}
