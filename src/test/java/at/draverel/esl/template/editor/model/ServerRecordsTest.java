package at.draverel.esl.template.editor.model;

import static org.junit.jupiter.api.Assertions.*;

import at.draverel.esl.core.Page;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.esl.service.ServiceClient;
import at.draverel.esl.tasks.BinaryImageTask;
import at.draverel.esl.tasks.Task;
import at.draverel.esl.type.TaskOrder;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.InitializationException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.eslserver.EslServer;

/** The editor's server records, label list and images sent to labels, against the ESL server stand-in. */
class ServerRecordsTest {

	@TempDir
	Path dir;
	EslServer server;

	@AfterEach
	void stop() {
		if (server != null) server.stop();
	}

	ServiceAddress start(String articles) throws Exception {
		Files.writeString(dir.resolve("labels.csv"),
				"labelId;tags;connectionStatus\nB2000001;Fruit;ONLINE\nB2000002;Fruit,Aisle 1;OFFLINE\nB1000001;Dairy;ONLINE\n");
		Files.writeString(dir.resolve("articles.csv"), "articleNumber;gtins;Name;Price\n" + articles);
		server = new EslServer(0, dir.resolve("labels.csv"), "admin", "admin");
		return ServiceAddress.fromString("http://127.0.0.1:" + server.getPort());
	}

	static String name(XMLRecordInterface record) {
		return record.getDocument().getElementsByTagName("Name").item(0).getTextContent();
	}

	@Test
	void recordsPagedLabelsListedImagesSent() throws Exception {
		ServiceAddress address = start("1;4006381333931;Apples;2.49\n2;;Pears;1.99\n3;;Plums;3.10\n");
		XMLServerRecordsContainer records = new XMLServerRecordsContainer(address, new SimpleTemplateModel());
		assertEquals(3, records.getTotalRecordsCount());
		assertEquals("1 (127.0.0.1:" + server.getPort() + ")", records.getCurrentRecord().getId());
		assertEquals("Apples", name(records.getCurrentRecord()));
		assertEquals("4006381333931", records.getCurrentRecord().getDocument().getElementsByTagName("Gtin").item(0).getTextContent());
		assertEquals("Pears", name(records.getNextRecord()));
		assertEquals("Plums", name(records.getLastRecord()));
		assertNull(records.getNextRecord());
		assertEquals("Plums", name(records.getLastRecord()));
		assertEquals("Apples", name(records.getFirstRecord()));

		ServiceClient client = new ServiceClient(address.getHost(), address.getPort(), address.useSSL());
		client.setCredentials("admin", "admin");
		Collection<LabelInfo> labels = client.queryLabelInfo();
		assertEquals(3, labels.size());
		List<Task> tasks = new ArrayList<>();
		BufferedImage image = new BufferedImage(296, 152, BufferedImage.TYPE_INT_RGB);
		for (LabelInfo label : labels) {
			if (label.getTags().contains("Fruit")) {
				tasks.add(new BinaryImageTask(label.getLabelId(), TaskPriority.DEFAULT, 0, true, image, Page.DEFAULT, false));
			}
		}
		int[] submitted = new int[1];
		client.sendTasks(new TaskOrder("Sent from template editor", 0, tasks), (transaction, count) -> submitted[0] = count);
		assertEquals(2, submitted[0]);
		assertEquals(2, server.getImages().size());
		BufferedImage received = ImageIO.read(new ByteArrayInputStream(server.getImages().get("B2000002")));
		assertEquals(296, received.getWidth());
		assertEquals(152, received.getHeight());
	}

	@Test
	void failedFetchesReportedNotThrown() throws Exception {
		// A server without articles: the first fetch fails into the model's status, and adding a
		// listener no longer throws a NullPointerException.
		ServiceAddress address = start("");
		SimpleTemplateModel model = new SimpleTemplateModel();
		XMLServerRecordsContainer records = new XMLServerRecordsContainer(address, model);
		assertFalse(records.hasRecords());
		assertNull(records.getCurrentRecord());
		records.addRecordListener(new XMLRecordContainerListener() {
			public void recordAdded(String id) { fail("no record"); }
			public void recordRemoved(String id) {}
			public void allRecordsRemoved() {}
		});
		assertTrue(model.getStatus().getElements().stream().anyMatch(e -> e instanceof ExceptionElement));

		// A wrong address or wrong credentials fail the construction with the server's message.
		InitializationException wrongPort = assertThrows(InitializationException.class, () -> new XMLServerRecordsContainer(
				ServiceAddress.fromString("http://127.0.0.1:" + (server.getPort() == 1 ? 2 : 1)), model));
		assertTrue(wrongPort.getMessage().contains("Connection refused"), wrongPort.getMessage());
		ServiceClient stranger = new ServiceClient(address.getHost(), address.getPort(), false);
		stranger.setCredentials("admin", "wrong");
		assertTrue(assertThrows(Exception.class, stranger::queryLabelInfo).getMessage().contains("401"));
	}

	@Test
	void addressCredentialsUsed() throws Exception {
		start("1;;Apples;2.49\n");
		server.stop();
		server = new EslServer(0, dir.resolve("labels.csv"), "editor", "secret");
		XMLServerRecordsContainer records = new XMLServerRecordsContainer(
				ServiceAddress.fromString("http://editor:secret@127.0.0.1:" + server.getPort()), new SimpleTemplateModel());
		assertEquals("Apples", name(records.getCurrentRecord()));
	}
}
