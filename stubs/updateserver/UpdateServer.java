/*
 * Stand-in for BTClient's update server, which can't be had here. A plain Java program:
 *   java stubs/updateserver/UpdateServer.java PORT FOLDER
 * answers GET <base path>weixin/download?softtype=4&filename=NAME with the bytes of FOLDER/NAME,
 * and 404 when there is no such file. It listens on this machine (127.0.0.1) only.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Serves files from one folder over HTTP on the loopback address: the handler takes the last
 * filename parameter of a path ending in /weixin/download and returns that file's bytes with 200,
 * otherwise 404.
 */
public class UpdateServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on port " + args[0] + ", serving " + args[1]);
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = null;
                String query = exchange.getRequestURI().getRawQuery();
                if (exchange.getRequestURI().getPath().endsWith("/weixin/download") && query != null) {
                    for (String pair : query.split("&")) {
                        if (pair.startsWith("filename=")) {
                            file = new File(folder, URLDecoder.decode(pair.substring(9), "UTF-8"));
                        }
                    }
                }
                if (file == null || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, data.length);
                    OutputStream body = exchange.getResponseBody();
                    body.write(data);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
