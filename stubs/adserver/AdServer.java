/*
 * Stand-in for the ad server that com.am.adlib fetches its banners from; it is not part of the app.
 * A small HTTP server on 127.0.0.1 that answers GET /apps/<appId>/get with that app's banner page,
 * placed as apps.properties beside this file says, and 404 for an app it doesn't know.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class AdServer {

    private final HttpServer server;

    /** Starts the server on a free port. */
    public AdServer() throws IOException {
        Properties apps = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/adserver/apps.properties"))) {
            apps.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apps/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String placement = path.length == 4 && path[3].equals("get") ? apps.getProperty(path[2]) : null;
            byte[] page = placement == null ? new byte[0] : bannerPage(path[2], placement.split(" ")).getBytes(UTF_8);
            exchange.sendResponseHeaders(placement == null ? 404 : 200, page.length == 0 ? -1 : page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    /** The page carries its placement in markup like name="layouty" value="b", as the banner reads it. */
    private static String bannerPage(String appId, String[] placement) {
        return "<html><head>\n"
                + "<meta name=\"layouty\" value=\"" + placement[0] + "\">\n"
                + "<meta name=\"layoutx\" value=\"" + placement[1] + "\">\n"
                + "<meta name=\"rule\" value=\"" + placement[2] + "\">\n"
                + "</head><body><a href=\"#\">Banner of app " + appId + "</a></body></html>\n";
    }

    public String url(int appId) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/" + appId + "/get";
    }

    public void stop() {
        server.stop(0);
    }
}
