/*
 * Adapts a servlet response to the framework's response interface and routes body writes through a
 * byte-counting stream, so writtenBytes can report how much was sent. A content type must be
 * chosen before any output. The text helpers pick text/plain when none is set, while
 * getOutputStream and writeAllBytes refuse to write until setContentType with a MimeType has run.
 * The writeAll variants buffer the whole body first, so Content-Length can be set to the exact
 * size before any byte goes out.
 */
package com.e1c.fts.jetty.internal;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.core.io.ByteArrayOutputStreamEx;
import com.e1c.core.io.Io;
import com.e1c.core.io.MeteredOutputStream;
import com.e1c.core.net.HttpTools;
import com.e1c.core.text.Str;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class BaseHttpResponse implements IBaseHttpResponse {

    protected HttpServletResponse response;
    protected MeteredOutputStream out;

    /**
     * Last throwable passed to setStatus(Throwable); it is null after a success.
     */
    protected Throwable ex;
    protected boolean completed = false;
    protected MimeType type = null;
    protected Charset charset = null;
    protected Charset defaultCharset = StandardCharsets.UTF_8;
    /**
     * Stays -1 until setStatus is called; the servlet's own default status is not reflected here.
     */
    protected int status = -1;

    public BaseHttpResponse(HttpServletResponse response) {
        this.response = response;
        try {
            this.out = new MeteredOutputStream(response.getOutputStream());
        } catch (IOException e) {
            throw UncheckedError.wrapError(e);
        }
        this.ex = null;
    }

    @Override
    public OutputStream getOutputStream() {
        if (type == null) {
            throw new IllegalStateException("You must call setContentType(...) before write content.");
        }
        return out;
    }

    @Override
    public void addCookie(String name, String value) {
        response.addCookie(new Cookie(name, Str.nullToEmpty(value)));
    }

    /**
     * Streams the text without a Content-Length, encoding it with the chosen charset, or UTF-8
     * when none was given.
     */
    @Override
    public void writeText(CharSequence text) {
        if (type == null) {
            setContentType(MimeType.Text_Plain);
        }
        OutputStream os = getOutputStream();
        Io.writeAllText(os, charset != null ? charset : defaultCharset, text);
    }

    /**
     * Encodes into memory first, so Content-Length can be the exact byte count; this can exceed
     * text.length() for multi-byte characters.
     */
    @Override
    public void writeAllText(CharSequence text) {
        if (type == null) {
            setContentType(MimeType.Text_Plain);
        }

        ByteArrayOutputStreamEx buffer = new ByteArrayOutputStreamEx(text.length());
        Io.writeAllText(buffer, charset != null ? charset : defaultCharset, text);
        writeAllBytes(buffer.getBuffer(), 0, buffer.size());
    }

    @Override
    public void writeAllBytes(byte[] buffer, int offset, int size) {
        if (type == null) {
            throw new IllegalStateException("You must call setContentType(type) before write any content.");
        }
        // Content-Length is set before the first byte, since header changes have no effect once
        // the response is committed.
        setContentLength(size);
        try {
            out.write(buffer, offset, size);
        } catch (IOException e) {
            throw UncheckedError.wrapError(e);
        }
    }

    @Override
    public void writeAllBytes(Consumer<ByteArrayOutputStream> write) {
        ByteArrayOutputStreamEx buffer = new ByteArrayOutputStreamEx();
        write.accept(buffer);
        writeAllBytes(buffer.getBuffer(), 0, buffer.size());
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
        response.setStatus(status);
    }

    /**
     * A null throwable means success (200); otherwise the status comes from computeStatusFrom.
     */
    @Override
    public void setStatus(Throwable ex) {
        this.ex = ex;
        if (ex == null) {
            setStatus(HttpServletResponse.SC_OK);
        } else {
            setStatus(computeStatusFrom(ex));
        }
    }

    /**
     * SecurityException maps to 403, UnsupportedOperationException to 501 and anything else to
     * 500; subclasses of those exceptions match through instanceof.
     */
    protected int computeStatusFrom(Throwable ex) {
        if (ex instanceof SecurityException) {
            return HttpServletResponse.SC_FORBIDDEN;
        } else if (ex instanceof UnsupportedOperationException) {
            return HttpServletResponse.SC_NOT_IMPLEMENTED;
        } else {
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
    }

    /**
     * The flag is set before flushing, so a second call returns at once even if the first flush
     * threw.
     */
    @Override
    public void complete() {
        if (completed) {
            return;
        }
        completed = true;
        try {
            response.flushBuffer();
        } catch (Exception e) {
            throw UncheckedError.wrapError(e);
        }
    }

    @Override
    public long writtenBytes() {
        if (out == null) {
            return 0;
        }
        return out.writtenBytes();
    }

    public Throwable getException() {
        return ex;
    }

    @Override
    public void setContentType(MimeType type) {
        setContentType(type, defaultCharset);
    }

    /**
     * Stores the type and charset for the write helpers. The servlet character encoding is set
     * only when a charset is given and the type starts with text/.
     */
    @Override
    public void setContentType(MimeType type, Charset charset) {
        this.type = type;
        this.charset = charset;
        response.setContentType(HttpTools.toContentType(type, charset));
        if (charset != null) {
            if (this.type.toString().startsWith("text/")) {
                response.setCharacterEncoding(charset.name());
            }
        }
    }

    /**
     * Sets only the servlet header and leaves the stored type unchanged, so getOutputStream and
     * writeAllBytes still treat the content type as unset.
     */
    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    @Override
    public void setContentLength(int len) {
        response.setContentLength(len);
    }
}
