// Stand-in for the E-Log server, which can't be had here: a small working replacement written
// from what ELogConnection sends and reads. It serves one logbook per stubs/<name>.properties
// data file under /<name>/, keeps the posted entries in memory and checks every request's
// signature. Run it alone from the project with: java stubs/ELogServerStandIn.java [port]
package org.galvirio.ccs.elog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The E-Log server stand-in.
 */
public class ELogServerStandIn {

    private final String user = System.getProperty("org.galvirio.ccs.elog.xml.user", "xml-user");
    private final String password = System.getProperty("org.galvirio.ccs.elog.xml.password", "changeme");
    private final Map<String, Properties> logbooks = new HashMap<>();
    private final Map<String, List<Element>> entries = new HashMap<>();

    /**
     * Start the stand-in on localhost
     *
     * @param port the port, 0 for a free one
     * @return the running server
     * @throws IOException on error
     */
    public static HttpServer start(int port) throws IOException {
        ELogServerStandIn standIn = new ELogServerStandIn();
        for (File file : new File("stubs").listFiles((dir, name) -> name.endsWith(".properties"))) {
            Properties logbook = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                logbook.load(in);
            }
            String name = file.getName().replace(".properties", "");
            standIn.logbooks.put(name, logbook);
            standIn.entries.put(name, new ArrayList<>());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    /**
     * Run the stand-in until it is killed
     *
     * @param args the port, 8090 if none
     * @throws IOException on error
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("E-Log stand-in listening on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Properties logbook = logbooks.get(path[1]);
        if (logbook == null || path.length < 3) {
            answer(exchange, 404, "No such logbook or page");
        } else if (!user.equals(exchange.getRequestHeaders().getFirst("X-User"))
                || !md5Hex(query + ":" + password + ":" + body).equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
            answer(exchange, 403, "Bad signature");
        } else if (path[2].equals("A/xml_category_list")) {
            answer(exchange, 200, list("categories", "category", "path", logbook.getProperty("categories")));
        } else if (path[2].equals("A/xml_tag_list")) {
            answer(exchange, 200, list("tags", "tag", "name", logbook.getProperty("tags")));
        } else if (path[2].equals("E/xml_post")) {
            post(exchange, logbook, entries.get(path[1]), body);
        } else if (path[2].equals("E/xml_search")) {
            search(exchange, entries.get(path[1]), query);
        } else {
            answer(exchange, 404, "No such page");
        }
    }

    private static String list(String root, String element, String attribute, String values) {
        StringBuilder xml = new StringBuilder("<" + root + ">");
        for (String value : values.split(",")) {
            xml.append("<").append(element).append(" ").append(attribute).append("=\"").append(escape(value)).append("\"/>");
        }
        return xml.append("</").append(root).append(">").toString();
    }

    private void post(HttpExchange exchange, Properties logbook, List<Element> stored, String body) throws IOException {
        Element entry;
        try {
            entry = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body))).getDocumentElement();
            for (String kind : new String[]{"attachment", "image"}) {
                NodeList files = entry.getElementsByTagName(kind);
                for (int i = 0; i < files.getLength(); i++) {
                    Base64.getDecoder().decode(files.item(i).getTextContent());
                }
            }
        } catch (Exception ex) {
            answer(exchange, 400, "Bad entry: " + ex.getMessage());
            return;
        }
        String category = entry.getAttribute("category");
        if (!Arrays.asList(logbook.getProperty("categories").split(",")).contains(category)) {
            answer(exchange, 400, "Unknown category: " + category);
            return;
        }
        stored.add(entry);
        answer(exchange, 200, "Created " + stored.size());
    }

    private void search(HttpExchange exchange, List<Element> stored, String query) throws IOException {
        String text = "";
        for (String arg : query.split("&")) {
            if (arg.startsWith("si=")) {
                text = URLDecoder.decode(arg.substring(3), "UTF-8");
            }
        }
        StringBuilder xml = new StringBuilder("<entries>");
        for (int i = 0; i < stored.size(); i++) {
            String entryText = textOf(stored.get(i));
            if (entryText.contains(text)) {
                xml.append("<entry id=\"").append(i + 1).append("\"><text>").append(escape(entryText)).append("</text></entry>");
            }
        }
        answer(exchange, 200, xml.append("</entries>").toString());
    }

    private static String textOf(Element entry) {
        NodeList fields = entry.getElementsByTagName("field");
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            if (field.getAttribute("name").equals("text")) {
                return field.getTextContent();
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
