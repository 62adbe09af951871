/*
 * Moves data between CSV files and the Level1Implementation datasets in both directions. On
 * import, Kind.of picks the kind of each file or ZIP entry from its name, that kind's importer
 * turns the content into rows, and store writes them in one transaction per file. On export, one
 * read transaction serves all kinds, and each non-empty kind becomes a CSV entry named by
 * getFileName, so the archive can be imported again.
 */
package at.draverel.esl.server;

import at.draverel.esl.core.LabelRegistration;
import at.draverel.esl.core.TagUtils;
import at.draverel.esl.core.security.RegistrationCode;
import at.draverel.esl.core.security.UnlockCode;
import at.draverel.esl.csvimport.AccessPointConfigurationCsvImport;
import at.draverel.esl.csvimport.ArticleCsvImport;
import at.draverel.esl.csvimport.ConfigurationCsvImport;
import at.draverel.esl.csvimport.CsvImport;
import at.draverel.esl.csvimport.LabelRegistrationCsvImport;
import at.draverel.esl.csvimport.LicenceCsvImport;
import at.draverel.esl.csvimport.MatchingCsvImport;
import at.draverel.esl.csvimport.RegistrationCodeCsvImport;
import at.draverel.esl.csvimport.TagCsvImport;
import at.draverel.esl.csvimport.UnlockCodeCsvImport;
import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.record.AccessPointConfiguration;
import at.draverel.esl.persistence.record.Configuration;
import at.draverel.esl.persistence.record.UnlockCodeRecord;
import at.draverel.esl.type.Article;
import at.draverel.esl.type.Gtin;
import at.draverel.esl.type.Licence;
import at.draverel.esl.type.Matching;
import at.draverel.esl.type.Tag;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.file.CsvBuilder;
import at.draverel.toolkit.log.ESLLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Imports the CSV files of the importers into the datasets and exports the datasets in the same form.
 * The kind of a file is told by the start of its name, e.g. "articles.csv" or "Matching-2024.csv"; an
 * export is a ZIP archive with one such file per kind, and importing the archive reads each of them.
 */
public class DataExchange {

	static ESLLogger logger = ESLLogger.getLogger(DataExchange.class);

	/**
	 * Each constant pairs a file-name prefix with one importer instance, created once with the
	 * enum and shared by every DataExchange and every call.
	 */
	enum Kind {
		ARTICLE("article", new ArticleCsvImport()),
		MATCHING("matching", new MatchingCsvImport()),
		TAG("tag", new TagCsvImport()),
		LICENCE("licence", new LicenceCsvImport()),
		LABEL_REGISTRATION("labelregistration", new LabelRegistrationCsvImport()),
		REGISTRATION_CODE("registrationcode", new RegistrationCodeCsvImport()),
		UNLOCK_CODE("unlockcode", new UnlockCodeCsvImport()),
		ACCESS_POINT_CONFIGURATION("accesspointconfiguration", new AccessPointConfigurationCsvImport()),
		CONFIGURATION("configuration", new ConfigurationCsvImport());

		final String prefix;
		final CsvImport<?> importer;

		Kind(String prefix, CsvImport<?> importer) {
			this.prefix = prefix;
			this.importer = importer;
		}

		static Kind of(String fileName) throws InitializationException {
			// The leading slash makes substringAfterLast return the last path segment even for a
			// bare name. Case is then dropped, along with every character outside a to z. For
			// example, "export/Matching-2024.csv" becomes "matchingcsv", which starts with
			// "matching".
			String name = StringUtils.substringAfterLast("/" + fileName, "/").toLowerCase().replaceAll("[^a-z]", "");
			// The first prefix in declaration order wins, so a new prefix that begins with an
			// existing one must be declared before it.
			for (Kind kind : values()) {
				if (name.startsWith(kind.prefix)) {
					return kind;
				}
			}
			throw new InitializationException("Unknown kind of import file %s: the name must start with one of %s", fileName,
					StringUtils.join(values(), ", ").toLowerCase());
		}

		String getFileName() {
			// For example "articles.csv"; the added s and extension still begin with the prefix,
			// so Kind.of maps the name back to the same kind.
			return prefix + "s.csv";
		}
	}

	private final Level1Implementation level1;

	public DataExchange(Level1Implementation level1) {
		this.level1 = level1;
	}

	/**
	 * Imports a CSV file of one kind, or each file of a ZIP archive (such as an export).
	 */
	public void importData(File file) throws InitializationException, DatasetException {
		try {
			if (file.getName().toLowerCase().endsWith(".zip")) {
				try (ZipFile zip = new ZipFile(file)) {
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						// Directory entries are skipped; every other entry needs a recognised
						// name, and an unknown one throws and ends the import.
						if (!entry.isDirectory()) {
							Kind kind = Kind.of(entry.getName());
							// Each entry is stored in its own transaction, so entries handled
							// before a failing one stay committed.
							store(kind, kind.importer.importFromStream(zip.getInputStream(entry)), entry.getName());
						}
					}
				}
			} else {
				Kind kind = Kind.of(file.getName());
				store(kind, kind.importer.importFromFile(file), file.getName());
			}
		} catch (IOException | at.draverel.toolkit.xml.SerializeException exc) {
			throw new InitializationException(exc, "Could not import %s: %s", file, exc.getMessage());
		}
	}

	private void store(Kind kind, List<?> rows, String name) throws InitializationException, DatasetException {
		// A fresh transaction per call, so the rows of one file are committed together or rolled
		// back together.
		Transaction<?> transaction = level1.getTransactionSupplier().newTransaction();
		try {
			for (Object row : rows) {
				switch (kind) {
				case LABEL_REGISTRATION:
					level1.registerLabel((LabelRegistration) row, transaction);
					break;
				case REGISTRATION_CODE:
					RegistrationCode code = (RegistrationCode) row;
					// A registration code keeps the tags of an existing registration for the same
					// label; without one it gets an empty tag set.
					LabelRegistration known = level1.getDataset(LabelRegistration.class).get(code.getLabelId().toString(), transaction);
					level1.registerLabel(new LabelRegistration(code.getLabelId(), code.getPin(),
							known != null ? known.getTags() : new TreeSet<String>()), transaction);
					break;
				case UNLOCK_CODE:
					level1.getDataset(UnlockCodeRecord.class).save(new UnlockCodeRecord((UnlockCode) row), transaction);
					break;
				case CONFIGURATION:
					// Only the name and value are applied, through setConfiguration; any default
					// value or type in the row is not written.
					level1.setConfiguration(((Configuration) row).getName(), ((Configuration) row).getValue(), transaction);
					break;
				default:
					// Articles, matchings, tags, licences and access point configurations are
					// saved to the dataset of their own class.
					save(row, transaction);
				}
			}
			transaction.commit();
		} catch (DatasetException exc) {
			transaction.rollback();
			// Dataset errors are rethrown with their type kept; any other failure, such as a row
			// of an unexpected class, is wrapped with the file name.
			throw exc;
		} catch (Exception exc) {
			transaction.rollback();
			throw new InitializationException(exc, "Could not import %s: %s", name, exc.getMessage());
		}
		// Logged only after a successful commit.
		logger.info("Imported %d %s rows from %s", rows.size(), kind.prefix, name);
	}

	@SuppressWarnings("unchecked")
	private <R> void save(R row, Transaction<?> transaction) throws DatasetException {
		// The dataset is looked up by the row's runtime class, so a row of a subclass asks for the
		// subclass's dataset.
		level1.getDataset((Class<R>) row.getClass()).save(row, transaction);
	}

	/**
	 * Writes all rows of the importable kinds into a ZIP archive, one file per kind.
	 */
	public void exportData(File file) throws InitializationException, DatasetException {
		Transaction<?> transaction = level1.getTransactionSupplier().newTransaction();
		int count = 0;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Kind kind : Kind.values()) {
				List<List<String>> rows = export(kind, transaction);
				// Kinds with no rows get no entry in the archive.
				if (!rows.isEmpty()) {
					CsvBuilder builder = new CsvBuilder();
					for (List<String> row : rows) {
						builder.addRecord(row);
					}
					zip.putNextEntry(new ZipEntry(kind.getFileName()));
					builder.writeTo(zip);
					zip.closeEntry();
					count += rows.size();
				}
			}
		} catch (IOException | at.draverel.toolkit.xml.SerializeException exc) {
			throw new InitializationException(exc, "Could not export to %s: %s", file, exc.getMessage());
		} finally {
			// Nothing is written through this transaction, so it is rolled back whether or not the
			// export succeeded.
			transaction.rollback();
		}
		logger.info("Exported %d rows to %s", count, file);
	}

	private List<List<String>> export(Kind kind, Transaction<?> transaction) throws DatasetException, at.draverel.toolkit.xml.SerializeException {
		List<List<String>> rows = new ArrayList<List<String>>();
		switch (kind) {
		case ARTICLE:
			for (Article article : level1.getDataset(Article.class).queryAll(transaction)) {
				List<String> row = new ArrayList<String>();
				row.add(article.getArticleNumber().toString());
				TreeSet<String> gtins = new TreeSet<String>();
				for (Gtin gtin : article.getGtins()) {
					gtins.add(gtin.toString());
				}
				// All GTINs share one cell, sorted and joined by commas, and each custom field
				// then gets its own key=value cell, so article rows vary in length. For example,
				// GTINs 222 and 111 with field color=red give "111,222" then "color=red".
				row.add(StringUtils.join(gtins, ","));
				for (Map.Entry<String, String> field : article.getFields().entrySet()) {
					row.add(field.getKey() + "=" + field.getValue());
				}
				rows.add(row);
			}
			break;
		case MATCHING:
			for (Matching matching : level1.getDataset(Matching.class).queryAll(transaction)) {
				rows.add(row(matching.getLabelId(), matching.getArticleNumber(), matching.getTemplate()));
			}
			break;
		case TAG:
			for (Tag tag : level1.getDataset(Tag.class).queryAll(transaction)) {
				rows.add(row(tag.getName()));
			}
			break;
		case LICENCE:
			for (Licence licence : level1.getDataset(Licence.class).queryAll(transaction)) {
				rows.add(row(licence.getComment(), licence.getKey()));
			}
			break;
		case LABEL_REGISTRATION:
			for (LabelRegistration registration : level1.getDataset(LabelRegistration.class).queryAll(transaction)) {
				rows.add(row(registration.getCode(), TagUtils.format(registration.getTags())));
			}
			break;
		case UNLOCK_CODE:
			for (UnlockCodeRecord unlockCode : level1.getDataset(UnlockCodeRecord.class).queryAll(transaction)) {
				// Each record is converted back to an UnlockCode and written as one cell holding
				// the text from toBase58.
				rows.add(row(unlockCode.toUnlockCode().toBase58()));
			}
			break;
		case ACCESS_POINT_CONFIGURATION:
			for (AccessPointConfiguration ap : level1.getDataset(AccessPointConfiguration.class).queryAll(transaction)) {
				// Nine cells in column order; a missing channel or any other null becomes an empty
				// cell.
				rows.add(row(ap.getAccessPointId(), ap.getAddress(), ap.getPort(), ap.isSsl(), ap.getHostName(), ap.getSubnetMask(), ap.getGateway(),
						ap.getDns(), ap.getChannel()));
			}
			break;
		case CONFIGURATION:
			for (Configuration configuration : level1.getConfigurationDataset().queryAll(transaction)) {
				rows.add(row(configuration.getName(), configuration.getValue()));
			}
			break;
		// REGISTRATION_CODE lands here and yields no rows, so no registrationcodes.csv is written.
		default:
			// registration codes are exported with the label registrations
		}
		return rows;
	}

	private static List<String> row(Object... values) {
		List<String> row = new ArrayList<String>();
		for (Object value : values) {
			// Nulls become empty cells and everything else its toString; row(5, null, true) gives
			// "5", "", "true".
			row.add(value != null ? value.toString() : "");
		}
		return row;
	}
}
