// Stand-in for the campaign server behind Promotion's CAMPAIGN_LINK, which can't be reached here: a
// loopback file server on a free port, serving the files of stubs/campaignserver/files. In an XML
// file, ${BASE} becomes this server's address, so the campaign's URLs point back at it.
package campaignserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CampaignServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    public CampaignServer() throws IOException {
        this(new File("stubs/campaignserver/files"));
    }

    public CampaignServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address of a file of the folder; a query after its name is ignored. */
    public String url(String name) {
        return base() + "/" + name;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".xml")) {
            body = new String(body, StandardCharsets.UTF_8).replace("${BASE}", base())
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
