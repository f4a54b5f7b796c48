// Stand-in for the protocol server that the app names (https://protocols.example/Protocols20/...),
// which can't be had here. It serves the sample data of stubs/server/data on 127.0.0.1, and
// java.net.URL sends requests for that host to it; no other host is reached.
package protocolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ProtocolServer {

    public static final String HOST = "protocols.example";
    private static final String PORT_PROPERTY = "protocolserver.port";

    private ProtocolServer() {
    }

    /**
     * Starts the server on a free port and routes the app's host to it, once per JVM: a copy of
     * this class loaded by another class loader finds the port already set and does nothing.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT_PROPERTY) != null) {
            return;
        }
        File root = new File("stubs/server/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty(PORT_PROPERTY, String.valueOf(port));

        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost())) {
                    throw new IOException("Only " + HOST + " is served here: " + url);
                }
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    /**
     * A GET of a file returns it; a GET of "name.zip" where "name" is a folder returns a zip of that
     * folder made now; anything else is a 404.
     */
    private static void serve(File root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        File folder = new File(root, path.replaceFirst("\\.zip$", ""));
        byte[] body = null;
        if ("GET".equals(exchange.getRequestMethod())) {
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else if (path.endsWith(".zip") && folder.isDirectory()) {
                body = zip(folder);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Entries lie under "folder/", each folder's entry before its contents (the walk's order),
     * since the app's unzip makes no parent folders.
     */
    private static byte[] zip(File folder) throws IOException {
        Path base = folder.getParentFile().toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            paths = walk.collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : paths) {
                String name = base.relativize(path).toString().replace(File.separatorChar, '/');
                boolean isFolder = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(isFolder ? name + "/" : name));
                if (!isFolder) {
                    zip.write(Files.readAllBytes(path));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
