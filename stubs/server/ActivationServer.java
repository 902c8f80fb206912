// Stand-in for the activation (licence) server, which can't be had here: it answers every
// activation request with a refusal, and keeps the codes it was sent.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivationServer implements AutoCloseable {

    public final List<String> codes = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Listens where the "activation.server" setting points. */
    public ActivationServer(String address) throws IOException {
        URI uri = URI.create(address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            codes.add(URLDecoder.decode(form.replaceFirst("^code=", ""), "UTF-8"));
            byte[] body = "{\"status\":\"refused\",\"message\":\"This activation code is not valid.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to set as "activation.server"; port 0 asks for a free port. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
