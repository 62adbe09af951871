/*
 * Collects report rows in memory as text and writes them out as UTF-8, so it can also act as an
 * HTTP entity content producer.
 */
package at.draverel.toolkit.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentProducer;

public class CsvBuilder implements ContentProducer {

	private static String NEWLINE = "\r\n";

	private final StringBuilder content = new StringBuilder();

	public CsvBuilder() {
	}

	public void addRecord(String... fields) {
		// Fields are always joined with a semicolon and each row ends with CRLF, whatever
		// delimiter the import uses; fields a and b give a;b followed by CRLF.
		content.append(StringUtils.join(fields, ";"));
		content.append(NEWLINE);
	}

	public void addRecord(List<String> fields) {
		content.append(StringUtils.join(fields, ";"));
		content.append(NEWLINE);
	}

	public String getContent() {
		return content.toString();
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		Writer writer = new OutputStreamWriter(outputStream, "UTF-8");
		writer.write(getContent());
		// Flushes but does not close the writer, so the caller keeps ownership of the stream.
		writer.flush();
	}

}
