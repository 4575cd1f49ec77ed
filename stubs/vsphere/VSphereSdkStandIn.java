/*
 * Stand-in for a virtualization management server (a vCenter Server's web-services SDK), which
 * cannot run here: one HTTPS endpoint, /sdk, that answers the SOAP operations the virtualization
 * layer (com.zaltadex.idc.vsphere, through the yavijava client) calls when it registers a server,
 * reads its inventory, collects metrics and events: RetrieveServiceContent, Login, Logout,
 * CurrentTime, RetrieveProperties(Ex), QueryOptions, QueryPerfProviderSummary,
 * QueryAvailablePerfMetric, QueryPerf and the event collector's calls. Its server, inventory,
 * options, performance counters and events come from a data file (vsphere-standin.xml beside this
 * file) whose values are written as the SDK sends them; metric samples and events are made as time
 * goes on from the rules in that file. A wrong user name or password is refused with InvalidLogin.
 *
 * Start: java stubs/vsphere/VSphereSdkStandIn.java [port [data file]] (port 8443 by default),
 * then register the server "localhost" with that port and the data file's user and password.
 */
package vsphere;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class VSphereSdkStandIn {

    private static final String SESSION_COOKIE = "vmware_soap_session";

    /** Supertypes of the managed object types the inventory holds (for property and traversal specs). */
    private static final Map<String, String> SUPERTYPE = Map.of(
            "ClusterComputeResource", "ComputeResource", "ComputeResource", "ManagedEntity",
            "Folder", "ManagedEntity", "Datacenter", "ManagedEntity", "HostSystem", "ManagedEntity",
            "VirtualMachine", "ManagedEntity", "ResourcePool", "ManagedEntity", "Datastore", "ManagedEntity",
            "Network", "ManagedEntity");

    private final Element data;
    private final Map<String, Element> objects = new LinkedHashMap<>();
    /** Session id: the user signed in with it, "" before Login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Collector> collectors = new ConcurrentHashMap<>();
    private final AtomicInteger collectorIds = new AtomicInteger();
    private final long started = System.currentTimeMillis();

    private VSphereSdkStandIn(Path dataFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try (InputStream in = new FileInputStream(dataFile.toFile())) {
            data = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Element object : children(data, "object")) {
            objects.put(object.getAttribute("id"), object);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path file = args.length > 1 ? Path.of(args[1]) : Path.of("stubs/vsphere/vsphere-standin.xml");
        HttpsServer server = start(port, file);
        System.out.println("vSphere SDK stand-in: https://localhost:" + server.getAddress().getPort() + "/sdk");
    }

    /**
     * Starts the endpoint on the loopback interface (port 0: any free port) with a self-signed
     * certificate made by the JDK's keytool.
     */
    public static HttpsServer start(int port, Path dataFile) throws Exception {
        VSphereSdkStandIn standIn = new VSphereSdkStandIn(dataFile);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/sdk", standIn::handle);
        server.start();
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        char[] secret = UUID.randomUUID().toString().toCharArray();
        Path store = Files.createTempDirectory("vsphere-standin").resolve("sdk.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "sdk", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", new String(secret), "-keypass", new String(secret))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, secret);
        }
        Files.delete(store);
        Files.delete(store.getParent());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------ SOAP

    private void handle(HttpExchange exchange) {
        String answer;
        int status = 200;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element operation = children(children(envelope, "Body").get(0), null).get(0);
            String name = local(operation.getTagName());
            String session = session(exchange);
            try {
                answer = "<" + name + "Response xmlns=\"urn:vim25\">" + invoke(name, operation, session) + "</" + name + "Response>";
            } catch (Fault fault) {
                status = 500;
                answer = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + escape(fault.getMessage())
                        + "</faultstring><detail><" + fault.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + fault.type + "\">"
                        + fault.detail + "</" + fault.type + "Fault></detail></soapenv:Fault>";
            }
        } catch (Exception e) {
            status = 500;
            answer = "<soapenv:Fault><faultcode>ClientFaultCode</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + answer
                + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length);
            out.write(reply);
        } catch (Exception e) {
            // the client went away
        }
    }

    /** The session of the request's cookie; a new one (sent back in Set-Cookie) when it has none. */
    private String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1].replace("\"", ""))) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, "");
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=\"" + session + "\"; Path=/; HttpOnly; Secure;");
        return session;
    }

    private String invoke(String name, Element operation, String session) throws Exception {
        if (name.equals("RetrieveServiceContent")) {
            return "<returnval>" + inner(child(data, "serviceContent")) + "</returnval>";
        }
        if (name.equals("Login")) {
            Element user = child(data, "user");
            if (!user.getAttribute("name").equals(text(operation, "userName")) || !user.getAttribute("password").equals(text(operation, "password"))) {
                throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.", "");
            }
            sessions.put(session, user.getAttribute("name"));
            String now = Instant.now().toString();
            return "<returnval><key>" + session + "</key><userName>" + escape(user.getAttribute("name")) + "</userName><fullName>"
                    + escape(user.getAttribute("name")) + "</fullName><loginTime>" + now + "</loginTime><lastActiveTime>" + now
                    + "</lastActiveTime><locale>en</locale><messageLocale>en</messageLocale></returnval>";
        }
        if (sessions.getOrDefault(session, "").isEmpty()) {
            throw new Fault("NotAuthenticated", "The session is not authenticated.", "");
        }
        switch (name) {
            case "Logout":
                sessions.remove(session);
                return "";
            case "CurrentTime":
                return "<returnval>" + Instant.now() + "</returnval>";
            case "QueryOptions":
                return queryOptions(text(operation, "name"));
            case "RetrieveProperties":
                return retrieveProperties(operation, "returnval");
            case "RetrievePropertiesEx":
                return "<returnval>" + retrieveProperties(operation, "objects") + "</returnval>";
            case "QueryPerfProviderSummary":
                return perfProviderSummary(child(operation, "entity"));
            case "QueryAvailablePerfMetric":
                return availablePerfMetrics(child(operation, "entity"));
            case "QueryPerf":
                return queryPerf(operation);
            case "CreateCollectorForEvents":
                return createCollector(child(operation, "filter"));
            case "SetCollectorPageSize":
                collector(operation).pageSize = Integer.parseInt(text(operation, "maxCount"));
                return "";
            case "ResetCollector":
                Collector reset = collector(operation);
                reset.position = Math.max(0, reset.events.size() - reset.pageSize);
                return "";
            case "ReadPreviousEvents":
                return readPreviousEvents(collector(operation), Integer.parseInt(text(operation, "maxCount")));
            case "DestroyCollector":
                collectors.remove(text(operation, "_this"));
                return "";
            default:
                throw new Fault("NotSupported", "The operation " + name + " is not supported by this server.", "");
        }
    }

    private String queryOptions(String name) throws Fault {
        StringBuilder answer = new StringBuilder();
        for (Element option : children(child(data, "options"), "option")) {
            String key = option.getAttribute("key");
            if (name == null || key.equals(name) || (name.endsWith(".") && key.startsWith(name))) {
                answer.append("<returnval><key>").append(escape(key)).append("</key><value xsi:type=\"")
                        .append(option.getAttribute("xsi:type")).append("\">").append(escape(option.getTextContent()))
                        .append("</value></returnval>");
            }
        }
        if (answer.length() == 0) {
            throw new Fault("InvalidName", "A specified parameter was not correct: " + name, "<name>" + escape(name) + "</name>");
        }
        return answer.toString();
    }

    // ------------------------------------------------------------------ the property collector

    /**
     * The objects each filter spec selects (its objects and those reached by its traversal specs),
     * with the properties its property specs name for their types.
     */
    private String retrieveProperties(Element operation, String tag) throws Fault {
        StringBuilder answer = new StringBuilder();
        for (Element spec : children(operation, "specSet")) {
            Map<String, Element> traversals = new HashMap<>();
            collectTraversals(spec, traversals);
            Set<String> selected = new LinkedHashSet<>();
            for (Element objectSpec : children(spec, "objectSet")) {
                Element obj = child(objectSpec, "obj");
                object(obj);
                select(obj.getTextContent(), !"true".equals(text(objectSpec, "skip")), children(objectSpec, "selectSet"),
                        traversals, selected, new HashSet<>());
            }
            for (String id : selected) {
                Element object = objects.get(id);
                String type = object != null ? object.getAttribute("type") : "EventHistoryCollector";
                StringBuilder properties = new StringBuilder();
                boolean wanted = false;
                for (Element propertySpec : children(spec, "propSet")) {
                    if (!isA(type, text(propertySpec, "type"))) {
                        continue;
                    }
                    wanted = true;
                    List<String> paths = new ArrayList<>();
                    for (Element path : children(propertySpec, "pathSet")) {
                        paths.add(path.getTextContent());
                    }
                    if ("true".equals(text(propertySpec, "all")) && object != null) {
                        for (Element property : children(object, null)) {
                            paths.add(property.getTagName());
                        }
                    }
                    for (String path : paths) {
                        properties.append(property(id, object, path));
                    }
                }
                if (wanted) {
                    answer.append("<").append(tag).append("><obj type=\"").append(type).append("\">").append(id).append("</obj>")
                            .append(properties).append("</").append(tag).append(">");
                }
            }
        }
        return answer.toString();
    }

    private void collectTraversals(Element parent, Map<String, Element> traversals) {
        for (Element selection : children(parent, null)) {
            if (selection.getTagName().equals("selectSet") || selection.getTagName().equals("objectSet")) {
                if (child(selection, "path") != null) {
                    traversals.put(text(selection, "name"), selection);
                }
                collectTraversals(selection, traversals);
            }
        }
    }

    private void select(String id, boolean include, List<Element> selectSet, Map<String, Element> traversals,
            Set<String> selected, Set<String> followed) {
        if (include) {
            selected.add(id);
        }
        Element object = objects.get(id);
        if (object == null) {
            return;
        }
        for (Element selection : selectSet) {
            Element traversal = traversals.get(text(selection, "name"));
            if (traversal == null || !isA(object.getAttribute("type"), text(traversal, "type"))
                    || !followed.add(id + "/" + text(traversal, "name"))) {
                continue;
            }
            for (String target : references(child(object, text(traversal, "path")))) {
                select(target, !"true".equals(text(traversal, "skip")), children(traversal, "selectSet"), traversals, selected, followed);
            }
        }
    }

    /** The ids of the managed objects a property refers to. */
    private static List<String> references(Element property) {
        List<String> ids = new ArrayList<>();
        if (property != null && "ManagedObjectReference".equals(property.getAttribute("xsi:type"))) {
            ids.add(property.getTextContent().trim());
        } else if (property != null) {
            for (Element reference : children(property, "ManagedObjectReference")) {
                ids.add(reference.getTextContent().trim());
            }
        }
        return ids;
    }

    private String property(String id, Element object, String path) {
        if (object == null) {
            Collector collector = collectors.get(id);
            if (collector == null || !path.equals("latestPage")) {
                return "";
            }
            List<String> page = collector.events.subList(Math.max(0, collector.events.size() - collector.pageSize), collector.events.size());
            return "<propSet><name>latestPage</name><val xsi:type=\"ArrayOfEvent\">" + String.join("", page).replace("<returnval ", "<Event ")
                    .replace("</returnval>", "</Event>") + "</val></propSet>";
        }
        if (object.getAttribute("type").equals("ServiceInstance") && path.equals("serverClock")) {
            return "<propSet><name>serverClock</name><val xsi:type=\"xsd:dateTime\">" + Instant.now() + "</val></propSet>";
        }
        Element value = child(object, path);
        if (value == null) {
            return "";
        }
        StringBuilder val = new StringBuilder("<propSet><name>").append(path).append("</name><val");
        for (int i = 0; i < value.getAttributes().getLength(); i++) {
            Node attribute = value.getAttributes().item(i);
            val.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
        }
        return val.append('>').append(inner(value)).append("</val></propSet>").toString();
    }

    private Element object(Element reference) throws Fault {
        String id = reference.getTextContent().trim();
        Element object = objects.get(id);
        if (object == null && !collectors.containsKey(id)) {
            throw new Fault("ManagedObjectNotFound", "The object '" + id + "' has already been deleted or has not been completely created",
                    "<obj type=\"" + reference.getAttribute("type") + "\">" + escape(id) + "</obj>");
        }
        return object;
    }

    private static boolean isA(String type, String wanted) {
        for (String t = type; t != null; t = SUPERTYPE.get(t)) {
            if (t.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ the performance manager

    private Element performanceManager() {
        return objects.get(child(child(data, "serviceContent"), "perfManager").getTextContent().trim());
    }

    /** Real-time statistics for hosts and virtual machines, historical ones for the other entities. */
    private String perfProviderSummary(Element entity) throws Fault {
        String type = object(entity).getAttribute("type");
        boolean current = type.equals("HostSystem") || type.equals("VirtualMachine");
        return "<returnval><entity type=\"" + type + "\">" + entity.getTextContent().trim() + "</entity><currentSupported>" + current
                + "</currentSupported><summarySupported>true</summarySupported><refreshRate>"
                + (current ? performanceManager().getAttribute("refreshRate") : "-1") + "</refreshRate></returnval>";
    }

    private String availablePerfMetrics(Element entity) throws Fault {
        String type = object(entity).getAttribute("type");
        StringBuilder answer = new StringBuilder();
        for (Element samples : children(data, "samples")) {
            if (Arrays.asList(samples.getAttribute("entityTypes").split(" ")).contains(type)) {
                answer.append("<returnval><counterId>").append(samples.getAttribute("counter")).append("</counterId><instance></instance></returnval>");
            }
        }
        return answer.toString();
    }

    /**
     * Samples at the refresh rate's steps after the spec's start time (the last hour without one),
     * each counter's value following base + swing * sin(2 pi t / period), shifted by the entity.
     */
    private String queryPerf(Element operation) throws Exception {
        StringBuilder answer = new StringBuilder();
        DatatypeFactory dates = DatatypeFactory.newInstance();
        for (Element spec : children(operation, "querySpec")) {
            Element entity = child(spec, "entity");
            String id = entity.getTextContent().trim();
            String type = object(entity).getAttribute("type");
            long step = Long.parseLong(text(spec, "intervalId") != null ? text(spec, "intervalId") : performanceManager().getAttribute("refreshRate")) * 1000L;
            long now = System.currentTimeMillis();
            long start = text(spec, "startTime") != null
                    ? dates.newXMLGregorianCalendar(text(spec, "startTime")).toGregorianCalendar().getTimeInMillis() : now - 3600_000L;
            long end = text(spec, "endTime") != null
                    ? dates.newXMLGregorianCalendar(text(spec, "endTime")).toGregorianCalendar().getTimeInMillis() : now;
            List<Long> times = new ArrayList<>();
            for (long t = Math.min(end, now) / step * step; t > start && times.size() < 180; t -= step) {
                times.add(0, t);
            }
            if (text(spec, "maxSample") != null) {
                int max = Integer.parseInt(text(spec, "maxSample"));
                times = times.subList(Math.max(0, times.size() - max), times.size());
            }
            List<Element> counters = new ArrayList<>();
            for (Element samples : children(data, "samples")) {
                boolean asked = children(spec, "metricId").isEmpty();
                for (Element metricId : children(spec, "metricId")) {
                    asked |= samples.getAttribute("counter").equals(text(metricId, "counterId"));
                }
                if (asked && Arrays.asList(samples.getAttribute("entityTypes").split(" ")).contains(type)) {
                    counters.add(samples);
                }
            }
            if (times.isEmpty() || counters.isEmpty()) {
                continue;
            }
            boolean csv = "csv".equals(text(spec, "format"));
            StringBuilder info = new StringBuilder();
            for (long t : times) {
                info.append(csv ? (info.length() > 0 ? "," : "") + step / 1000 + "," + Instant.ofEpochMilli(t)
                        : "<sampleInfo><timestamp>" + Instant.ofEpochMilli(t) + "</timestamp><interval>" + step / 1000 + "</interval></sampleInfo>");
            }
            answer.append("<returnval xsi:type=\"").append(csv ? "PerfEntityMetricCSV" : "PerfEntityMetric").append("\"><entity type=\"")
                    .append(type).append("\">").append(id).append("</entity>")
                    .append(csv ? "<sampleInfoCSV>" + info + "</sampleInfoCSV>" : info);
            for (Element samples : counters) {
                List<String> values = new ArrayList<>();
                for (long t : times) {
                    double phase = 2 * Math.PI * (t / 1000.0 / Double.parseDouble(samples.getAttribute("period")) + (id.hashCode() % 7) / 7.0);
                    values.add(String.valueOf(Math.round(Double.parseDouble(samples.getAttribute("base"))
                            + Double.parseDouble(samples.getAttribute("swing")) * Math.sin(phase))));
                }
                String metricId = "<id><counterId>" + samples.getAttribute("counter") + "</counterId><instance></instance></id>";
                answer.append(csv ? "<value>" + metricId + "<value>" + String.join(",", values) + "</value></value>"
                        : "<value xsi:type=\"PerfMetricIntSeries\">" + metricId + "<value>" + String.join("</value><value>", values) + "</value></value>");
            }
            answer.append("</returnval>");
        }
        return answer.toString();
    }

    // ------------------------------------------------------------------ events

    /** A collector's events, oldest first, and the position before which ReadPreviousEvents reads. */
    private static final class Collector {
        private final List<String> events = new ArrayList<>();
        private int pageSize = 10;
        private int position;
    }

    private Collector collector(Element operation) throws Fault {
        Collector collector = collectors.get(text(operation, "_this"));
        if (collector == null) {
            throw new Fault("ManagedObjectNotFound", "The collector has already been destroyed", "");
        }
        return collector;
    }

    /**
     * The events so far (each of the data file's events recurs every period after the start) of
     * the filter's types and time.
     */
    private String createCollector(Element filter) throws Exception {
        DatatypeFactory dates = DatatypeFactory.newInstance();
        Set<String> types = new HashSet<>();
        for (Element type : children(filter, "type")) {
            types.add(type.getTextContent());
        }
        Element time = child(filter, "time");
        long begin = time != null && text(time, "beginTime") != null
                ? dates.newXMLGregorianCalendar(text(time, "beginTime")).toGregorianCalendar().getTimeInMillis() : Long.MIN_VALUE;
        long end = time != null && text(time, "endTime") != null
                ? dates.newXMLGregorianCalendar(text(time, "endTime")).toGregorianCalendar().getTimeInMillis() : Long.MAX_VALUE;
        Element events = child(data, "events");
        List<Element> templates = children(events, "event");
        long period = Long.parseLong(events.getAttribute("period")) * 1000L;
        Collector collector = new Collector();
        long now = System.currentTimeMillis();
        for (int n = 0; started + n * period <= now; n++) {
            for (int i = 0; i < templates.size(); i++) {
                Element template = templates.get(i);
                long created = started + n * period + Long.parseLong(template.getAttribute("at")) * 1000L;
                String type = template.getAttribute("xsi:type");
                if (created <= now && created >= begin && created <= end && (types.isEmpty() || types.contains(type))) {
                    int key = n * templates.size() + i + 1;
                    collector.events.add("<returnval xsi:type=\"" + type + "\"><key>" + key + "</key><chainId>" + key + "</chainId><createdTime>"
                            + Instant.ofEpochMilli(created) + "</createdTime>" + inner(template) + "</returnval>");
                }
            }
        }
        collector.position = collector.events.size();
        String id = "session[" + UUID.randomUUID() + "]" + collectorIds.incrementAndGet();
        collectors.put(id, collector);
        return "<returnval type=\"EventHistoryCollector\">" + id + "</returnval>";
    }

    private static String readPreviousEvents(Collector collector, int maxCount) {
        int from = Math.max(0, collector.position - maxCount);
        String answer = String.join("", collector.events.subList(from, collector.position));
        collector.position = from;
        return answer;
    }

    // ------------------------------------------------------------------ XML

    private static final class Fault extends Exception {
        private final String type;
        private final String detail;

        Fault(String type, String message, String detail) {
            super(message);
            this.type = type;
            this.detail = detail;
        }
    }

    private static String local(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || local(((Element) node).getTagName()).equals(name))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static Element child(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    /** The content of an element as XML: its child elements with their attributes, and text. */
    private static String inner(Element element) {
        StringBuilder xml = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                xml.append('<').append(child.getTagName());
                for (int i = 0; i < child.getAttributes().getLength(); i++) {
                    Node attribute = child.getAttributes().item(i);
                    xml.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
                }
                xml.append('>').append(inner(child)).append("</").append(child.getTagName()).append('>');
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                xml.append(escape(node.getNodeValue().trim()));
            }
        }
        return xml.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
