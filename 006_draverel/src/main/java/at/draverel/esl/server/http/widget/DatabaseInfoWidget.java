/*
 * Reads the database size statistics in a throwaway read-uncommitted transaction, then writes them
 * as two tables: a summary with location, size and row total, and a per table breakdown. Byte
 * counts are shown in whole kilobytes.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.maintenance.DatabaseSizeStatistics;
import at.draverel.esl.persistence.maintenance.DatabaseTableSizeStatistic;
import at.draverel.esl.persistence.transaction.ReadUncommittedORMTransaction;
import at.draverel.esl.persistence.transaction.ReadUncommittedTransactionSupplier;

import org.w3c.dom.Element;

/**
 * The database: where it is, its size and the rows and size of each table, as of now.
 */
public class DatabaseInfoWidget implements WidgetInterface {

	private final Level1Implementation level1;

	public DatabaseInfoWidget(Level1Implementation level1) {
		this.level1 = level1;
	}

	@Override
	public String getTitle() {
		return "Database";
	}

	@Override
	public void render(Element container) throws Exception {
		// Read uncommitted lets the statistics query run without waiting on locks held by other
		// work; the figures may include rows not yet committed.
		ReadUncommittedORMTransaction<?> transaction = ReadUncommittedTransactionSupplier.fromTransactionSupplier(level1.getTransactionSupplier())
				.newTransaction();
		DatabaseSizeStatistics statistics;
		try {
			statistics = level1.getDatabaseStatisticsGenerator().updateStatistics(transaction);
		} finally {
			// Rolled back in every case, even after success, since the transaction only reads.
			transaction.rollback();
		}
		Element table = WidgetInterface.append(container, "table", null);
		WidgetInterface.row(table, "Database", level1.getDatabaseUrl());
		// Integer division truncates: 1535 allocated bytes show as 1 KB.
		WidgetInterface.row(table, "Size", String.format("%d KB (%d KB free)", statistics.getAllocatedBytes() / 1024, statistics.getFreeBytes() / 1024));
		WidgetInterface.row(table, "Rows", statistics.getRows());
		Element tables = WidgetInterface.append(container, "table", null);
		// Header row; each following row has the same three columns.
		WidgetInterface.row(tables, "Table", "Rows", "KB");
		for (DatabaseTableSizeStatistic statistic : statistics.getStatistics()) {
			WidgetInterface.row(tables, statistic.getTableName(), statistic.getRows(), statistic.getAllocatedBytes() / 1024);
		}
	}
}
