/*
 * One HTTP request as handlers see it: its data and its place in the application's path.
 */
package com.e1c.base.server;

import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.MimeType;

import java.io.InputStream;

public interface IBaseHttpRequest {

    /**
     * In the tests this is one for a named application and zero for the default application, which
     * has no name item in the path.
     */
    int baseContextItemCount();

    IHttpHandler getNextHandler();

    IHttpHandler getOtherHandler(IReadList<String> localPath);

    IHttpHandler getOtherHandler(String localPath);

    IReadList<String> localContextPath(int pathItemCount);

    IReadList<String> localContextPath();

    /**
     * The tests count this index from the first item after the total context path, expect an empty
     * string past the last item, and expect verb to lower-case its item.
     */
    String afterContextPathItem(int index);

    String verb(int index);

    IReadList<String> baseContextPath();

    IReadList<String> totalContextPath();

    /**
     * The tests read this data back in the next handler of the same request.
     */
    void setContextData(Object data);

    <T> T getContextData();

    IBaseHttpServer getServer();

    String getMethod();

    String getRemoteAddr();

    IUri getUri();

    MimeType getMimeType();

    InputStream getInputStream();
}
