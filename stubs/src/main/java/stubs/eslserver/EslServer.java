/*
 * Stand-in for the ESL server's web service as its clients call it. Calls served so far (those of the
 * calendar-sync service, 001_wep WePClient):
 *   GET  /service/labelinfo  label info as XML, built from the label file given at start (read at each
 *                            request); the query parameter "tag" keeps only the labels carrying that tag
 *   POST /service/task       a task order (XML); it is checked to be well-formed, kept and logged
 *   GET  /service/task       the task orders received so far
 * Basic authentication is required when a user is given at start. Further calls are added with route().
 *
 * Label file: lines starting with '#' and blank lines are skipped; the first line names the columns
 * (separated by ';'), each further line is one label. Each column becomes an element of <LabelInfo>;
 * the column "tags" holds comma-separated tags.
 */
package stubs.eslserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class EslServer {

	/** Answers a request with status and body. */
	public interface Handler {
		Response handle(HttpExchange ex) throws Exception;
	}

	public static class Response {
		final int status;
		final String contentType;
		final String body;

		public Response(int status, String contentType, String body) {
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

	public EslServer(int port, Path labelFile, String user, String password) throws IOException {
		this.labelFile = labelFile;
		this.authorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route("/service/labelinfo", this::labelInfo);
		route("/service/task", this::task);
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

	/** Serves a path (and the paths below it) through the handler, after the authentication check. */
	public void route(String path, Handler handler) {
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
			byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", response.contentType);
			ex.sendResponseHeaders(response.status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
	}

	public static Map<String, String> query(HttpExchange ex) {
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

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The rows of the label file, each as column name to value. */
	public List<Map<String, String>> readLabels() throws IOException {
		List<Map<String, String>> labels = new ArrayList<>();
		String[] columns = null;
		for (String line : Files.readAllLines(labelFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] values = line.split(";", -1);
			if (columns == null) {
				columns = values;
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
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
		} catch (Exception e) {
			return new Response(400, "text/plain", "Task order is no well-formed XML: " + e.getMessage());
		}
		taskOrders.add(body);
		System.out.println("Task order #" + taskOrders.size() + " received (" + type + "):\n" + body);
		return new Response(200, XML, "<TaskOrderReceived number=\"" + taskOrders.size() + "\"/>");
	}
}
