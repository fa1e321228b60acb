// Stand-in for the statistics server and the game server, which can't be had here: an HTTP server
// on 127.0.0.1 and a free port that records and prints each request it gets (method, path with
// query, body) and answers 200 with what it received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInServer {

    /** Each request as "METHOD /path?query body". */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer http;

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    /** http://127.0.0.1:port followed by path. */
    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
        System.out.println("stand-in server got: " + request);
        requests.add(request);
        byte[] echo = request.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, echo.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(echo);
        }
    }
}
