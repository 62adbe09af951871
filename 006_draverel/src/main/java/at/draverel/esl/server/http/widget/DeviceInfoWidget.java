/*
 * Describes the host in one table: name, system, Java runtime, processors, heap memory, process
 * uptime and disk space. The disk figures are taken from the folder that holds the database
 * directory, and the used percent comes from the cleanup strategy.
 */
package at.draverel.esl.server.http.widget;

import at.draverel.esl.custom.impl.Level1Implementation;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.time.Duration;

import org.w3c.dom.Element;

/**
 * The machine the service runs on: host, system, Java, processors, memory, uptime and free disk space.
 */
public class DeviceInfoWidget implements WidgetInterface {

	private final Level1Implementation level1;

	public DeviceInfoWidget(Level1Implementation level1) {
		this.level1 = level1;
	}

	@Override
	public String getTitle() {
		return "Device";
	}

	@Override
	public void render(Element container) throws Exception {
		Runtime runtime = Runtime.getRuntime();
		// getAbsoluteFile makes sure a relative database path still has a parent folder to ask
		// about disk space.
		File databaseDisk = level1.getDatabaseDirectory().getAbsoluteFile().getParentFile();
		Element table = WidgetInterface.append(container, "table", null);
		WidgetInterface.row(table, "Host", InetAddress.getLocalHost().getHostName());
		WidgetInterface.row(table, "System", String.format("%s %s (%s)", System.getProperty("os.name"), System.getProperty("os.version"),
				System.getProperty("os.arch")));
		// Falls back to java.version when the runtime property is not set.
		WidgetInterface.row(table, "Java", System.getProperty("java.runtime.version", System.getProperty("java.version")));
		WidgetInterface.row(table, "Processors", runtime.availableProcessors());
		// Shifting by 20 divides by 1,048,576: 3,145,728 used bytes show as 3 MB; memory used is
		// total heap minus free heap.
		WidgetInterface.row(table, "Memory", String.format("%d MB used of %d MB", (runtime.totalMemory() - runtime.freeMemory()) >> 20,
				runtime.maxMemory() >> 20));
		// 3,723,456 ms gives PT1H2M3.456S, withNanos(0) drops the fraction to PT1H2M3S, and
		// cutting "PT" and lowering gives "1h2m3s".
		WidgetInterface.row(table, "Uptime", Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime()).withNanos(0).toString()
				.substring(2).toLowerCase());
		WidgetInterface.row(table, "Disk space", String.format("%d MB free of %d MB (%d%% used)", databaseDisk.getUsableSpace() >> 20,
				databaseDisk.getTotalSpace() >> 20, level1.getCleanupStrategy().getDiskUsagePercent()));
	}
}
