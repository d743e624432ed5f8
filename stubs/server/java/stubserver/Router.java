/*
 * Hands each request to the handler registered for its path (exact, or the longest prefix that
 * ends in "/"), and writes the answer. For tests, faults are asked first: the first answer that
 * one gives (not null) stands instead, e.g. an HTTP error; StubServer.startFresh clears them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Router implements HttpHandler {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private final Map<String, Handler> routes = new TreeMap<>();
    public final List<Handler> faults = new CopyOnWriteArrayList<>();

    public void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = null;
            for (Handler fault : faults) {
                reply = reply == null ? fault.handle(request) : reply;
            }
            Handler handler = find(request.path);
            if (reply == null) {
                reply = handler == null ? Reply.text(404, "no such page: " + request.path) : handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Handler find(String path) {
        Handler handler = routes.get(path);
        String best = null;
        if (handler == null) {
            for (String route : routes.keySet()) {
                if (route.endsWith("/") && path.startsWith(route) && (best == null || route.length() > best.length())) {
                    best = route;
                }
            }
            handler = best == null ? null : routes.get(best);
        }
        return handler;
    }
}
