// Stand-in for the web server hosting the images of the indoor SDK's events (their html points at
// http://127.0.0.1:8490/<name>): serves the PNG files of the images folder of the SDK stand-in's data
// (system property zaltaren.data.dir, default stubs/data/sdk), 404 for any other name.
package stubs.images;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class EventImageServer {
    public static final int PORT = 8490;

    private final HttpServer server;

    private EventImageServer() throws IOException {
        final File dir = new File(System.getProperty("zaltaren.data.dir", "stubs/data/sdk"), "images");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File file = new File(dir, name);
            if (name.endsWith(".png") && file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
    }

    public static EventImageServer start() throws IOException {
        EventImageServer images = new EventImageServer();
        images.server.start();
        return images;
    }

    public void stop() {
        server.stop(0);
    }
}
