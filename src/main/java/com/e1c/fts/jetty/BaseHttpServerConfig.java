/*
 * Holds the settings an embedded HTTP server is built from: the bind address, the port, the thread
 * pool size, the buffer sizes, logging and the thread name label.
 */
package com.e1c.fts.jetty;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

@Dto
public class BaseHttpServerConfig extends SimpleConfig<BaseHttpServerConfig> {
    public String host = "127.0.0.1";
    public int port = 1978;
    public int maxPoolThreads = 300;
    public int requestBufferSize = 16384;
    public int headerBufferSize = 8192;
    public boolean logging = true;
    public String threadLabel = "";
}
