// Stand-in for the reseller panel (a licence and activation server that can't be had here), written for
// this project. It answers EVERY request (any path, GET or POST, any action) with one plain refusal: it
// grants no access, creates no trial, confirms no pairing and registers nothing. Run it with
// `java stubs/panel/PanelServer.java 8480`; src/main/assets/app.json's token_url points the app at it.
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PanelServer {
    static final String REFUSAL = "{\"status\":\"denied\",\"mac_registered\":false,\"mac_has_credentials\":false,"
            + "\"message\":\"Painel de demonstração: acesso não liberado.\"}";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            String form;
            try (InputStream in = exchange.getRequestBody()) {
                form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (form.isEmpty() ? "" : " " + form) + " -> denied");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Panel stand-in (always refuses) on http://127.0.0.1:" + port + "/");
    }
}
