/*
 * Server stand-in: one small program on one loopback port that plays every server the app talks
 * to (its app server under /finnsys/app/, that server's parent folder, the KYC-status, KYC,
 * IP-geolocation, NSE gateway, fund gateway and BSE services). Its data come from seed.json
 * beside it and live in memory: what the app changes stays until the program ends or reset()
 * reloads the seed. It is the SMS gateway too: an OTP that it sends is printed here.
 *
 * Run: mvn -q test-compile exec:java [-Dexec.args=<port>]   (the app's base_url points at 8765)
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int PORT = 8765;

    private static StubServer running;

    public final Store store = new Store();
    public final Router router = new Router();
    private HttpServer http;

    StubServer() {
        AppServer app = new AppServer(store);
        app.register(router);
        new HomeServer(store).register(router, app);
        KycServer kyc = new KycServer(store);
        kyc.register(router);
        new KycStepsServer(store, kyc).register(router);
        NseServer nse = new NseServer(store);
        nse.register(router);
        new AccountServer(store, app, nse).register(router);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /** Starts the stand-in on the port, once per class loader. */
    public static synchronized StubServer start(int port) throws IOException {
        if (running == null) {
            StubServer server = new StubServer();
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.http.createContext("/", server.router);
            server.http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.http.start();
            running = server;
        }
        return running;
    }

    /** For tests: the stand-in on the app's port with its seed data fresh and no faults. */
    public static synchronized StubServer startFresh() {
        try {
            start(PORT);
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " is taken: stop the other server stand-in", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        running.store.reset();
        running.router.faults.clear();
        return running;
    }
}
