package at.draverel.toolkit.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.toolkit.InitializationException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Imports article rows ("number;name") through the record import framework, as a program that
 * plugs its own handler, report and configuration into it does.
 */
class RecordImportTest {

    enum Outcome {
        IMPORTED, REJECTED
    }

    static class Report extends AbstractImportReport<String, Outcome> {
        @Override
        protected List<String> statusToRecord(String value, Outcome status) {
            return Arrays.asList(value, status.name());
        }
    }

    static class Configuration extends CsvConfiguration {
        Configuration(PropertiesConfiguration properties) throws InitializationException {
            super(properties);
        }

        @Override
        protected void validate() {
        }

        @Override
        protected StringBuilder toString(StringBuilder builder) {
            return builder;
        }
    }

    private final List<String> imported = new ArrayList<>();

    private final ImportRecordHandler<Report> handler = (record, report) -> {
        if (record.length == 2 && record[0].matches("\\d+")) {
            imported.add(record[0] + "=" + record[1]);
            report.addStatus(record[0], Outcome.IMPORTED);
        } else {
            report.addStatus(record[0], Outcome.REJECTED);
        }
    };

    private static Configuration configuration(Object... keysAndValues) throws InitializationException {
        PropertiesConfiguration properties = new PropertiesConfiguration();
        properties.setDelimiterParsingDisabled(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new Configuration(properties);
    }

    private static String reportOf(Path directory, String prefix) throws Exception {
        try (var files = Files.list(directory)) {
            Path report = files.filter(p -> p.getFileName().toString().startsWith(prefix + "_report_")).findFirst()
                    .orElseThrow();
            return Files.readString(report);
        }
    }

    @Test
    void csvFileIsImportedReportedAndDeleted(@TempDir Path directory) throws Exception {
        Files.writeString(directory.resolve("articles.csv"), "number;name\n4711;Soap\nx;broken\n4712;Brush\n");
        Files.writeString(directory.resolve("notes.txt"), "1;not an import file\n");
        Configuration configuration = configuration("directory", directory.toString(), "filePattern", ".*\\.csv",
                "skipHeaderLine", "true", "deleteFileAfterImport", "true", "writeImportReport", "true");

        new FileRecordImport<>(new AbstractCsvRecordReader<Report>(handler, configuration) {
            @Override
            public Report createNewReport() {
                return new Report();
            }
        }, configuration).importRecords();

        assertEquals(Arrays.asList("4711=Soap", "4712=Brush"), imported);
        assertFalse(Files.exists(directory.resolve("articles.csv")));
        assertTrue(Files.exists(directory.resolve("notes.txt")));
        assertEquals("4711;IMPORTED\r\nx;REJECTED\r\n4712;IMPORTED\r\n", reportOf(directory, "articles"));
    }

    @Test
    void xmlFileIsConvertedImportedAndMoved(@TempDir Path directory) throws Exception {
        Path done = directory.resolve("done");
        Path stylesheet = directory.resolve("import.xsl");
        Files.writeString(stylesheet, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\" encoding=\"UTF-8\"/>"
                + "<xsl:template match=\"/\"><xsl:for-each select=\"//article\">"
                + "<xsl:value-of select=\"@number\"/>;<xsl:value-of select=\"name\"/><xsl:text>&#10;</xsl:text>"
                + "</xsl:for-each></xsl:template></xsl:stylesheet>");
        Path in = Files.createDirectory(directory.resolve("in"));
        Files.writeString(in.resolve("articles.xml"), "<articles><article number=\"17\"><name>Kaffee ö</name></article>"
                + "<article number=\"18\"><name>Tee</name></article></articles>", StandardCharsets.UTF_8);
        Configuration configuration = configuration("directory", in.toString(), "filePattern", ".*\\.xml",
                "format", "xml", "conversionStylesheet", stylesheet.toString(), "moveFileAfterImport", "true",
                "moveDirectory", done.toString(), "writeImportReport", "true");

        new FileRecordImport<>(new AbstractXmlRecordReader<Report>(handler, configuration) {
            @Override
            public Report createNewReport() {
                return new Report();
            }
        }, configuration).importRecords();

        assertEquals(Arrays.asList("17=Kaffee ö", "18=Tee"), imported);
        assertFalse(Files.exists(in.resolve("articles.xml")));
        assertTrue(Files.exists(done.resolve("articles.xml")));
        assertEquals("17;IMPORTED\r\n18;IMPORTED\r\n", reportOf(in, "articles"));
    }

    @Test
    void ftpFileIsImportedDeletedAndReportUploaded(@TempDir Path home) throws Exception {
        Path in = Files.createDirectory(home.resolve("in"));
        Files.writeString(in.resolve("articles.csv"), "100;Milk\r\n101;Bread\r\n");
        int port = 21721;
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassivePorts("21722-21730");
        dataConnection.setPassiveAddress("127.0.0.1");
        listenerFactory.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("importer");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Arrays.asList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            Configuration configuration = configuration("source", "ftp", "ftpHost", "127.0.0.1", "ftpPort",
                    String.valueOf(port), "ftpLogin", "importer", "ftpPassword", "secret", "directory", "in",
                    "filePattern", ".*\\.csv", "deleteFileAfterImport", "true", "writeImportReport", "true");
            new FtpRecordImport<>(new AbstractCsvRecordReader<Report>(handler, configuration) {
                @Override
                public Report createNewReport() {
                    return new Report();
                }
            }, configuration).importRecords();
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList("100=Milk", "101=Bread"), imported);
        assertFalse(Files.exists(in.resolve("articles.csv")));
        // ASCII-mode FTP stores the report with the server's own line ends
        assertEquals("100;IMPORTED\n101;IMPORTED\n", reportOf(in, "articles").replace("\r\n", "\n"));
    }
}
