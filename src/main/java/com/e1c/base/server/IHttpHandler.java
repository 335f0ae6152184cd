/*
 * Answers one HTTP request.
 */
package com.e1c.base.server;

public interface IHttpHandler {

    enum Result {
        Handled,
        NotHandled
    }

    /**
     * In the tests NotHandled ends in a 404 answer, whatever status the handler set.
     */
    Result handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception;
}
