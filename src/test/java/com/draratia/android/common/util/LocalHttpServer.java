/*
 * Runs an in-process JDK HTTP server on loopback for tests: routes are registered by path with a
 * handler or a fixed reply, url builds addresses from the bound port, and stop shuts it down.
 * Handlers run on a cached thread pool, so several requests can be served at once.
 */
package com.draratia.android.common.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

/** A test HTTP server on 127.0.0.1 at an ephemeral port. */
public class LocalHttpServer {
    private final HttpServer mServer;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen one back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public void handle(String path, HttpHandler handler) {
        mServer.createContext(path, handler);
    }

    /** Answers every request on path with status and body. */
    public void reply(String path, final int status, final byte[] body) {
        handle(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Reads the whole request body before replying so a client's upload is consumed.
                ex.getRequestBody().readAllBytes();
                send(ex, status, body);
            }
        });
    }

    public static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        // For the JDK server, -1 means no body and 0 would mean a chunked one, so an empty body is
        // sent as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A URL on a port nothing listens on. */
    public static String closedUrl() throws IOException {
        // Binding and then closing a socket yields a loopback port that nothing listens on
        // afterwards.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        return "http://127.0.0.1:" + port + "/";
    }
}
