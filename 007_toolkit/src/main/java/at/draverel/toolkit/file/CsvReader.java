/*
 * Parses delimited text into rows of string fields, reading either a file under a shared lock or
 * any input stream. A byte order mark, when present, decides the charset; blank lines and lines
 * starting with # are dropped, and the optional header is removed from what remains.
 */
package at.draverel.toolkit.file;

import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.log.ESLLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;

public class CsvReader {

	static ESLLogger logger = ESLLogger.getLogger(CsvReader.class);

	private final String delimiter;
	private final boolean skipHeaderLine;

	public CsvReader() {
		this(";", false);
	}

	public CsvReader(String delimiter, boolean skipHeaderLine) {
		this.delimiter = delimiter;
		this.skipHeaderLine = skipHeaderLine;
	}

	public List<String[]> read(File importFile) throws IOException, FileNotFoundException {
		return read(importFile, "UTF-8");
	}

	public List<String[]> read(File importFile, String charsetName) throws IOException, FileNotFoundException,
			UnsupportedEncodingException {
		FileInputStream inputStream = null;
		try {
			// Open stream
			inputStream = new FileInputStream(importFile);
			// Acquire shared lock
			inputStream.getChannel().lock(0, Long.MAX_VALUE, true);

			return read(inputStream, charsetName);
		} finally {
			StreamUtils.close(inputStream);
		}
	}

	public List<String[]> read(InputStream inputStream) throws IOException {
		return read(inputStream, "UTF-8");
	}

	public List<String[]> read(InputStream inputStream, String charsetName) throws IOException,
			UnsupportedEncodingException {
		BufferedReader reader = null;
		try {
			BOMInputStream bomInputStream = new BOMInputStream(inputStream, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE,
					ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE);
			if (bomInputStream.hasBOM()) {
				// A detected BOM overrides the requested charset, e.g. a file starting with a
				// UTF-16LE mark is decoded as UTF-16LE even if UTF-8 was passed; the mark bytes
				// are skipped.
				charsetName = bomInputStream.getBOMCharsetName();
				logger.info("Using charset %s from stream", charsetName);
			} else {
				logger.debug("Using charset %s", charsetName);
			}
			reader = new BufferedReader(new InputStreamReader(bomInputStream, charsetName));

			List<String[]> lines = new ArrayList<>();

			// Read input file contents and add lines to list of lines
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Ignore empty lines, also skip lines that are commented out
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					String[] record = readLine(line);
					lines.add(record);
				}
			}
			// The header is removed after filtering, so it is the first non-blank, non-comment
			// line; the result is then a subList view of the list.
			return skipHeaderLine && !lines.isEmpty() ? lines.subList(1, lines.size()) : lines;
		} finally {
			StreamUtils.close(reader);
		}
	}

	private String[] readLine(String line) {
		// Each character of the delimiter string is a separator, and adjacent separators keep
		// empty fields: a;;b gives [a, , b] and a; gives [a, ].
		return StringUtils.splitPreserveAllTokens(line, delimiter);
	}

}
