/*
 * Wraps one servlet request together with its parsed URI and the handler provider of the
 * application chosen for it. The URI's path items are split three ways: a base context (the items
 * used to pick the application), a local context that grows one item at a time while handlers are
 * searched, and the items after both. getNextHandler widens the local context through
 * setLocalContextItemCount and asks the provider through getOtherHandler. afterContextPathItem and
 * verb read relative to the current split, so their results shift after each widening.
 */
package com.e1c.fts.jetty.internal;

import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.net.IUri;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.core.collection.ReadList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class BaseHttpRequest implements IBaseHttpRequest {

    protected final IUri uri;
    protected HttpServletRequest request;
    /**
     * Number of path items after the base context that form the local context; it is kept between
     * 0 and the items left after the base context.
     */
    protected int localContextItemCount = 0;
    /**
     * Leading path items used up by application selection: 1 when the first item named a
     * registered application, 0 for the default one.
     */
    protected int baseContextItemCount = 0;
    protected IBaseHttpServer server;
    protected IHttpHandlerProvider handlerProvider;
    /**
     * Free slot for handlers to pass data along one request.
     */
    protected Object contextData;

    public BaseHttpRequest(IUri uri, HttpServletRequest request, IBaseHttpServer server, IHttpHandlerProvider handlerProvider, int baseContextItemCount) {
        this.uri = Objects.requireNonNull(uri);
        this.request = Objects.requireNonNull(request);
        this.server = Objects.requireNonNull(server);
        this.handlerProvider = Objects.requireNonNull(handlerProvider);
        this.baseContextItemCount = baseContextItemCount;
        this.localContextItemCount = 0;
    }

    @Override
    public int baseContextItemCount() {
        return baseContextItemCount;
    }

    public int getLocalContextItemCount() {
        return localContextItemCount;
    }

    public void setLocalContextItemCount(int count) {
        // Clamps to the range 0 to (path items minus base items); with 5 items and base 1, a
        // request of 7 becomes 4 and -2 becomes 0.
        int maxCount = uri.getPathItems().knownSize() - baseContextItemCount;
        localContextItemCount = count < 0 ? 0 : Math.min(maxCount, count);
    }

    /**
     * Each pass widens the local context by one item and returns the first non-null handler. When
     * clamping stops the count from growing, every item is used and null is returned. With 4 items
     * and base 1, it tries local counts 1, 2 and 3, then returns null.
     */
    @Override
    public IHttpHandler getNextHandler() {
        IHttpHandler handler;
        do {
            int previousCount = getLocalContextItemCount();
            setLocalContextItemCount(previousCount + 1);
            if (previousCount == getLocalContextItemCount()) {
                return null;
            }
            handler = getOtherHandler(localContextPath());
        } while (handler == null);
        return handler;
    }

    @Override
    public IHttpHandler getOtherHandler(IReadList<String> localPath) {
        return handlerProvider.getHandler(localPath);
    }

    @Override
    public IHttpHandler getOtherHandler(String localPath) {
        return handlerProvider.getHandler(localPath);
    }

    /**
     * Slices the path items starting at the end of the base context; a negative count is raised to
     * 0.
     */
    @Override
    public IReadList<String> localContextPath(int pathItemCount) {
        return getUri().getPathItems().subList(baseContextItemCount, Math.max(0, pathItemCount));
    }

    @Override
    public IReadList<String> localContextPath() {
        return localContextPath(getLocalContextItemCount());
    }

    /**
     * The index counts from the end of the local context, and a position past the last item yields
     * an empty string instead of failing. With base 1 and local 1, index 0 reads the third path
     * item.
     */
    @Override
    public String afterContextPathItem(int index) {
        int itemIndex = baseContextItemCount + localContextItemCount + index;
        IReadList<String> items = getUri().getPathItems();
        if (itemIndex >= items.knownSize()) {
            return "";
        } else {
            return items.get(itemIndex);
        }
    }

    /**
     * Lower-cases the item so that verb comparisons ignore case.
     */
    @Override
    public String verb(int index) {
        return afterContextPathItem(index).toLowerCase(Locale.ROOT);
    }

    @Override
    public IReadList<String> baseContextPath() {
        if (baseContextItemCount <= 0) {
            return ReadList.empty();
        }
        return uri.getPathItems().subList(0, baseContextItemCount);
    }

    @Override
    public IReadList<String> totalContextPath() {
        if (baseContextItemCount + localContextItemCount <= 0) {
            return ReadList.empty();
        }
        return uri.getPathItems().subList(0, baseContextItemCount + localContextItemCount);
    }

    @Override
    public void setContextData(Object data) {
        contextData = data;
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to; a mismatch shows up as a
     * ClassCastException at the caller.
     */
    @Override
    public <T> T getContextData() {
        return (T) contextData;
    }

    @Override
    public final IBaseHttpServer getServer() {
        return server;
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    @Override
    public final IUri getUri() {
        return uri;
    }

    @Override
    public MimeType getMimeType() {
        String mime = ServletTools.getMimeType(request);
        return MimeType.fromName(mime);
    }

    /**
     * Any IOException from the servlet is rethrown unchecked.
     */
    @Override
    public InputStream getInputStream() {
        try {
            return request.getInputStream();
        } catch (IOException e) {
            throw UncheckedError.wrapError(e);
        }
    }

    @Override
    public String toString() {
        return getUri().toString();
    }
}
