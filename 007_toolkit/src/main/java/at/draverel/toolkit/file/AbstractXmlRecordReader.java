/*
 * Converts an XML input to CSV with an XSLT stylesheet, then parses and imports the result like a
 * CSV file. The transformation output is buffered fully in memory, read back with the configured
 * charset and split by the shared CsvReader before any row reaches the handler.
 */
package at.draverel.toolkit.file;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Base class for record readers reading XML files
 */
public abstract class AbstractXmlRecordReader<R extends AbstractImportReport<?, ? extends Enum<?>>> extends
		AbstractRecordReader<R> {

	private final XMLToolkit xmlToolkit = new XMLToolkit();
	private final StreamSource xsltSource;

	public AbstractXmlRecordReader(ImportRecordHandler<R> handler, CsvConfiguration configuration)
			throws InitializationException {
		super(handler, configuration);
		// The stylesheet path comes from the configuration, defaulting to config/import.xsl; the
		// source is built once and reused for every file this reader handles.
		xsltSource = new StreamSource(configuration.getConversionStylesheet());
	}

	@Override
	public void readRecords(String fileName, InputStream inputStream, R report, Map<String, String> parameters)
			throws ImportRecordException {
		try {
			// Transform XML to data records in CSV format
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Source xmlSource = new StreamSource(inputStream);
			StreamResult result = new StreamResult(outputStream);
			// The caller's parameters go to the transformation, so stylesheet parameters can vary
			// per call.
			xmlToolkit.transform(xsltSource, xmlSource, result, parameters);
			// Read CSV contents
			List<String[]> records = getCsvReader().read(new ByteArrayInputStream(outputStream.toByteArray()),
					getConfiguration().getCharset());
			// Pass records to the handler
			for (String[] record : records) {
				getHandler().importRecord(record, report);
			}
		} catch (Exception exc) {
			throw new ImportRecordException(exc);
		}
	}

}
