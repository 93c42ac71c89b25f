// Stand-in for YouTube's feed and thumbnail servers, which cannot be reached here: an HTTP server
// on the loopback address that serves a folder. /feeds/videos.xml?channel_id=ID answers with the
// folder's ID.xml, any other path with the file at that path, and anything absent with 404.
// route() points the JVM's https requests at it, through the system property youtube.stub.
package net.mivorio.dev611268.app628292;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class FeedServer {

    private FeedServer() {
    }

    /**
     * Starts serving the folder and routes https requests to it; stop the returned server when done.
     */
    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        System.setProperty("youtube.stub", "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort());
        route();
        return server;
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/feeds/videos.xml") && query != null && query.startsWith("channel_id=")) {
            path = "/" + query.substring("channel_id=".length()) + ".xml";
        }
        File file = new File(folder, path).getCanonicalFile();
        boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void route() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Every https URL is sent here whatever its host, with only its path and query
                    // kept, so a thumbnail link on i1.ytimg.com is looked up in the same folder as
                    // a feed, unlike real https, which reaches each host.
                    return new URL(System.getProperty("youtube.stub") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier run in this JVM; it reads youtube.stub on every request.
        }
    }
}
