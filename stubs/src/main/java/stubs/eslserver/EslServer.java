/*
 * Stand-in for the ESL server's web service as its clients call it: the calendar-sync service (001_wep
 * WePClient) and the template editor (005 ServiceClient, WebserviceDatasetRegistry). Calls served:
 *   GET  /service/labelinfo  label info as XML, built from the label file given at start (read at each
 *                            request); the query parameter "tag" keeps only the labels carrying that tag
 *   POST /service/task       a task order (XML); it is checked to be well-formed, kept and logged; the PNG
 *                            of each <ImageTask labelId=".."> (base64) is checked and kept per label
 *   GET  /service/task       the task orders received so far
 *   GET  /service/image/<label id>.png  the last image sent to the label
 *   GET  /service/status     service status; with an article file, the record class ArticleRecord and
 *                            its custom fields
 *   GET  /service/dataset/ArticleRecord?page=N&recordsPerPage=K  a page of the articles with the page count
 * Basic authentication is required when a user is given at start.
 *
 * Label file: lines starting with '#' and blank lines are skipped; the first line names the columns
 * (separated by ';'), each further line is one label. Each column becomes an element of <LabelInfo>;
 * the column "tags" holds comma-separated tags.
 * Article file: "articles.csv" beside the label file, in the same form. The columns "articleNumber" and
 * "gtins" (comma-separated) are fixed; every further column is a custom field.
 */
package stubs.eslserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EslServer {

	/** Answers a request with status and body. */
	private interface Handler {
		Response handle(HttpExchange ex) throws Exception;
	}

	private static class Response {
		final int status;
		final String contentType;
		final byte[] body;

		Response(int status, String contentType, String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private static final String XML = "application/xml; charset=UTF-8";

	private final HttpServer server;
	private final Path labelFile;
	private final String authorization;
	private final List<String> taskOrders = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();

	public EslServer(int port, Path labelFile, String user, String password) throws IOException {
		this.labelFile = labelFile;
		this.authorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route("/service/labelinfo", this::labelInfo);
		route("/service/task", this::task);
		route("/service/image/", this::image);
		route("/service/status", this::status);
		route("/service/dataset/", this::dataset);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: EslServer <port> <label file> [<user> <password>]");
			System.exit(1);
		}
		EslServer server = new EslServer(Integer.parseInt(args[0]), Paths.get(args[1]), args.length == 4 ? args[2] : null,
				args.length == 4 ? args[3] : null);
		System.out.println("ESL server stand-in on http://127.0.0.1:" + server.getPort() + "/service/, labels from "
				+ args[1] + (args.length == 4 ? ", Basic authentication as " + args[2] : ""));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The task orders received so far, as sent. */
	public List<String> getTaskOrders() {
		return taskOrders;
	}

	/** The last image (PNG) sent to each label. */
	public Map<String, byte[]> getImages() {
		return images;
	}

	/** Serves a path (and the paths below it) through the handler, after the authentication check. */
	private void route(String path, Handler handler) {
		server.createContext(path, ex -> {
			Response response;
			if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ESL server\"");
				response = new Response(401, "text/plain", "Unauthorized");
			} else {
				try {
					response = handler.handle(ex);
				} catch (Exception e) {
					response = new Response(500, "text/plain", e.toString());
				}
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + response.status);
			byte[] bytes = response.body;
			ex.getResponseHeaders().set("Content-Type", response.contentType);
			ex.sendResponseHeaders(response.status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> values = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The rows of the label file, each as column name to value. */
	private List<Map<String, String>> readLabels() throws IOException {
		return readRows(labelFile, null);
	}

	/** The rows of a file as column name to value; the column names are added to the list if given. */
	private static List<Map<String, String>> readRows(Path file, List<String> columnNames) throws IOException {
		List<Map<String, String>> labels = new ArrayList<>();
		String[] columns = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] values = line.split(";", -1);
			if (columns == null) {
				columns = values;
				for (String column : columnNames == null ? new String[0] : columns) {
					columnNames.add(column.trim());
				}
				continue;
			}
			Map<String, String> label = new HashMap<>();
			for (int i = 0; i < columns.length; i++) {
				label.put(columns[i].trim(), i < values.length ? values[i].trim() : "");
			}
			labels.add(label);
		}
		return labels;
	}

	private Response labelInfo(HttpExchange ex) throws IOException {
		String tag = query(ex).get("tag");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LabelInfoList>\n");
		for (Map<String, String> label : readLabels()) {
			if (tag != null && !Arrays.asList(label.getOrDefault("tags", "").split("\\s*,\\s*")).contains(tag)) {
				continue;
			}
			xml.append("  <LabelInfo>");
			label.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value))
					.append("</").append(name).append('>'));
			xml.append("</LabelInfo>\n");
		}
		return new Response(200, XML, xml.append("</LabelInfoList>\n").toString());
	}

	private Response task(HttpExchange ex) throws IOException {
		if ("GET".equals(ex.getRequestMethod())) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ReceivedTaskOrders>\n");
			taskOrders.forEach(order -> xml.append(order.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")).append('\n'));
			return new Response(200, XML, xml.append("</ReceivedTaskOrders>\n").toString());
		}
		if (!"POST".equals(ex.getRequestMethod())) {
			return new Response(405, "text/plain", "Method not allowed");
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim())
				: StandardCharsets.UTF_8;
		String body = new String(ex.getRequestBody().readAllBytes(), charset);
		Map<String, byte[]> received = new HashMap<>();
		try {
			NodeList imageTasks = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(body))).getElementsByTagName("ImageTask");
			for (int i = 0; i < imageTasks.getLength(); i++) {
				Element task = (Element) imageTasks.item(i);
				byte[] png = Base64.getMimeDecoder().decode(task.getTextContent().trim());
				if (ImageIO.read(new ByteArrayInputStream(png)) == null) {
					return new Response(400, "text/plain", "The image for label " + task.getAttribute("labelId")
							+ " is no image");
				}
				received.put(task.getAttribute("labelId"), png);
			}
		} catch (Exception e) {
			return new Response(400, "text/plain", "Task order is no well-formed XML: " + e.getMessage());
		}
		images.putAll(received);
		taskOrders.add(body);
		System.out.println("Task order #" + taskOrders.size() + " received (" + type + "):\n" + body);
		return new Response(200, XML, "<TaskOrderReceived number=\"" + taskOrders.size() + "\"/>");
	}

	private Response image(HttpExchange ex) {
		String name = ex.getRequestURI().getPath().substring("/service/image/".length());
		byte[] png = images.get(name.replaceFirst("\\.png$", ""));
		return png == null ? new Response(404, "text/plain", "No image was sent to label " + name)
				: new Response(200, "image/png", png);
	}

	private Path articleFile() {
		return labelFile.resolveSibling("articles.csv");
	}

	private Response status(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<service-status>\n");
		xml.append("  <property name=\"labels\">").append(readLabels().size()).append("</property>\n");
		if (Files.exists(articleFile())) {
			List<String> columns = new ArrayList<>();
			readRows(articleFile(), columns);
			xml.append("  <record-class name=\"ArticleRecord\">");
			for (String column : columns) {
				if (!column.equals("articleNumber") && !column.equals("gtins")) {
					xml.append("<custom-field>").append(escape(column)).append("</custom-field>");
				}
			}
			xml.append("</record-class>\n");
		}
		return new Response(200, XML, xml.append("</service-status>\n").toString());
	}

	private Response dataset(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/service/dataset/ArticleRecord") || !Files.exists(articleFile())) {
			return new Response(404, "text/plain", "No dataset " + ex.getRequestURI().getPath());
		}
		List<Map<String, String>> articles = readRows(articleFile(), null);
		Map<String, String> query = query(ex);
		int page = Integer.parseInt(query.getOrDefault("page", "0"));
		int perPage = Integer.parseInt(query.getOrDefault("recordsPerPage", "1"));
		int pageCount = (articles.size() + perPage - 1) / perPage;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page number=\"" + page
				+ "\" page-count=\"" + pageCount + "\">\n");
		for (int i = page * perPage; i >= 0 && i < Math.min(articles.size(), (page + 1) * perPage); i++) {
			xml.append("  <ArticleRecord>");
			articles.get(i).forEach((name, value) -> {
				for (String v : name.equals("gtins") ? value.split("\\s*,\\s*") : new String[] { value }) {
					if (v.isEmpty() && name.equals("gtins")) {
						continue;
					}
					String element = name.equals("gtins") ? "gtin" : name;
					xml.append('<').append(element).append('>').append(escape(v)).append("</").append(element).append('>');
				}
			});
			xml.append("</ArticleRecord>\n");
		}
		return new Response(200, XML, xml.append("</page>\n").toString());
	}
}
