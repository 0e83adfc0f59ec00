// Stand-in for the ip-api.com lookup service that MyActivity.LocationFromInternet reads
// (http://ip-api.com/csv), which cannot be had here. A small HTTP server on this machine: it answers
// GET /csv with the place of the requesting address, looked up in a table of address ranges
// (ranges.csv beside this file), in the service's CSV form
// status,country,countryCode,region,regionName,city,zip,lat,lon,timezone,isp,org,as,query
// or "fail,<message>,<query>" for an address the table does not hold. The app reaches it as an HTTP
// proxy, without a code change: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Standalone: java stubs/ipapi/IpApiServer.java <port> [table]   (from the project root)
package ipapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class IpApiServer implements AutoCloseable {

    private static class Range {
        BigInteger from, to;
        String fields; // country ... as, as the answer gives them
    }

    private final List<Range> table = new ArrayList<>();
    private final HttpServer server;

    /** Reads the table (a header line, then from,to,country,...,as per line) and starts serving. */
    public IpApiServer(int port, String tablePath) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(tablePath), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) continue;
            String[] parts = line.split(",", 3);
            Range range = new Range();
            range.from = new BigInteger(1, InetAddress.getByName(parts[0]).getAddress());
            range.to = new BigInteger(1, InetAddress.getByName(parts[1]).getAddress());
            range.fields = parts[2];
            table.add(range);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // As a proxy it gets "GET http://ip-api.com/csv": only the path counts, not the host.
    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String text;
        // Only the bare /csv is answered; ip-api.com also serves /csv/<address>, which gets 404
        // here.
        if (exchange.getRequestURI().getPath().equals("/csv")) {
            text = lookup(exchange.getRemoteAddress().getAddress());
        } else {
            status = 404;
            text = "404 page not found";
        }
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String lookup(InetAddress address) {
        BigInteger value = new BigInteger(1, address.getAddress());
        String query = address.getHostAddress();
        for (Range range : table) {
            if (value.compareTo(range.from) >= 0 && value.compareTo(range.to) <= 0) {
                return "success," + range.fields + "," + query;
            }
        }
        // A public address outside the table gets fail here, where ip-api.com answers success.
        return "fail," + (address.isSiteLocalAddress() ? "private range" : "reserved range") + "," + query;
    }

    public static void main(String[] args) throws IOException {
        String tablePath = args.length > 1 ? args[1] : "stubs/ipapi/ranges.csv";
        IpApiServer server = new IpApiServer(Integer.parseInt(args[0]), tablePath);
        System.out.println("ip-api.com stand-in on 127.0.0.1:" + server.getPort() + " with " + tablePath);
    }
}
