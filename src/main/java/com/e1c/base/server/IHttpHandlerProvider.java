/*
 * Gives an application's handler for a local path: the path items after the application's name.
 */
package com.e1c.base.server;

import com.e1c.base.collection.IReadList;
import com.e1c.core.collection.ReadList;

import java.util.Arrays;

public interface IHttpHandlerProvider {

    /**
     * Returns null when no handler serves the path.
     */
    IHttpHandler getHandler(IReadList<String> localPath);

    /**
     * Splits the path on '/', drops empty items and asks the list form.
     */
    default IHttpHandler getHandler(String localPath) {
        return getHandler(new ReadList<>(Arrays.stream(localPath.split("/")).filter(s -> !s.isEmpty()).toList()));
    }
}
