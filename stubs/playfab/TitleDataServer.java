// Stand-in for the PlayFab title-data service (Server/GetTitleData, which BaseActivity.RedirectInfoFetch asks at
// Constants.TITLE_DATA_URL): a small HTTP server on 127.0.0.1, on a free port, that answers
// POST /Server/GetTitleData with the title data in the JSON file it is given (the map of keys such as
// "gameredirectconfig" and "crosspromotiondata"), wrapped as PlayFab wraps it:
// {"code":200,"status":"OK","data":{"Data":<the file>}}. The file is read on every request; while it is
// missing the reply is PlayFab's HTTP 500 error. Run alone: java -cp target/classes playfab.TitleDataServer data.json
package playfab;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class TitleDataServer implements Closeable {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public TitleDataServer(final File dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Server/GetTitleData", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String body;
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{\"code\":405,\"status\":\"MethodNotAllowed\"}";
            } else if (!dataFile.isFile()) {
                requests.incrementAndGet();
                status = 500;
                body = "{\"code\":500,\"status\":\"InternalServerError\",\"error\":\"InternalServerError\"}";
            } else {
                requests.incrementAndGet();
                String data = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).trim();
                body = "{\"code\":200,\"status\":\"OK\",\"data\":{\"Data\":" + data + "}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The address to put in Constants.TITLE_DATA_URL (or the system property title.data.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Server/GetTitleData";
    }

    /** POST requests answered so far. */
    public int requestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new TitleDataServer(new File(args[0])).url());
    }
}
