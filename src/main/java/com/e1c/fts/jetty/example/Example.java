/*
 * The example caller: starts a server with an application "hello" (greet and echo handlers) and a
 * default application that reports each request. Arguments: [port [host]].
 */
package com.e1c.fts.jetty.example;

import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandler.Result;
import com.e1c.fts.jetty.BaseHttpServerConfig;
import com.e1c.fts.jetty.BaseHttpServerFactory;

public class Example {

    public static void main(String[] args) throws Exception {
        BaseHttpServerConfig config = new BaseHttpServerConfig();
        // The first argument sets the port and the second the host; without them the config's
        // values stay, and a non-numeric port throws NumberFormatException.
        if (args.length > 0) {
            config.port = Integer.parseInt(args[0]);
        }
        if (args.length > 1) {
            config.host = args[1];
        }
        IBaseHttpServer server = new BaseHttpServerFactory().createBaseHttpServer(config);

        IHttpHandler greet = (req, res) -> {
            // For /hello/greet/Bob, root passes the request on to this handler, and item 0 after
            // its context path is Bob.
            res.writeText("Hello, " + req.afterContextPathItem(0));
            return Result.Handled;
        };
        IHttpHandler echo = (req, res) -> {
            // Sends the request's type back without a charset; the whole body is read into memory
            // before it is written.
            res.setContentType(req.getMimeType(), null);
            byte[] body = req.getInputStream().readAllBytes();
            res.writeAllBytes(body, 0, body.length);
            return Result.Handled;
        };
        IHttpHandler root = (req, res) -> {
            // null when the provider serves no handler for the next path item, which becomes a 404
            // answer here.
            IHttpHandler next = req.getNextHandler();
            if (next == null) {
                res.setStatus(404);
                return Result.Handled;
            }
            return next.handle(req, res);
        };
        server.putHandlerProvider("hello", path -> {
            // An empty local path gives root, which walks on to greet or echo; a path of two or
            // more items maps to "" and gets null.
            if (path.knownSize() == 0) {
                return root;
            }
            switch (path.knownSize() == 1 ? path.get(0) : "") {
                case "greet":
                    return greet;
                case "echo":
                    return echo;
                default:
                    return null;
            }
        });

        // The empty name registers the default application, which gets paths whose first item
        // names no registered application.
        server.putHandlerProvider("", path -> (req, res) -> {
            res.writeText(req.getMethod() + "\n" + req.getRemoteAddr() + "\n" + req.getUri() + "\n");
            return Result.Handled;
        });

        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }
}
