/*
 * Holds the configuration, the record handler and one CsvReader built from the configured
 * delimiter and header flag; the CSV and XML readers both use it, so both parse rows the same way.
 */
package at.draverel.toolkit.file;

public abstract class AbstractRecordReader<R extends AbstractImportReport<?, ? extends Enum<?>>> implements RecordReader<R> {

	private final CsvConfiguration configuration;
	private final ImportRecordHandler<R> handler;
	private final CsvReader csvReader;

	public AbstractRecordReader(ImportRecordHandler<R> handler, CsvConfiguration configuration) {
		this.handler = handler;
		this.configuration = configuration;
		this.csvReader = new CsvReader(configuration.getDelimiter(), configuration.isSkipHeaderLine());
	}

	public CsvConfiguration getConfiguration() {
		return configuration;
	}

	protected ImportRecordHandler<R> getHandler() {
		return handler;
	}

	protected CsvReader getCsvReader() {
		return csvReader;
	}

}
