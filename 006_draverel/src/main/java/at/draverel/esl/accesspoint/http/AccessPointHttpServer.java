/*
 * Serves an access point's XML web service on Apache HttpCore. listen starts one HttpServer per
 * port, all sharing the handle callback, which parses the URI into a resource name under /service/
 * and a decoded parameter map, checks credentials, buffers the body and passes everything to
 * route. route answers the status and daemon documents itself and tries routeAdministration when
 * the mode says the service runs on the access point. For the remaining resources it needs a full
 * AccessPointDataListener and a request queue. Reads are answered at once, while task and roaming
 * table changes are only queued and answered with 202. Failures become an error document.
 */
package at.draverel.esl.accesspoint.http;

import at.draverel.esl.accesspoint.AccessPoint;
import at.draverel.esl.accesspoint.AccessPointCommonDataListener;
import at.draverel.esl.accesspoint.AccessPointDataListener;
import at.draverel.esl.accesspoint.AccessPointRuntimeConfiguration;
import at.draverel.esl.accesspoint.RequestQueue;
import at.draverel.esl.accesspoint.mode.AccessPointMode;
import at.draverel.esl.accesspoint.request.AbortUpdateTaskRequest;
import at.draverel.esl.accesspoint.request.AddUpdateTasksRequest;
import at.draverel.esl.accesspoint.request.ClearRoamingTableRequest;
import at.draverel.esl.accesspoint.request.RemoveUpdateTaskRequest;
import at.draverel.esl.accesspoint.request.SetRoamingTableRequest;
import at.draverel.esl.accesspoint.tcp.InfoPacketHolder;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.esl.admin.platform.config.control.AccessPointBackendControl;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.JoinStatus;
import at.draverel.esl.firmware.FirmwareLoader;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.xml.sax.TaskIdSAXXMLSerializer;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.authentication.Role;
import at.draverel.toolkit.authentication.UserId;
import at.draverel.toolkit.http.Authentication;
import at.draverel.toolkit.http.BasicAuthentication;
import at.draverel.toolkit.http.RequestUser;
import at.draverel.toolkit.http.WebserviceException;
import at.draverel.toolkit.http.XMLContentProducerFactory;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.security.Password;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The web service of an access point, answering in XML under /service/:
 * GET status.xml, daemon.xml, labels.xml (?status=ONLINE|OFFLINE, ?lastseen=seconds),
 * labels/assigned.xml, label.xml?address=, joinrequests.xml (?status=, ?within=seconds), events.xml,
 * updatetasks.xml, updatetasks/finished.xml, updatetask.xml?id=, registeredlabels.xml (?stylesheet=);
 * POST updatetasks.xml, updatetasks/remove.xml, updatetasks/abort.xml, roamingtable.xml; DELETE
 * roamingtable.xml; and on the access point itself POST firmware.xml, system.xml (?forbid-join=,
 * ?password=), identify.xml and broadcast.xml. Task and roaming table changes are queued for the
 * access point. Administrative calls need the access point password (user "admin", HTTP basic
 * authentication); with high protection every call needs it.
 */
public class AccessPointHttpServer implements Shutdownable {

    private static final ESLLogger logger = ESLLogger.getLogger(AccessPointHttpServer.class);

    /**
     * Every served path must start with this prefix; the rest of the path, such as
     * "labels/assigned.xml", is the resource name that route matches.
     */
    private static final String PREFIX = "/service/";

    /**
     * Relative path, so it resolves against the process's working directory; a verified upload
     * replaces any file already there, and the same path is handed to the backend control.
     */
    private static final String UPLOADED_FIRMWARE = "firmware/fw_upload.xml";

    /**
     * Applied as SO_TIMEOUT to each accepted connection, so a read that waits 30 seconds for data
     * fails.
     */
    private static final int READ_TIMEOUT_IN_MILLIS = 30000;

    private final AccessPoint accessPoint;
    private final AccessPointMode mode;
    private final AccessPointCommonDataListener dataListener;
    private final RequestQueue requestQueue;
    private final AccessPointBackendControl backendControl;
    private final AccessPointSystemAttributes systemAttributes;
    private final AccessPointRuntimeConfiguration runtimeConfiguration;
    private final Authentication authentication;
    /**
     * May be null, as the shorter constructor passes; daemon.xml then holds only its root element.
     */
    private final InfoPacketHolder infoPacketHolder;
    /**
     * When true, every request must authorize, not only the administrative ones; the shorter
     * constructor passes false.
     */
    private final boolean highProtection;
    private final TaskIdSAXXMLSerializer taskIdSerializer;
    private final XMLToolkit xmlToolkit;
    /**
     * Copy-on-write lets shutdown iterate without locking while listen may add servers.
     */
    private final List<HttpServer> servers = new CopyOnWriteArrayList<>();

    /**
     * Delegates with no info packet holder and high protection off, so only the four
     * administrative resources ask for credentials.
     */
    public AccessPointHttpServer(AccessPoint accessPoint, AccessPointMode mode, AccessPointCommonDataListener dataListener, RequestQueue requestQueue,
            AccessPointBackendControl backendControl, AccessPointConfigurationManager configurationManager, AccessPointSystemAttributes systemAttributes,
            AccessPointRuntimeConfiguration runtimeConfiguration, Authentication authentication) throws InitializationException {
        this(accessPoint, mode, dataListener, requestQueue, backendControl, configurationManager, systemAttributes, runtimeConfiguration, authentication,
                null, false);
    }

    /**
     * Without an authentication of its own the access point password is checked.
     */
    public AccessPointHttpServer(AccessPoint accessPoint, AccessPointMode mode, AccessPointCommonDataListener dataListener, RequestQueue requestQueue,
            AccessPointBackendControl backendControl, AccessPointConfigurationManager configurationManager, AccessPointSystemAttributes systemAttributes,
            AccessPointRuntimeConfiguration runtimeConfiguration, Authentication authentication, InfoPacketHolder infoPacketHolder,
            boolean highProtection) throws InitializationException {
        this.accessPoint = accessPoint;
        this.mode = mode;
        this.dataListener = dataListener;
        this.requestQueue = requestQueue;
        this.backendControl = backendControl;
        this.systemAttributes = systemAttributes;
        this.runtimeConfiguration = runtimeConfiguration;
        this.infoPacketHolder = infoPacketHolder;
        this.highProtection = highProtection;
        // The fallback checks username and password through checkPassword; an Authentication
        // passed in replaces that check entirely.
        this.authentication = authentication != null ? authentication : new BasicAuthentication(this::checkPassword, "access point");
        this.taskIdSerializer = new TaskIdSAXXMLSerializer();
        this.xmlToolkit = new XMLToolkit();
    }

    /**
     * Grants ADMIN only to the user "admin" whose password matches the stored access point
     * password. With no stored password, another name or a failed match the result is a NONE user;
     * an exception from the match is logged, not thrown.
     */
    private UserId checkPassword(String username, String password) {
        Password accessPointPassword = systemAttributes.getPassword();
        try {
            if ("admin".equals(username) && accessPointPassword != null && accessPointPassword.matches(password)) {
                return new RequestUser(Role.ADMIN);
            }
        } catch (Exception exc) {
            logger.logException(exc);
        }
        return new RequestUser(Role.NONE);
    }

    /**
     * Opens a listener on the port (all interfaces). An SSL listener needs the SSL server socket
     * factory. The listener's worker threads are started as requests come, so threads is not used.
     */
    public void listen(int port, boolean ssl, int threads, SSLServerSocketFactory sslFactory, boolean verifyClientCertificates) throws WebserviceException {
        // Checked before bootstrapping, so no server is built for an SSL port that has no factory.
        if (ssl && sslFactory == null) {
            throw new WebserviceException("No SSL server socket factory for port %d", port);
        }
        // One handler is registered for every path, so all dispatch happens in handle; client
        // certificates are demanded only when verifyClientCertificates is set.
        HttpServer server = ServerBootstrap.bootstrap().setListenerPort(port).setServerInfo("AccessPoint")
                .setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).setSoTimeout(READ_TIMEOUT_IN_MILLIS).build())
                .setServerSocketFactory(ssl ? sslFactory : null).setSslSetupHandler(socket -> socket.setNeedClientAuth(verifyClientCertificates))
                .registerHandler("*", this::handle).create();
        try {
            server.start();
        } catch (IOException exc) {
            throw new WebserviceException(exc, "Could not listen on port %d", port);
        }
        // A server is recorded for shutdown only after it started; a port that cannot be bound
        // throws and is not added.
        servers.add(server);
        // getLocalPort reports the port actually bound, which differs from the argument when port
        // 0 lets the system choose.
        logger.info("Web service listening on port %d%s", server.getLocalPort(), ssl ? " (SSL)" : "");
    }

    /**
     * Runs on the server's worker threads for each request. The order is URI parsing, prefix
     * check, authorization and only then reading the body, so unknown or unauthorized requests are
     * refused before their body is read.
     */
    private void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        // Upper-cased so route's comparisons also accept a method sent as, for example, "get".
        String method = request.getRequestLine().getMethod().toUpperCase();
        String path;
        Map<String, String> parameters = new HashMap<>();
        try {
            URI uri = new URI(request.getRequestLine().getUri());
            path = uri.getPath();
            if (uri.getRawQuery() != null) {
                // The raw query is split before decoding, so an encoded & or = stays inside its
                // value: a=x%26y gives a -> "x&y". A pair without = gets an empty value, and a
                // repeated key keeps its last value.
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    parameters.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
            }
        } catch (URISyntaxException exc) {
            // A URI that java.net.URI rejects ends the request with 400 before any authorization.
            error(response, HttpStatus.SC_BAD_REQUEST, "Invalid request URI");
            return;
        }
        // uri.getPath() is null for an opaque URI such as "mailto:x"; that and any path outside
        // /service/ both give 404.
        if (path == null || !path.startsWith(PREFIX)) {
            error(response, HttpStatus.SC_NOT_FOUND, "Unknown resource " + path);
            return;
        }
        String resource = path.substring(PREFIX.length());
        // These four names need ADMIN for any method, so a GET of system.xml still asks for
        // credentials before route answers it with 404.
        boolean administrative = resource.equals("firmware.xml") || resource.equals("system.xml")
                || resource.equals("identify.xml") || resource.equals("broadcast.xml");
        if (highProtection || administrative) {
            UserId user = authentication.authorize(request);
            // With high protection any authorized user passes for ordinary resources;
            // administrative ones also need the ADMIN role, which checkPassword grants only to
            // "admin".
            if (!user.isAuthorized() || (administrative && user.getRole() != Role.ADMIN)) {
                authentication.responseUnauthorized(response);
                return;
            }
        }
        // The whole body is buffered in memory here. Requests without an entity, such as a plain
        // GET, get an empty array, so route can always wrap the body in a stream.
        byte[] body = request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null
                ? EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity()) : new byte[0];
        try {
            route(method, resource, parameters, body, context, response);
        } catch (SerializeException | IllegalArgumentException exc) {
            error(response, HttpStatus.SC_BAD_REQUEST, exc.getMessage());
        } catch (Exception exc) {
            logger.logException(exc);
            error(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, exc.getMessage());
        }
    }

    /**
     * Tries resources in a fixed order: status and daemon, which need no full listener; then, on
     * the access point, the POST administration; then the listener-backed resources. Whatever
     * falls through gets a 404 naming method and resource.
     */
    private void route(String method, String resource, Map<String, String> parameters, byte[] body, HttpContext context, HttpResponse response)
            throws Exception {
        if (method.equals("GET") && resource.equals("status.xml")) {
            // The status document is built lazily: the first request that finds none asks the
            // listener to update the service status and then reads it again.
            if (dataListener.getServiceStatusDocument() == null) {
                dataListener.updateServiceStatus(true);
            }
            xml(response, dataListener.getServiceStatusDocument());
            return;
        }
        if (method.equals("GET") && resource.equals("daemon.xml")) {
            xml(response, daemonDocument());
            return;
        }
        // routeAdministration returns false for anything it does not handle, so for example POST
        // updatetasks.xml continues below.
        if (mode.isOnAccessPoint() && routeAdministration(method, resource, parameters, body, response)) {
            return;
        }
        // With only the common listener type or no queue, the rest cannot be served, so every
        // other resource answers 404.
        if (!(dataListener instanceof AccessPointDataListener) || requestQueue == null) {
            error(response, HttpStatus.SC_NOT_FOUND, "Unknown resource " + resource + " (access point in thin mode)");
            return;
        }
        AccessPointDataListener listener = (AccessPointDataListener) dataListener;
        if (method.equals("GET")) {
            switch (resource) {
            case "labels.xml":
                // status must be an exact ConnectionStatus constant name such as ONLINE, or
                // valueOf throws and handle answers 400. Without status, lastseen is used and
                // defaults to 0.
                if (parameters.containsKey("status")) {
                    xml(response, listener.getLabelsWithConnectionStatusDocument(ConnectionStatus.valueOf(parameters.get("status"))));
                } else {
                    xml(response, listener.getLabelsLastSeenWithinSecondsDocument(Integer.parseInt(parameters.getOrDefault("lastseen", "0"))));
                }
                return;
            case "labels/assigned.xml":
                xml(response, listener.getAssignedLabelsDocument());
                return;
            case "label.xml":
                xml(response, listener.getLabelDocument(Address.fromString(required(parameters, "address"))));
                return;
            case "joinrequests.xml":
                // When status is given without within, within defaults to 0; without status every
                // join request is returned and within is ignored.
                if (parameters.containsKey("status")) {
                    xml(response, listener.getJoinRequestsWithJoinStatusDocument(JoinStatus.valueOf(parameters.get("status")),
                            Integer.parseInt(parameters.getOrDefault("within", "0"))));
                } else {
                    xml(response, listener.getAllJoinRequestsDocument());
                }
                return;
            case "events.xml":
                xml(response, listener.getLabelEventsDocument());
                return;
            case "updatetasks.xml":
                xml(response, listener.getAllUpdateTasksDocument());
                return;
            case "updatetasks/finished.xml":
                xml(response, listener.getFinishedUpdateTasksDocument());
                return;
            case "updatetask.xml":
                // A malformed id throws in UUID.fromString and gives 400, whereas a well-formed
                // but unknown id yields null and a 404.
                Document task = listener.getUpdateTaskDocument(UUID.fromString(required(parameters, "id")));
                if (task == null) {
                    error(response, HttpStatus.SC_NOT_FOUND, "Unknown update task " + parameters.get("id"));
                } else {
                    xml(response, task);
                }
                return;
            case "registeredlabels.xml":
                // Streams the registered labels through a ContentProducer instead of building a
                // Document, and stylesheet is null when absent. The Content-Type header is set by
                // hand because the EntityTemplate is given none.
                ContentProducer producer = listener.getRegisteredLabelsContentProducer(parameters.get("stylesheet"));
                response.setEntity(new EntityTemplate(producer));
                response.setHeader("Content-Type", ContentType.TEXT_XML.withCharset(StandardCharsets.UTF_8).toString());
                return;
            default:
                break;
            }
        } else if (method.equals("POST")) {
            switch (resource) {
            case "updatetasks.xml":
                // Parsing comes first, so a body that throws here leaves the queue untouched.
                List<ExternalUpdateTask> updateTasks = listener.parseUpdateTasks(new ByteArrayInputStream(body));
                // images become label driving data for the label type before they are queued
                accessPoint.prepareTaskImages(updateTasks);
                requestQueue.addRequest(new AddUpdateTasksRequest(updateTasks));
                // The reply only counts the queued tasks; it cannot tell whether the access point
                // will carry them out.
                queued(response, "add-update-tasks", updateTasks.size());
                return;
            case "updatetasks/remove.xml":
                List<UUID> removeIds = taskIdSerializer.parseXML(new ByteArrayInputStream(body));
                requestQueue.addRequest(new RemoveUpdateTaskRequest(removeIds));
                queued(response, "remove-update-tasks", removeIds.size());
                return;
            case "updatetasks/abort.xml":
                List<UUID> abortIds = taskIdSerializer.parseXML(new ByteArrayInputStream(body));
                requestQueue.addRequest(new AbortUpdateTaskRequest(abortIds));
                queued(response, "abort-update-tasks", abortIds.size());
                return;
            case "roamingtable.xml":
                HttpInetConnection connection = HttpCoreContext.adapt(context).getConnection(HttpInetConnection.class);
                String remoteHostAddress = connection != null ? connection.getRemoteAddress().getHostAddress() : "";
                requestQueue.addRequest(new SetRoamingTableRequest(listener.parseRoamingTable(new ByteArrayInputStream(body), remoteHostAddress,
                        remoteHostAddress)));
                queued(response, "set-roaming-table", 1);
                return;
            default:
                break;
            }
        } else if (method.equals("DELETE") && resource.equals("roamingtable.xml")) {
            requestQueue.addRequest(new ClearRoamingTableRequest());
            queued(response, "clear-roaming-table", 1);
            return;
        }
        error(response, HttpStatus.SC_NOT_FOUND, "Unknown resource " + method + " " + resource);
    }

    /**
     * Handles only POST. Returns true once it has written the response and false to let route try
     * the other resources. Its four names are the administrative set in handle, so each request
     * reaching here has already proven the ADMIN role.
     */
    private boolean routeAdministration(String method, String resource, Map<String, String> parameters, byte[] body, HttpResponse response)
            throws Exception {
        if (!method.equals("POST")) {
            return false;
        }
        switch (resource) {
        case "firmware.xml":
            // the firmware must load with a valid signature before it is handed to the platform
            File upload = File.createTempFile("fw_upload", ".xml");
            // The temporary file is deleted in finally; after a successful move it no longer
            // exists, so deleteIfExists only removes it when loading or moving failed.
            try {
                Files.write(upload.toPath(), body);
                // If loadFirmware throws, the move and the backend call are skipped, so a file
                // already at the target path stays in place.
                new FirmwareLoader().loadFirmware(upload);
                File target = new File(UPLOADED_FIRMWARE);
                // A bare file name has no parent, hence the null check; mkdirs creates the
                // directory relative to the working directory.
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                Files.move(upload.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(upload.toPath());
            }
            // Runs only once the verified file is in place; the reply carries the returned status
            // name in a backend-task element.
            BackendTaskStatus status = backendControl.initFirmwareUpdate(UPLOADED_FIRMWARE);
            Document firmwareResult = newDocument("backend-task");
            firmwareResult.getDocumentElement().setAttribute("task", "FirmwareUpdateTask");
            firmwareResult.getDocumentElement().setAttribute("status", status.name());
            xml(response, firmwareResult);
            return true;
        case "system.xml":
            // Each parameter is applied only if present, and Boolean.parseBoolean treats anything
            // but "true", ignoring case, as false. The reply shows the resulting id and
            // forbid-join state, never the password.
            if (parameters.containsKey("forbid-join")) {
                systemAttributes.setForbidJoin(Boolean.parseBoolean(parameters.get("forbid-join")));
            }
            if (parameters.containsKey("password")) {
                // checkPassword reads systemAttributes.getPassword on each request, so the new
                // password governs authentication from the next request on.
                systemAttributes.setPassword(Password.createFromPlainPassword(parameters.get("password")));
            }
            Document system = newDocument("system");
            system.getDocumentElement().setAttribute("id", String.valueOf(systemAttributes.getId()));
            system.getDocumentElement().setAttribute("forbid-join", String.valueOf(systemAttributes.isForbidJoin()));
            xml(response, system);
            return true;
        case "identify.xml":
            // Both triggers only set state in the runtime configuration and answer 202 as queued,
            // without going through the request queue.
            runtimeConfiguration.enableIdentifyMode();
            queued(response, "identify", 1);
            return true;
        case "broadcast.xml":
            runtimeConfiguration.forceBroadcast();
            queued(response, "broadcast", 1);
            return true;
        default:
            return false;
        }
    }

    /**
     * Without an info packet holder the document is only the empty root; otherwise it gets an info
     * and then an extended-info element.
     */
    private Document daemonDocument() {
        Document document = newDocument("communication-daemon");
        if (infoPacketHolder != null) {
            appendValues(document, "info", infoPacketHolder.getInfo(), infoPacketHolder.getInfoTime());
            appendValues(document, "extended-info", infoPacketHolder.getExtendedInfo(), infoPacketHolder.getExtendedInfoTime());
        }
        return document;
    }

    /**
     * Adds one child called name under the root, with a time attribute from time.toString() when
     * time is not null and one value element per map entry. For example {version=2} becomes info
     * holding value name="version" with text 2; an empty map leaves the element empty.
     */
    private static void appendValues(Document document, String name, Map<String, String> values, Object time) {
        Element element = document.createElement(name);
        if (time != null) {
            element.setAttribute("time", time.toString());
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            Element entry = document.createElement("value");
            entry.setAttribute("name", value.getKey());
            entry.setTextContent(value.getValue());
            element.appendChild(entry);
        }
        document.getDocumentElement().appendChild(element);
    }

    /**
     * Treats an empty value, as from ?address= or a bare ?address, like a missing one; the
     * IllegalArgumentException becomes 400 in handle.
     */
    private static String required(Map<String, String> parameters, String name) {
        String value = parameters.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }

    /**
     * Answers 202 Accepted with a request element carrying type, count and status="queued". count
     * is the number of items handed to the queue, or 1 for a single-action request.
     */
    private void queued(HttpResponse response, String request, int count) throws SerializeException, IOException {
        Document document = newDocument("request");
        document.getDocumentElement().setAttribute("type", request);
        document.getDocumentElement().setAttribute("count", String.valueOf(count));
        document.getDocumentElement().setAttribute("status", "queued");
        response.setStatusCode(HttpStatus.SC_ACCEPTED);
        xml(response, document);
    }

    /**
     * Serializes the whole document to a string first, so the entity has a known length and a
     * UTF-8 text/xml type; the status code stays as the caller set it, otherwise HttpCore's 200.
     */
    private static void xml(HttpResponse response, Document document) throws SerializeException, IOException {
        response.setEntity(new StringEntity(XMLContentProducerFactory.newInstance().toString(document), ContentType.TEXT_XML.withCharset(StandardCharsets.UTF_8)));
    }

    /**
     * If the error document itself fails to serialize, the plain message is sent instead. A null
     * message gives an empty element, or the text "null" in the plain-text fallback.
     */
    private void error(HttpResponse response, int status, String message) throws IOException {
        response.setStatusCode(status);
        Document document = newDocument("error");
        document.getDocumentElement().setTextContent(message != null ? message : "");
        try {
            xml(response, document);
        } catch (SerializeException exc) {
            response.setEntity(new StringEntity(String.valueOf(message), ContentType.TEXT_PLAIN));
        }
    }

    /**
     * Each call builds a fresh document holding only the root element, which the callers then fill
     * through getDocumentElement.
     */
    private Document newDocument(String rootName) {
        Document document = xmlToolkit.newDocument();
        document.appendChild(document.createElement(rootName));
        return document;
    }

    /**
     * Stops the started servers one after another, waiting up to one second for each.
     */
    @Override
    public void shutdown() {
        for (HttpServer server : servers) {
            server.shutdown(1, TimeUnit.SECONDS);
        }
    }
}
