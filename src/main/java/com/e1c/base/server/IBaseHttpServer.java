/*
 * An HTTP server that sends each request to an application picked by the first path item.
 */
package com.e1c.base.server;

public interface IBaseHttpServer {

    void start();

    String getHost();

    int getPort();

    void stop();

    ServiceState state();

    void join() throws InterruptedException;

    IHttpHandlerProvider getHandlerProvider(String appName);

    IHttpHandlerProvider putHandlerProvider(String appName, IHttpHandlerProvider handlerProvider);
}
