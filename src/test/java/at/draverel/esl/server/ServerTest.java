/*
 * Starts the service the way its users do and checks it from outside. The service wrapper entry
 * gets a port, a database and an imported settings file, and is then probed over HTTP with basic
 * authentication. Server.main runs maintenance while its standard output is captured, and a
 * separate JVM is given an unknown option. The other server tests also use databaseConfig, to give
 * each named Derby database its own properties file.
 */
package at.draverel.esl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import at.draverel.toolkit.info.Info;
import joptsimple.OptionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The core service as its users start it: service wrapper start with web service, scheduler and
 * dashboard; maintenance run; a wrong option.
 */
class ServerTest {

    /**
     * Static, so one directory serves the whole class; the tests keep apart by database name.
     */
    @TempDir
    static Path dir;

    private static final HttpClient client = HttpClient.newHttpClient();

    static Path databaseConfig(Path dir, String name) throws Exception {
        Path config = dir.resolve(name + ".properties");
        // create=true lets Derby create the database on first connect, and backslashes become
        // slashes so a Windows path such as C:\t\x gives the URL path C:/t/x.
        Files.writeString(config, "hibernate.connection.url=jdbc:derby:" + dir.resolve(name).toString().replace('\\', '/') + ";create=true\n");
        return config;
    }

    private static HttpResponse<String> get(int port, String path, boolean credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (credentials) {
            // Basic authentication sends the Base64 of the user:password pair; without it the
            // scheduler answers 401.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String executions(String scheduling, String job) {
        // Finds the executionCount attribute followed, within the same tag, by the job's name and
        // returns its digits: for <job executionCount="3" name="X"> and job X it gives "3". The
        // [^>]* part keeps the match from running into the next tag.
        Matcher matcher = Pattern.compile("executionCount=\"(\\d+)\"[^>]*name=\"" + job + "\"").matcher(scheduling);
        assertTrue(matcher.find(), scheduling);
        return matcher.group(1);
    }

    @Test
    void serviceWrapperStartServesSchedulerAndDashboard() throws Exception {
        int port;
        // Port 0 picks a free port, which is released again before the service binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path settings = dir.resolve("configurations.csv");
        // Schedules both jobs to fire each second and switches the cleanup job off.
        Files.writeString(settings, "batteryClassificationJobSchedule;* * * * * ?\ndatabaseCleanupJobSchedule;* * * * * ?\n"
                + "databaseCleanupJobEnabled;false\n");
        ServerServiceStarter.windowsService(new String[] {"--port", String.valueOf(port), "--database-config",
                databaseConfig(dir, "started").toString(), "--import", settings.toString()});
        // The wrapper start must have set the headless property.
        assertEquals("true", System.getProperty("java.awt.headless"));

        assertEquals(401, get(port, "/service/scheduler/scheduling.xml", false).statusCode());
        // With credentials, an unknown service path gives 404 rather than 401.
        assertEquals(404, get(port, "/service/none.xml", true).statusCode());
        String scheduling = get(port, "/service/scheduler/scheduling.xml", true).body();
        for (String job : new String[] {"BatteryClassificationJob", "DatabaseCleanupJob", "DatabaseCompressionJob", "DatabaseStatisticsJob"}) {
            assertTrue(scheduling.contains("name=\"" + job + "\""), scheduling);
        }
        // The statistics job has not run before it is triggered.
        assertEquals("0", executions(scheduling, "DatabaseStatisticsJob"));

        assertTrue(get(port, "/service/scheduler/trigger/DatabaseStatisticsJob.xml", true).body()
                .contains("Job DatabaseStatisticsJob triggered for execution"));
        // Polls up to 50 times at 200 ms, about ten seconds in all, fetching a fresh scheduling
        // page each time.
        for (int i = 0; i < 50 && executions(scheduling, "DatabaseStatisticsJob").equals("0"); i++) {
            Thread.sleep(200);
            scheduling = get(port, "/service/scheduler/scheduling.xml", true).body();
        }
        assertEquals("1", executions(scheduling, "DatabaseStatisticsJob"));
        assertTrue(scheduling.contains("Database size:"), scheduling);
        // every second: the enabled job runs, the disabled one is skipped
        assertTrue(Integer.parseInt(executions(scheduling, "BatteryClassificationJob")) >= 1, scheduling);
        assertEquals("0", executions(scheduling, "DatabaseCleanupJob"));

        String details = get(port, "/service/scheduler/details/DatabaseCleanupJob.xml", true).body();
        // The details keep the imported schedule apart from the default one, 0 0 2 * * ?.
        assertTrue(details.contains("enabled=\"false\"") && details.contains("schedule=\"* * * * * ?\"")
                && details.contains("scheduleDefault=\"0 0 2 * * ?\""), details);

        String dashboard = get(port, "/service/dashboard/index.html", true).body();
        for (String widget : new String[] {"Database", "Device", "Licences", "Plugins", "<hr>", "Labels", "Update status",
                "Labels on access points", "Service scheduling"}) {
            // Names are matched as h2 headings, so Labels must appear as <h2>Labels</h2>; entries
            // starting with '<', here <hr>, are matched as they stand.
            assertTrue(dashboard.contains(widget.startsWith("<") ? widget : "<h2>" + widget + "</h2>"), widget);
        }
        assertTrue(dashboard.contains("<th>DatabaseStatisticsJob</th><td>true</td><td>false</td>"), dashboard);
    }

    @Test
    void maintenanceRunPrintsItsMessageAndEnds() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so nothing printed stays buffered; the old stream is restored in
        // finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Server.main(new String[] {"--shutdown-service", "--cleanup-database", "--compress-database", "full", "--database-config",
                    databaseConfig(dir, "maintained").toString()});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Database maintenance finished, database cleaned up, database compressed (full); shutting down service"),
                printed.toString());
    }

    @Test
    void wrongOptionEndsWithExitCodeOne() throws Exception {
        // Runs in its own JVM with the test class path, so its exit code and merged output can be
        // read.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Server.class.getName(), "--bogus").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("bogus is not a recognized option"), output);
        // a word that is neither an option nor its value, here a misspelt compression type
        assertThrows(OptionException.class, () -> new ServerOptionParser(new String[] {"--compress-database", "ful"}, Info.load(Server.class), "Server", 1));
    }
}
