/*
 * Each test loads a Level1Server through ServerFactory on its own named Derby database in a fresh
 * temporary directory. The first test imports CSV files, each one chosen by its file name, and
 * checks that two malformed ones are refused. It exports everything to a zip, imports that zip
 * into a new database and exports again, demanding byte-equal entries. The second test inserts two
 * label events straight into the table, then reloads the same database with cleanup on and reads
 * back what is left.
 */
package at.draverel.esl.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.custom.ConnectorConfiguration;
import at.draverel.esl.custom.ServerStartupSettings;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.maintenance.CompressType;
import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceOptions;
import at.draverel.toolkit.InitializationException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Import of the importers' CSV files into the datasets and export in the same form.
 */
class DataExchangeTest {

    /**
     * An instance field, so JUnit gives each test method a new directory.
     */
    @TempDir
    Path dir;

    private Level1Server load(String name) throws Throwable {
        // Plain load with both maintenance flags false and no compress type; the cleanup test
        // passes true as the second flag.
        return load(name, new DatabaseMaintenanceOptions(false, false, null));
    }

    private Level1Server load(String name, DatabaseMaintenanceOptions options) throws Throwable {
        ServerStartupSettings settings = new ServerStartupSettings(new ConnectorConfiguration("/xsl/server-level1.xsl"), 1, 0,
                options, Collections.emptyList(), null, null);
        return new ServerFactory(settings).loadServer(ServerTest.databaseConfig(dir, name).toFile());
    }

    private static Map<String, byte[]> entries(File zip) throws Exception {
        // Sorted by entry name, with each entry read fully into bytes, so two exports can be
        // compared by name and content.
        Map<String, byte[]> entries = new TreeMap<String, byte[]>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                entries.put(entry.getName(), file.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    private File write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    @Test
    void exportOfImportedFilesImportsIntoTheSameRows() throws Throwable {
        File first = dir.resolve("first.zip").toFile();
        File second = dir.resolve("second.zip").toFile();
        Level1Server server = load("a");
        try {
            // The file is named Articles-1.csv but comes back as articles.csv, and the row ending
            // formula==A1 is exported unchanged.
            server.importData(write("Articles-1.csv", "4711;4001234567890,4001234567891;name=Apple;price=1.99\n4712;;name=Pear\n4713;;formula==A1\n"));
            // Rows of three, two and one fields: in the export the trailing empty field of the
            // A1000002 row is dropped, and the lone B3000001 gains a trailing ';'.
            server.importData(write("labelregistrations.csv", "LSZWffwPcnQ;fruit,offer\nA1000002;fruit;\nB3000001\n"));
            server.importData(write("unlockcodes.csv", "8oxjHhhzeZFX3KH52gtj9bAd88r98R\n"));
            // A matchings row with only two fields is refused, with a message that ends in the
            // file-format error.
            InitializationException shortRow = assertThrows(InitializationException.class,
                    () -> server.importData(write("matchings.csv", "B3000001;4711\n")));
            assertTrue(shortRow.getMessage().endsWith("Invalid file format"), shortRow.getMessage());
            assertThrows(InitializationException.class, () -> server.importData(write("prices.csv", "4711;1.99\n")));
            server.exportData(first);
        } finally {
            // In finally, so the service stops even when an import or an assertion fails.
            server.shutdownService();
        }
        Map<String, byte[]> exported = entries(first);
        // Imported with LF line ends, exported with CRLF.
        assertEquals("4711;4001234567890,4001234567891;name=Apple;price=1.99\r\n4712;;name=Pear\r\n4713;;formula==A1\r\n",
                new String(exported.get("articles.csv")));
        assertEquals("LSZWffwPcnQ;fruit,offer\r\nA1000002;fruit\r\nB3000001;\r\n", new String(exported.get("labelregistrations.csv")));
        assertEquals("8oxjHhhzeZFX3KH52gtj9bAd88r98R\r\n", new String(exported.get("unlockcodes.csv")));

        Level1Server fresh = load("b");
        try {
            fresh.importData(first);
            fresh.exportData(second);
        } finally {
            fresh.shutdownService();
        }
        Map<String, byte[]> again = entries(second);
        // Compares the entry names first, then each entry byte for byte, with its name as the
        // failure message.
        assertEquals(exported.keySet(), again.keySet());
        for (String name : exported.keySet()) {
            assertArrayEquals(exported.get(name), again.get(name), name);
        }
    }

    @Test
    void cleanupDeletesOnlyRecordsOlderThanTheRetentionTime() throws Throwable {
        Level1Server server = load("c");
        Transaction<?> transaction = server.level1.getTransactionSupplier().newTransaction();
        // Two events dated 40 days and 1 day before now; the text records the age, giving "40 days
        // ago" and "1 days ago".
        for (int days : new int[] {40, 1}) {
            ((Session) transaction.getSession()).createNativeQuery("INSERT INTO LABEL_EVENT (LABEL_ID, RECORD_TIME, EVENT_TEXT) VALUES (?, ?, ?)")
                    .setParameter(1, "B3000001").setParameter(2, new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)))
                    .setParameter(3, days + " days ago").executeUpdate();
        }
        transaction.commit();
        // Commits, then stops the service before database c is loaded again with cleanup on.
        server.shutdownService();

        // Second flag true and in-place compression; for the assertion to pass, the retention time
        // must lie between one and forty days.
        Level1Server cleaned = load("c", new DatabaseMaintenanceOptions(false, true, CompressType.INPLACE));
        try {
            transaction = cleaned.level1.getTransactionSupplier().newTransaction();
            assertEquals(Collections.singletonList("1 days ago"), ((Session) transaction.getSession())
                    .createNativeQuery("SELECT EVENT_TEXT FROM LABEL_EVENT").list());
            // Rolled back, as the transaction only read.
            transaction.rollback();
        } finally {
            cleaned.shutdownService();
        }
    }
}
