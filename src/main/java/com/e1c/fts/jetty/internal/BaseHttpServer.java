/*
 * Runs an embedded Jetty server that sends each HTTP request to an application chosen by the first
 * path item. Applications register an IHttpHandlerProvider under a name in a concurrent map, and
 * the empty name serves as the default. start builds the connector, thread pool and handler from a
 * private copy of the config just before Jetty starts. BaseHttpHandler turns each servlet request
 * into a BaseHttpRequest and BaseHttpResponse pair and passes them to the handler the provider
 * returns for the request's local path.
 */
package com.e1c.fts.jetty.internal;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.ServiceState;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.net.UriBuilder;
import com.e1c.core.text.Str;
import com.e1c.fts.jetty.BaseHttpServerConfig;
import com.e1c.meta.Idempotent;
import com.e1c.meta.IsFactory;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.io.Connection;
import org.mortbay.io.nio.SelectChannelEndPoint;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.log.Log;
import org.mortbay.log.Logger;
import org.mortbay.thread.QueuedThreadPool;
import org.mortbay.thread.ThreadPool;

public class BaseHttpServer implements IBaseHttpServer {

    protected final BaseHttpServerConfig config;
    protected final Server jettyServer = new Server();

    protected final ConcurrentHashMap<String, IHttpHandlerProvider> apps = new ConcurrentHashMap<>();

    public BaseHttpServer(BaseHttpServerConfig config) {
        // The copy keeps later edits to the caller's config from changing this server's host, port
        // or pool settings.
        this.config = config.clone();
    }

    /**
     * Polls every 5 ms while Jetty is starting and returns if it ended up started. Otherwise it
     * waits for any stop in progress, then rebuilds and starts, so a call made during a start
     * returns once that start completes.
     */
    @Idempotent
    @Override
    public void start() {
        try {
            while (jettyServer.isStarting()) {
                ThreadSleep.sleepSilent(5);
            }
            if (jettyServer.isStarted()) {
                return;
            }

            while (jettyServer.isStopping()) {
                ThreadSleep.sleepSilent(5);
            }
            initServer();
            jettyServer.start();
        } catch (Exception e) {
            throw UncheckedError.wrapError(e);
        }
    }

    @Override
    public String getHost() {
        return config.host;
    }

    @Override
    public int getPort() {
        return config.port;
    }

    /**
     * Stops Jetty, then blocks in join until its threads finish.
     */
    @Override
    public void stop() {
        try {
            jettyServer.stop();
            join();
        } catch (Exception e) {
            throw UncheckedError.wrapError(e);
        }
    }

    /**
     * Spins until Jetty reports one of four lifecycle states, and reports Failed only when none of
     * them holds and Jetty is marked failed.
     */
    @Override
    public ServiceState state() {
        do {
            if (jettyServer.isStarted()) {
                return ServiceState.Started;
            }
            if (jettyServer.isStopped()) {
                return ServiceState.Stopped;
            }
            if (jettyServer.isStopping()) {
                return ServiceState.Stopping;
            }
            if (jettyServer.isStarting()) {
                return ServiceState.Starting;
            }
        } while (!jettyServer.isFailed());
        return ServiceState.Failed;
    }

    /**
     * The thread pool is set only by initServer, so before the first start this returns at once
     * instead of joining.
     */
    @Override
    public void join() throws InterruptedException {
        if (jettyServer.getThreadPool() != null) {
            jettyServer.join();
        }
    }

    @Override
    public IHttpHandlerProvider getHandlerProvider(String appName) {
        return apps.get(appName);
    }

    /**
     * Replaces and returns any provider already registered under the name; registering under the
     * empty name sets the default application.
     */
    @Override
    public IHttpHandlerProvider putHandlerProvider(String appName, IHttpHandlerProvider handlerProvider) {
        return apps.put(appName, handlerProvider);
    }

    /**
     * Runs on every start, so the settings are applied again from the copied config each time.
     */
    protected void initServer() {
        if (!config.logging) {
            disableLogging();
        }
        SelectChannelConnector connector = createSelectChannelConnector();

        jettyServer.setThreadPool(createThreadPool());
        jettyServer.setConnectors(new Connector[]{connector});
        jettyServer.setHandler(createHandler());
    }

    protected ThreadPool createThreadPool() {
        QueuedThreadPool pool = new QueuedThreadPool(config.maxPoolThreads);
        if (Str.isNotEmpty(config.threadLabel)) {
            pool.setName(config.threadLabel);
        }
        return pool;
    }

    /**
     * Replaces Jetty's logger for the whole JVM, not just this server: once through the system
     * property and once on the live Log.
     */
    protected void disableLogging() {
        System.setProperty("org.mortbay.log.class", NoLogging.class.getName());
        Log.setLog(new NoLogging());
    }

    protected Handler createHandler() {
        return new BaseHttpHandler(this);
    }

    @IsFactory
    protected SelectChannelConnector createSelectChannelConnector() {
        SelectChannelConnector connector = new CustomSelectChannelConnector();
        // Idle connections are closed after 36,000,000 ms, which is ten hours.
        connector.setMaxIdleTime(36_000_000);
        connector.setReuseAddress(true);
        connector.setPort(config.port);
        connector.setHost(config.host);
        // The backlog is a third of the pool size but at least 50: 300 threads give 100, and 90
        // threads give 50.
        connector.setAcceptQueueSize(Math.max(50, config.maxPoolThreads / 3));
        connector.setStatsOn(false);
        // Acceptor threads number one less than the CPU count, with at least one: 8 cores give 7
        // and 1 core gives 1.
        connector.setAcceptors(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        connector.setRequestBufferSize(config.requestBufferSize);
        connector.setHeaderBufferSize(config.headerBufferSize);
        return connector;
    }

    public static class BaseHttpHandler extends AbstractHandler {

        protected IBaseHttpServer server;
        /**
         * Applied only when the request has no query encoding yet.
         */
        protected final String queryEncoding = "UTF-8";

        public BaseHttpHandler(IBaseHttpServer server) {
            this.server = Objects.requireNonNull(server);
        }

        public UriBuilder buildUri(HttpServletRequest request) {
            UriBuilder uriBuilder = ServletTools.buildUri(request);
            // Path items are decoded once here, so handlers see plain text.
            if (uriBuilder.isPathItemsEncoded()) {
                uriBuilder.decodePathItems();
            }
            return uriBuilder;
        }

        protected BaseHttpRequest createHttpRequest(UriBuilder uri, HttpServletRequest request, IHttpHandlerProvider handlerProvider,
                                                    int baseContextItemCount) {
            return new BaseHttpRequest(uri, request, server, handlerProvider, baseContextItemCount);
        }

        protected BaseHttpResponse createHttpResponse(BaseHttpRequest request, HttpServletResponse response) {
            return new BaseHttpResponse(response);
        }

        /**
         * Returns early, without marking the request handled, for committed or already-handled
         * requests and for favicon paths.
         */
        @Override
        public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
                throws IOException, ServletException {
            Request baseRequest = request instanceof Request ? (Request) request
                    : HttpConnection.getCurrentConnection().getRequest();
            if (response.isCommitted() || baseRequest.isHandled()) {
                return;
            }

            String path = request.getPathInfo();
            if(path.startsWith("/favicon.ico"))
            {
                return;
            }

            // This is set before buildUri reads the parameter map, since Jetty decodes query
            // parameters with this encoding when they are first read.
            String currentEncoding = baseRequest.getQueryEncoding();
            if (currentEncoding == null || currentEncoding.isEmpty()) {
                baseRequest.setQueryEncoding(queryEncoding);
            }

            // The first path item selects the application; fall back to the default one.
            UriBuilder uriBuilder = buildUri(request);
            // For /shop/items with a provider registered as shop, appName is shop and the base
            // count is 1. Without one, the default provider gets the whole path with base count 0,
            // so shop becomes part of its local path.
            String appName = "";
            int baseContextItemCount = 0;
            if (uriBuilder.getPathItemsCount() > 0) {
                appName = uriBuilder.getPathItem(0);
                baseContextItemCount = 1;
            }

            IHttpHandlerProvider handlerProvider = server.getHandlerProvider(appName);
            if (handlerProvider == null && !appName.isEmpty()) {
                appName = "";
                baseContextItemCount = 0;
                handlerProvider = server.getHandlerProvider(appName);
            }

            // Neither the named nor the default application exists, so the request ends as 404
            // without being marked handled.
            if (handlerProvider == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            BaseHttpRequest req = createHttpRequest(uriBuilder, request, handlerProvider, baseContextItemCount);
            BaseHttpResponse res = createHttpResponse(req, response);

            try {
                // The local count is still 0 here, so the provider receives the path slice right
                // after the base context.
                IHttpHandler handler = handlerProvider.getHandler(req.localContextPath());
                if (handler == null) {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    IHttpHandler.Result result = handler.handle(req, res);
                    // Only Handled marks the base request as handled; any other result leaves it
                    // unmarked.
                    if (result == IHttpHandler.Result.Handled) {
                        baseRequest.setHandled(true);
                    }
                }
            } catch (IOException | ServletException e) {
                throw e;
            } catch (Exception ex) {
                throw new ServletException(ex);
            }
        }
    }

    protected static class CustomSelectChannelConnector extends SelectChannelConnector {

        // Connections do not send the server version header.
        @Override
        protected Connection newConnection(SocketChannel channel, SelectChannelEndPoint endpoint) {
            HttpConnection con = new HttpConnection(this, endpoint, getServer());
            con.getGenerator().setSendServerVersion(false);
            return con;
        }
    }

    /**
     * Discards every message; getLogger returns this same instance, so named loggers are silenced
     * too.
     */
    public static class NoLogging implements Logger {

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public void setDebugEnabled(boolean b) {
        }

        @Override
        public void info(String message, Object arg1, Object arg2) {
        }

        @Override
        public void debug(String message, Throwable throwable) {
        }

        @Override
        public void debug(String message, Object arg1, Object arg2) {
        }

        @Override
        public void warn(String message, Object arg1, Object arg2) {
        }

        @Override
        public void warn(String message, Throwable throwable) {
        }

        @Override
        public Logger getLogger(String name) {
            return this;
        }
    }
}
