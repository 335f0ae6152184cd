/*
 * Creates the HTTP server implementation from a config, so callers depend only on the
 * IBaseHttpServer interface.
 */
package com.e1c.fts.jetty;

import com.e1c.base.server.IBaseHttpServer;
import com.e1c.fts.jetty.internal.BaseHttpServer;
import com.e1c.meta.IsFactory;

@IsFactory
public class BaseHttpServerFactory {

    public IBaseHttpServer createBaseHttpServer(BaseHttpServerConfig config) {
        return new BaseHttpServer(config);
    }
}
