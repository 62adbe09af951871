/*
 * Runs an FTP server in process with one user whose home is a temporary directory. It pushes files
 * through the toolkit's exporters and pulls them back through its importers, checking the bytes on
 * both sides and which remote files get deleted. One test covers a file list upload, a pattern
 * import that deletes what it downloaded, a repeat import that skips known names, and a zipped
 * JAXB document round trip. An Ftplet refuses downloads of names starting with broken, so each
 * import also meets a failed transfer.
 */
import static org.junit.jupiter.api.Assertions.*;

import at.draverel.toolkit.ftp.FtpConnection;
import at.draverel.toolkit.ftp.FtpConnectionWrapper;
import at.draverel.toolkit.ftp.exporter.FileListFtpExporter;
import at.draverel.toolkit.ftp.exporter.MarshallerFtpExporter;
import at.draverel.toolkit.ftp.importer.DocumentFtpImporter;
import at.draverel.toolkit.ftp.importer.PatternFtpImporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** FTP export and import against an FTP server started in-process on loopback. */
class FtpTransferTest {

	@TempDir
	Path dir;

	@XmlRootElement(name = "note")
	public static class Note {
		public String text = "milk";
	}

	/** The server refuses to send files named broken*: a failed download. */
	static FtpServer start(Path root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Port 0 lets the system pick a free port; the test reads it back from the listener after
		// start.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("esl");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		// WritePermission lets the user upload and delete; without it the uploads and the
		// deletions checked below fail.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		factory.getFtplets().put("refuse", new DefaultFtplet() {
			@Override
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws IOException, org.apache.ftpserver.ftplet.FtpException {
				// Reply 550 with SKIP ends the download command before any data is sent, so the
				// client sees a failed transfer.
				if (!request.getArgument().startsWith("broken")) return FtpletResult.DEFAULT;
				session.write(new DefaultFtpReply(550, "refused"));
				return FtpletResult.SKIP;
			}
		});
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void exportsAndImportsTwoFilesDeletingOnlyWhatWasDownloaded() throws Exception {
		Path root = Files.createDirectories(dir.resolve("server"));
		Files.createDirectories(root.resolve("in"));
		Files.createDirectories(root.resolve("xml"));
		FtpServer server = start(root);
		try {
			int port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
			FtpConnection connection = new FtpConnection("127.0.0.1", port, 5000, "esl", "secret");
			byte[] text = "1;milk\n2;bread\n".getBytes();
			// These bytes include a zero byte, a 255 byte, and CR and LF in both orders, so an
			// ASCII-mode transfer that rewrote line endings would fail the byte comparison.
			byte[] binary = { 0, 13, 10, 13, (byte) 255, 10 };
			Path a = Files.write(dir.resolve("a.csv"), text);
			Path b = Files.write(dir.resolve("b.bin"), binary);

			FtpConnectionWrapper.doFtpAction(new FileListFtpExporter(connection, "in", List.of(a.toFile(), b.toFile()), false, "records", 2), true);
			assertArrayEquals(text, Files.readAllBytes(root.resolve("in/a.csv")));
			assertArrayEquals(binary, Files.readAllBytes(root.resolve("in/b.bin")));

			Files.write(root.resolve("in/broken.csv"), text);
			Path out = dir.resolve("out");
			PatternFtpImporter importer = new PatternFtpImporter(connection, "in", ".*\\.(csv|bin)", out.toString(), false, true, true);
			FtpConnectionWrapper.doFtpAction(importer, true);
			// broken.csv matches the pattern but is refused, so only two files count as imported;
			// it must stay on the server and be absent locally.
			assertEquals(2, importer.getImportedFiles());
			assertArrayEquals(text, Files.readAllBytes(out.resolve("a.csv")));
			assertArrayEquals(binary, Files.readAllBytes(out.resolve("b.bin")));
			assertFalse(Files.exists(root.resolve("in/a.csv")));
			assertFalse(Files.exists(root.resolve("in/b.bin")));
			assertTrue(Files.exists(root.resolve("in/broken.csv")));
			assertFalse(Files.exists(out.resolve("broken.csv")));

			// a name already downloaded is skipped and stays on the server
			Files.write(root.resolve("in/a.csv"), binary);
			importer.importFromFtp();
			// The new a.csv has binary content, so the unchanged local file shows it was not
			// fetched again.
			assertEquals(0, importer.getImportedFiles());
			assertArrayEquals(text, Files.readAllBytes(out.resolve("a.csv")));
			assertTrue(Files.exists(root.resolve("in/a.csv")));

			// zipped XML out and back as a document; the refused file is not deleted
			FtpConnection deleting = new FtpConnection("127.0.0.1", port, 5000, "esl", "secret", true);
			// The exporter's output must land as note.xml.zip, which the import pattern below
			// matches.
			new MarshallerFtpExporter(deleting, "xml", "note.xml", JAXBContext.newInstance(Note.class).createMarshaller(), new Note(), true, "note").exportToFtp();
			Files.write(root.resolve("xml/broken.xml.zip"), text);
			DocumentFtpImporter documents = new DocumentFtpImporter(deleting, "xml", ".*\\.xml\\.zip", true, "notes");
			documents.importFromFtp();
			// Documents are keyed by the name without the .zip suffix.
			Document note = documents.getImportedDocuments().get("note.xml");
			assertEquals("milk", note.getDocumentElement().getTextContent());
			assertEquals(1, documents.getImportedDocuments().size());
			// With the deleting connection, the archive that was read is removed while the refused
			// one stays.
			assertFalse(Files.exists(root.resolve("xml/note.xml.zip")));
			assertTrue(Files.exists(root.resolve("xml/broken.xml.zip")));
		} finally {
			server.stop();
		}
	}
}
