/*
 * Lifecycle states of a service.
 */
package com.e1c.base.server;

public enum ServiceState {
    Starting,
    Started,
    Stopping,
    Stopped,
    Failed
}
