/*
 * Stand-in for TraceMe's web service (an outside server, not rebuilt here), addressed by the
 * webService and webServiceP resources (http://127.0.0.1:8090/TraceMe). It serves one APK:
 *   GET  .../verze.asmx/ZjistiVerziAPK?instanceId=N  -> <int>version</int>
 *   GET  .../verze.asmx/ZjistiNazevAPK?instanceId=N  -> <string>file name</string>
 *   GET  .../download/<name>                         -> the file, with its length
 *   POST .../JsVratServeroveID {"heslo","zarizeni_id"} -> {"d":{"Status":0,"ServerID":"..."}};
 *        each device gets its own server ID, kept while this runs; a wrong heslo gives Status 1.
 *
 * Run: java stubs/servers/WebService.java APK_FILE VERSION APID [port]
 *   (APID is the app's ApID resource; port 8090 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {
    private static final Map<String, String> serverIds = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        String version = args[1];
        String apId = args[2];
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.endsWith("/verze.asmx/ZjistiVerziAPK")) {
                reply(exchange, "text/xml", xml("int", version));
            } else if (path.endsWith("/verze.asmx/ZjistiNazevAPK")) {
                reply(exchange, "text/xml", xml("string", apk.getFileName().toString()));
            } else if (path.endsWith("/download/" + apk.getFileName())) {
                reply(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else if (path.endsWith("/JsVratServeroveID") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String answer = apId.equals(field(body, "heslo"))
                        ? "{\"d\":{\"Status\":0,\"ServerID\":\"" + serverId(field(body, "zarizeni_id")) + "\"}}"
                        : "{\"d\":{\"Status\":1,\"ServerID\":\"\"}}";
                reply(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Web service stand-in on http://127.0.0.1:" + port + ", " + apk.getFileName() + " version " + version);
    }

    /** A 15-digit ID: the first 9 digits and the rest each fit an int, as PositionSender sends them. */
    static synchronized String serverId(String device) {
        return serverIds.computeIfAbsent(device, d -> String.valueOf(350000000000000L + serverIds.size() + 1));
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static byte[] xml(String element, String value) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + element + " xmlns=\"http://tempuri.org/\">" + value
                + "</" + element + ">").getBytes(StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
