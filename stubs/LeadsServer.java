/*
 * Stand-in for the event server and the language server, which can't be had here. It answers
 * from the data files beside it and from what it is sent; it keeps each event's synced leads in
 * memory. Start it from the project's root with: java stubs/LeadsServer.java [data folder]
 * It listens on 127.0.0.1:80, since the app's URLs carry no port, and on 127.0.0.1:443 for HTTPS,
 * with the key and certificate in target/stub-tls.p12 that the build makes; event codes are taken
 * over HTTPS alone. stubs/hosts maps the app's host names to this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LeadsServer {

    private static final String PATH = "/MT/Run/LeaDS/";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final Path mDataDir;
    // Event ID -> (lead server id -> the fields of its last N or U record)
    private final Map<String, Map<String, String[]>> mLeads = new HashMap<>();
    // Event ID -> follow-up code id -> name, as last sent with a sync
    private final Map<String, Map<String, String>> mFollowUpNames = new HashMap<>();
    private HttpServer mServer;
    private HttpsServer mHttpsServer;

    public LeadsServer(Path dataDir) {
        mDataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        final LeadsServer server = new LeadsServer(Paths.get(args.length > 0 ? args[0] : "stubs"));
        server.start();
        System.out.println("Event and language stand-in listening on 127.0.0.1:80 and :443, data in " + server.mDataDir);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
        mHttpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttpsServer.createContext(PATH, this::handle);
        mHttpsServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mHttpsServer.stop(0);
    }

    /**
     * TLS with the key in target/stub-tls.p12, whose certificate the tests' JVM trusts.
     */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("target", "stub-tls.p12"))) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEYSTORE_PASSWORD);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String body;
        try {
            final String action = String.valueOf(params.get("action"));
            switch (action) {
                case "query":
                    if (!(exchange instanceof HttpsExchange)) {
                        throw new IllegalArgumentException("Event codes are taken over HTTPS only");
                    }
                    body = auth(params.get("eac"), exchange.getRequestHeaders().getFirst("Host"));
                    break;
                case "getLangs":
                    body = jsonArray(table("languages.tsv"), "id", "dsc");
                    break;
                case "getDict":
                    body = jsonArray(table("dict-" + params.get("id") + ".tsv"), "i", "t");
                    break;
                case "sync":
                    body = sync(checkedEvent(params), params);
                    break;
                case "email":
                    body = email(checkedEvent(params));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action " + action);
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = e.getMessage();
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The event whose code is eventCode: EAC, EventID, RID, DIN, Email, EventName, Cmp; or null.
     */
    private String[] event(String eventCode) throws IOException {
        for (String[] event : table("events.tsv")) {
            if (event[0].equals(eventCode)) {
                return event;
            }
        }
        return null;
    }

    private String auth(String eventCode, String host) throws IOException {
        final String[] event = event(eventCode);
        if (event == null) {
            return "{\"ConfParam\": {\"AuthRetCode\": 1, \"AuthRetMsg\": " + quote("Event code " + eventCode
                    + " is not known") + "}}";
        }
        final String base = "https://" + host + PATH;
        final String[] keys = {"EAC", "EventID", "RID", "DIN", "Email", "EventName", "Cmp"};
        final StringBuilder sb = new StringBuilder("{\"ConfParam\": {\"AuthRetCode\": 0, \"AuthRetMsg\": \"OK\"");
        for (int i = 0; i < keys.length; i++) {
            sb.append(", ").append(quote(keys[i])).append(": ").append(quote(event[i]));
        }
        sb.append(", \"CVURL\": ").append(quote(base + "cv.html"));
        sb.append(", \"SyncURL\": ").append(quote(base + "sync.html"));
        sb.append(", \"EmailURL\": ").append(quote(base + "email.html"));
        return sb.append("}}").toString();
    }

    /**
     * The event that the request's EventID and EAC name together.
     */
    private String[] checkedEvent(Map<String, String> params) throws IOException {
        final String[] event = event(params.get("EAC"));
        if (event == null || !event[1].equals(params.get("EventID"))) {
            throw new IllegalArgumentException("Event " + params.get("EventID") + " with that code is not known");
        }
        return event;
    }

    /**
     * Applies the LA records (action, server id, captured, rating, followup1-6, note) to the
     * event's leads and answers the contact details of each new or updated lead that is a known
     * visitor.
     */
    private String sync(String[] event, Map<String, String> params) throws IOException {
        final Map<String, String[]> leads = mLeads.computeIfAbsent(event[1], k -> new LinkedHashMap<>());
        final Map<String, String> names = mFollowUpNames.computeIfAbsent(event[1], k -> new HashMap<>());
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().matches("FD\\d+")) {
                names.put(param.getKey().substring(2), param.getValue());
            }
        }
        final Map<String, String> visitors = visitors();
        final List<String> answer = new ArrayList<>();
        for (String record : params.getOrDefault("LA", "").split(Pattern.quote("(|)"))) {
            if (record.isEmpty()) {
                continue;
            }
            final String[] fields = record.split(Pattern.quote("(^)"), -1);
            if (fields.length != 11) {
                throw new IllegalArgumentException("Bad record " + record);
            }
            if (fields[0].equals("D")) {
                leads.remove(fields[1]);
            } else {
                leads.put(fields[1], fields);
                if (visitors.containsKey(fields[1])) {
                    answer.add(visitors.get(fields[1]));
                }
            }
        }
        return String.join("\n", answer);
    }

    /**
     * Writes the event's leads to the outbox as the email to the event's address.
     */
    private String email(String[] event) throws IOException {
        final Map<String, String[]> leads = mLeads.getOrDefault(event[1], new HashMap<>());
        final Map<String, String> names = mFollowUpNames.getOrDefault(event[1], new HashMap<>());
        final Map<String, String> visitors = visitors();
        final StringBuilder mail = new StringBuilder("To: " + event[4] + "\nSubject: Leads from " + event[5] + "\n\n");
        for (String[] lead : leads.values()) {
            mail.append(visitors.getOrDefault(lead[1], lead[1])).append(", captured ").append(lead[2])
                    .append(", rating ").append(lead[3]).append(", follow-up:");
            // followupN is set ("1") when code N-1 was chosen
            for (int n = 1; n <= 6; n++) {
                if ("1".equals(lead[3 + n])) {
                    mail.append(' ').append(names.getOrDefault(String.valueOf(n - 1), "code " + (n - 1))).append(';');
                }
            }
            mail.append(" note: ").append(lead[10]).append('\n');
        }
        Files.writeString(mDataDir.resolve("outbox.txt"), mail + "\n", StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        return leads.size() + " leads were emailed to " + event[4];
    }

    /**
     * Badge ID -> the answer line ID,Title,First Name,Last Name,Email,Company,Job Title,Phone.
     */
    private Map<String, String> visitors() throws IOException {
        final Map<String, String> visitors = new HashMap<>();
        for (String line : Files.readAllLines(mDataDir.resolve("visitors.csv"))) {
            visitors.put(line.split(",")[0], line);
        }
        return visitors;
    }

    /**
     * The tab-separated rows of a data file, none when it does not exist.
     */
    private List<String[]> table(String name) throws IOException {
        final List<String[]> rows = new ArrayList<>();
        final Path file = mDataDir.resolve(name);
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isEmpty()) {
                    rows.add(line.split("\t"));
                }
            }
        }
        return rows;
    }

    private static String jsonArray(List<String[]> rows, String first, String second) {
        final List<String> items = new ArrayList<>();
        for (String[] row : rows) {
            items.add("{" + quote(first) + ": " + quote(row[0]) + ", " + quote(second) + ": " + quote(row[1]) + "}");
        }
        return "[" + String.join(", ", items) + "]";
    }

    private static String quote(String s) {
        final StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> parse(String encoded) {
        final Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
