/*
 * Gives an application's handler for a local path: the path items after the application's name.
 */
package com.e1c.base.server;

import com.e1c.base.collection.IReadList;
import com.e1c.core.net.UriBuilder;

public interface IHttpHandlerProvider {

    /**
     * Returns null when no handler serves the path.
     */
    IHttpHandler getHandler(IReadList<String> localPath);

    /**
     * Splits the path into items as UriBuilder.setPath does and asks the list form.
     */
    default IHttpHandler getHandler(String localPath) {
        return getHandler(new UriBuilder().setPath(localPath).getPathItems());
    }
}
