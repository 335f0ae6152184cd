/*
 * The answer to one HTTP request.
 */
package com.e1c.base.server;

import com.e1c.base.net.MimeType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.function.Consumer;

public interface IBaseHttpResponse {

    OutputStream getOutputStream();

    void addCookie(String name, String value);

    void writeText(CharSequence text);

    /**
     * The tests expect this to send a Content-Length and, with no type set, a text/plain type.
     */
    void writeAllText(CharSequence text);

    void writeAllBytes(byte[] buffer, int offset, int size);

    void writeAllBytes(Consumer<ByteArrayOutputStream> write);

    int getStatus();

    void setStatus(int status);

    /**
     * In the tests a null throwable gives 200, SecurityException 403,
     * UnsupportedOperationException 501 and any other 500.
     */
    void setStatus(Throwable ex);

    Throwable getException();

    void complete();

    /**
     * In the tests, two two-byte UTF-8 characters count as 4.
     */
    long writtenBytes();

    void setContentType(MimeType type);

    void setContentType(MimeType type, Charset charset);

    void setContentType(String contentType);

    void setContentLength(int len);
}
