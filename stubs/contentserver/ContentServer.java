// Stand-in for the content server (a server that commands other machines, not rebuilt here): a
// plain HTTP server on 127.0.0.1 that serves the routes the app calls from a folder given to it.
//   POST /v1/screen/register              {"data":{"identifier":...}} made from mac_address and screen_model
//   GET  /v1/content/by_screen_and_time   the folder's playlist.json
//   GET  /v1/application/version          the folder's version.json
//   GET  /v1/application/teamviewer_apk/  the folder's teamviewer.json
//   GET  /v1/template/render              a page that preloads the folder's images through
//                                         window.fusionPreload and defines window.onFusionVisible
//   GET  anything else                    the folder's file of that name, 404 when there is none
// In the JSON files, {base} stands for this server's address. Every request is recorded.
package contentserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentServer {
    private final HttpServer server;
    private final File folder;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves folder on the loopback port given, or on a free one for 0. */
    public ContentServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request so far as "METHOD path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try (InputStream body = exchange.getRequestBody()) {
            switch (path) {
                case "/v1/screen/register":
                    JsonObject screen = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    String identifier = screen.get("screen_model").getAsString().replaceAll("\\W", "").toLowerCase()
                            + "-" + screen.get("mac_address").getAsString().replace(":", "").toLowerCase();
                    JsonObject data = new JsonObject();
                    data.addProperty("identifier", identifier);
                    JsonObject answer = new JsonObject();
                    answer.add("data", data);
                    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "/v1/content/by_screen_and_time":
                    sendJson(exchange, "playlist.json");
                    return;
                case "/v1/application/version":
                    sendJson(exchange, "version.json");
                    return;
                case "/v1/application/teamviewer_apk/":
                    sendJson(exchange, "teamviewer.json");
                    return;
                case "/v1/template/render":
                    send(exchange, 200, "text/html", templatePage().getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    File file = new File(folder, path);
                    if (path.contains("..") || !file.isFile()) {
                        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendJson(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base());
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private String templatePage() {
        StringBuilder assets = new StringBuilder();
        File[] files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g|gif)"));
        for (File file : files == null ? new File[0] : files) {
            assets.append(assets.length() == 0 ? "" : ",").append('"').append(file.getName()).append('"');
        }
        return "<!DOCTYPE html><html><body><script>\n"
                + "var assets = [" + assets + "];\n"
                + "window.onFusionVisible = function () { document.body.className = 'visible'; };\n"
                + "if (window.fusionPreload) {\n"
                + "  window.fusionPreload.count(assets.length);\n"
                + "  Promise.all(assets.map(function (a) {\n"
                + "    return fetch('/' + a).then(function () { window.fusionPreload.progress(); });\n"
                + "  })).then(function () { window.fusionPreload.complete(); });\n"
                + "}\n"
                + "</script></body></html>";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
