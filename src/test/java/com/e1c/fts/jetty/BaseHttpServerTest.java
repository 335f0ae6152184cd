/*
 * Drives the server as a caller does: a config, the factory, providers written here, real HTTP.
 */
package com.e1c.fts.jetty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandler.Result;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.ServiceState;
import com.e1c.fts.jetty.internal.BaseHttpServer;
import com.e1c.fts.jetty.internal.ServletTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.log.Log;

class BaseHttpServerTest {

    /**
     * Lets a test give a handler as a function that returns the body text; text wraps it into an
     * IHttpHandler.
     */
    interface TextHandler {
        String text(IBaseHttpRequest req, IBaseHttpResponse res) throws Exception;
    }

    /**
     * One client for all tests, held to HTTP/1.1 so it sends plain HTTP/1.1 requests without
     * trying an upgrade.
     */
    static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * JUnit makes a new instance for each test method, so each test gets its own config and a
     * fresh free port from the constructor.
     */
    protected BaseHttpServerConfig config = new BaseHttpServerConfig();
    protected IBaseHttpServer server;

    BaseHttpServerTest() {
        config.port = freePort();
        // With logging off, loggingOffSilencesJetty expects nothing on System.err.
        config.logging = false;
    }

    @AfterEach
    void stopServer() {
        // Tests that set server to null have already stopped it or never got it running.
        if (server != null) {
            server.stop();
        }
    }

    static int freePort() {
        // Port 0 lets the OS pick any free port; the socket closes again before the server binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static IHttpHandler text(TextHandler handler) {
        return (req, res) -> {
            // Writes the returned text with writeText and always reports Handled.
            res.writeText(handler.text(req, res));
            return Result.Handled;
        };
    }

    /**
     * Creates the server on first use, registers the provider and starts it.
     */
    IBaseHttpServer serve(String app, IHttpHandlerProvider provider) {
        // Reuses a server the test already created, so several serve calls add applications to one
        // server; start runs on every call, also when the server is already running, as in
        // routesByFirstPathItem.
        if (server == null) {
            server = new BaseHttpServerFactory().createBaseHttpServer(config);
        }
        server.putHandlerProvider(app, provider);
        server.start();
        return server;
    }

    HttpResponse<String> send(String method, String path, String contentType, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.port + path)).timeout(Duration.ofSeconds(10))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // ISO-8859-1 maps each byte to one char, so body() keeps the raw bytes; utf8 turns them
        // back into bytes and decodes them as UTF-8.
        return client.send(request.build(), BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null, null);
    }

    static String utf8(HttpResponse<String> response) {
        return new String(response.body().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    @Test
    void createsFromACopyOfTheConfig() throws Exception {
        // Keeps the port the server is created with; the config is then changed after creation to
        // show the server kept its own copy.
        int port = config.port;
        config.threadLabel = "web";
        config.headerBufferSize = 2048;
        server = new BaseHttpServerFactory().createBaseHttpServer(config);
        config.port = freePort();
        config.threadLabel = "other";
        // serve reuses the server made above, so the new port and label set after creation must
        // not reach it.
        serve("", path -> text((req, res) -> Thread.currentThread().getName()));
        // Set back so get reaches the server, which still listens on the first port.
        config.port = port;
        assertEquals(port, server.getPort());
        // The handler answers with its thread's name, which must contain the label given before
        // creation.
        assertTrue(get("/").body().contains("@web-"));

        HttpRequest big = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                .header("X-Big", "x".repeat(4000)).build();
        // A 4000-byte header exceeds the 2048-byte header buffer set before creation, so the
        // server refuses it with 413.
        assertEquals(413, client.send(big, BodyHandlers.ofString()).statusCode());
    }

    @Test
    void lifecycle() throws Exception {
        server = new BaseHttpServerFactory().createBaseHttpServer(config);
        // A new server reports Stopped before its first start.
        assertEquals(ServiceState.Stopped, server.state());
        serve("", path -> text((req, res) -> "up"));
        // serve has already started it, so this second start must leave it Started.
        server.start();
        assertEquals(ServiceState.Started, server.state());
        assertEquals("up", get("/").body());

        server.stop();
        // join returns once the server has stopped; then nothing listens, so the next connect
        // fails.
        server.join();
        assertEquals(ServiceState.Stopped, server.state());
        assertThrows(ConnectException.class, () -> get("/"));

        // A stopped server starts again with its providers still registered.
        server.start();
        assertEquals("up", get("/").body());
    }

    @Test
    void startOnAPortInUseFails() throws Exception {
        try (ServerSocket taken = new ServerSocket(config.port, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            server = new BaseHttpServerFactory().createBaseHttpServer(config);
            assertThrows(Exception.class, server::start);
            assertEquals(ServiceState.Failed, server.state());
        }
        // Cleared so stopServer skips the failed server.
        server = null;
    }

    @Test
    void routesByFirstPathItem() throws Exception {
        // The provider serves only the empty local path, yet /app/x reaches it, and the base
        // context path is [app].
        serve("app", path -> path.knownSize() == 0 ? text((req, res) -> "app " + req.baseContextPath()) : null);
        assertEquals("app [app]", get("/app/x").body());
        // No default application is registered yet, so an unknown first item gives 404.
        assertEquals(404, get("/none").statusCode());

        // The default application has no name item: the base item count is 0, and items after the
        // context start at the first path item.
        serve("", path -> text((req, res) -> "default " + req.baseContextItemCount() + " " + req.afterContextPathItem(0)
                + req.afterContextPathItem(1)));
        HttpResponse<String> response = get("/other/y");
        assertEquals("default 0 othery", response.body());
        // The server sends no Server header.
        assertFalse(response.headers().firstValue("Server").isPresent());
        // /favicon.ico gets 404 even though the default provider answers every path.
        assertEquals(404, get("/favicon.ico").statusCode());

        // putHandlerProvider returns the provider it replaced.
        assertEquals(server.getHandlerProvider("app"), server.putHandlerProvider("app", path -> null));
        // A provider that returns null for every path gives 404.
        assertEquals(404, get("/app").statusCode());
        serve("app", path -> (req, res) -> {
            res.setStatus(200);
            return Result.NotHandled;
        });
        // NotHandled ends in 404 even though the handler set 200.
        assertEquals(404, get("/app").statusCode());
    }

    @Test
    void handlerChainWidensTheLocalContext() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records what the second handler in the chain sees, then answers with its own next
        // handler, which is null because the provider serves nothing after items.
        IHttpHandler items = text((req, res) -> {
            seen.add(req.localContextPath() + " " + req.totalContextPath() + " " + req.afterContextPathItem(0)
                    + " " + req.verb(1) + " '" + req.afterContextPathItem(2) + "' " + req.getContextData());
            return String.valueOf(req.getNextHandler());
        });
        IHttpHandler root = (req, res) -> {
            seen.add(req.baseContextPath() + " " + req.totalContextPath() + " " + req.localContextPath());
            // The slashes around "/items/" are dropped, so the string form finds the same handler
            // as the list [items].
            assertEquals(items, req.getOtherHandler("/items/"));
            // Set in root and read by items, so context data lasts across the hand-over to the
            // next handler.
            req.setContextData("data");
            return req.getNextHandler().handle(req, res);
        };
        serve("shop", path -> path.knownSize() == 0 ? root
                : path.knownSize() == 1 && path.get(0).equals("items") ? items : null);
        assertEquals("null", get("/shop/items/42/Edit").body());
        // Root sees base [shop] and an empty local path; items sees local [items], total [shop,
        // items], 42 as item 0, verb(1) as "edit" from Edit, and an empty item at index 2.
        assertEquals(List.of("[shop] [shop] []", "[items] [shop, items] 42 edit '' data"), seen);

        seen.clear();
        // In the default application the base path is empty, so the total path equals the local
        // one, and verb(1) past the end is empty.
        serve("", path -> path.knownSize() == 0 ? root : items);
        get("/items/1");
        assertEquals(List.of("[] [] []", "[items] [items] 1  '' data"), seen);
    }

    @Test
    void requestData() throws Exception {
        // Answers with method, remote address, whole URI, second path item, type and body text.
        serve("", path -> text((req, res) -> req.getMethod() + " " + req.getRemoteAddr() + " " + req.getUri()
                + " " + req.getUri().getPathItems().get(1) + " '" + req.getMimeType() + "' "
                + new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        // The path holds UTF-8 escapes and an escaped space, and the query repeats the name a.
        HttpResponse<String> response = send("POST", "/data/p%C3%A4th%20x?a=1&a=2", "application/json; charset=UTF-8",
                "{\"k\":\"ä\"}".getBytes(StandardCharsets.UTF_8));
        // The expected URI has its path decoded and keeps only a=1, and the type comes without its
        // charset parameter.
        assertEquals("POST 127.0.0.1 http://127.0.0.1:" + config.port + "/data/päth x?a=1 päth x 'application/json' {\"k\":\"ä\"}",
                utf8(response));
        // Without a Content-Type the type prints as an empty string, and the body is empty.
        assertTrue(get("/q/r").body().endsWith("'' "));
        // Query values come back decoded: %C3%A4 shows as ä.
        assertTrue(utf8(get("/q/r?v=%C3%A4")).contains("?v=ä r"));
    }

    @Test
    void responseBody() throws Exception {
        // A thread-safe queue carries the count from the server's handler thread to the test
        // thread; take waits until it arrives.
        LinkedBlockingQueue<Long> written = new LinkedBlockingQueue<>();
        serve("", path -> (req, res) -> {
            switch (req.verb(0)) {
                case "text":
                    res.setContentType(MimeType.Text_Plain, StandardCharsets.ISO_8859_1);
                    // With ISO-8859-1 set, ä goes out as one byte.
                    res.writeText("ä");
                    break;
                case "all":
                    res.addCookie("k", "v");
                    // With no type set this sends UTF-8 text/plain and a Content-Length, here 4
                    // for two two-byte characters.
                    res.writeAllText("äö");
                    written.add(res.writtenBytes());
                    break;
                case "bytes":
                    res.setContentType(MimeType.fromName("application/octet-stream"));
                    // The consumer fills a buffer first, so the length is known before sending:
                    // Content-Length 3.
                    res.writeAllBytes(out -> out.writeBytes(new byte[]{1, 2, 3}));
                    break;
                default:
                    res.setContentType("text/html");
                    // After a bare "text/html" type both getOutputStream and writeAllBytes must
                    // throw; after setContentType with a MimeType the stream is usable.
                    assertThrows(IllegalStateException.class, res::getOutputStream);
                    assertThrows(IllegalStateException.class, () -> res.writeAllBytes(new byte[1], 0, 1));
                    res.setContentType(MimeType.Text_Xml, null);
                    res.getOutputStream().write("<a/>".getBytes(StandardCharsets.UTF_8));
            }
            // complete runs after every branch.
            res.complete();
            return Result.Handled;
        });
        HttpResponse<String> text = get("/text");
        assertEquals("\u00e4", text.body());
        // Spaces and case are removed before comparing, so only the type and charset count.
        assertEquals("text/plain;charset=iso-8859-1", text.headers().firstValue("Content-Type").get().replace(" ", "").toLowerCase());

        HttpResponse<String> all = get("/all");
        assertEquals("äö", utf8(all));
        assertEquals("4", all.headers().firstValue("Content-Length").get());
        assertEquals(4, written.take());
        assertTrue(all.headers().firstValue("Content-Type").get().toLowerCase().startsWith("text/plain"));
        assertTrue(all.headers().firstValue("Set-Cookie").get().startsWith("k=v"));

        HttpResponse<String> bytes = get("/bytes");
        assertArrayEquals(new byte[]{1, 2, 3}, bytes.body().getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("3", bytes.headers().firstValue("Content-Length").get());

        HttpResponse<String> xml = get("/stream");
        assertEquals("<a/>", xml.body());
        // A null charset sends the type alone.
        assertEquals("text/xml", xml.headers().firstValue("Content-Type").get());
    }

    @Test
    void statusFromThrowable() throws Exception {
        serve("", path -> text((req, res) -> {
            // A status not yet set reads -1.
            int before = res.getStatus();
            switch (req.verb(0)) {
                case "ok":
                    res.setStatus((Throwable) null);
                    break;
                case "forbidden":
                    res.setStatus(new SecurityException());
                    break;
                case "unsupported":
                    res.setStatus(new UnsupportedOperationException());
                    break;
                case "accepted":
                    res.setStatus(202);
                    break;
                default:
                    res.setStatus(new IllegalStateException());
            }
            // getException holds the throwable given to setStatus and is null after the others.
            return before + " " + res.getStatus() + " " + res.getException();
        }));
        // A null throwable gives 200, SecurityException 403, UnsupportedOperationException 501, an
        // int keeps its value, and any other throwable gives 500.
        assertEquals(List.of("-1 200 null", "-1 403 java.lang.SecurityException",
                "-1 501 java.lang.UnsupportedOperationException", "-1 202 null", "-1 500 java.lang.IllegalStateException"),
                List.of(get("/ok").body(), get("/forbidden").body(), get("/unsupported").body(), get("/accepted").body(),
                        get("/fail").body()));
        // The mapped status also reaches the client, not only getStatus.
        assertEquals(403, get("/forbidden").statusCode());
    }

    @Test
    void servletTools() throws Exception {
        // A bare Jetty server without the factory, so ServletTools is tested on its own.
        Server jetty = new Server(config.port);
        jetty.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
                    throws IOException {
                ((Request) request).setHandled(true);
                // buildUri gives the full request URI with its query, and getMimeType drops the
                // charset parameter.
                String answer = ServletTools.buildUri(request) + " " + ServletTools.getMimeType(request);
                if (target.startsWith("/xml")) {
                    ServletTools.setXml(response, "<" + answer + "/>");
                } else if (target.startsWith("/ru")) {
                    ServletTools.setPlainText(response, "\u041f\u0440\u0438\u0432\u0435\u0442");
                } else {
                    ServletTools.setPlainText(response, answer);
                }
            }
        });
        jetty.start();
        try {
            HttpResponse<String> plain = send("POST", "/a/b?x=1", "application/json; charset=UTF-8", new byte[1]);
            assertEquals("http://127.0.0.1:" + config.port + "/a/b?x=1 application/json", plain.body());
            // setPlainText sends the text as UTF-8 text/plain.
            assertEquals("text/plain; charset=utf-8", plain.headers().firstValue("Content-Type").get().toLowerCase());
            HttpResponse<String> xml = get("/xml");
            // A GET carries no type, so the answer ends in the space before the empty type.
            assertEquals("<http://127.0.0.1:" + config.port + "/xml />", xml.body());
            assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml"));
            // Text given as Unicode escapes must come back intact as UTF-8.
            assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", utf8(get("/ru")));
        } finally {
            // Stops the bare server even when an assertion fails, so the port is freed.
            jetty.stop();
        }
    }

    @Test
    void loggingOffSilencesJetty() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captures System.err for the server's whole life; autoflush pushes every write into the
        // buffer.
        System.setErr(new PrintStream(captured, true));
        try {
            // A provider that always returns null makes the request end in 404.
            serve("", path -> null);
            get("/");
            server.stop();
            // Already stopped, so stopServer skips it.
            server = null;
        } finally {
            // Restores System.err even when the request throws.
            System.setErr(err);
        }
        assertEquals("", captured.toString());
        // Jetty's static logger must have been replaced by the server's NoLogging class.
        assertTrue(Log.getLog() instanceof BaseHttpServer.NoLogging);
    }
}
