/*
 * Helpers for HTTP header values.
 */
package com.e1c.core.net;

import com.e1c.base.net.MimeType;

import java.nio.charset.Charset;

public class HttpTools {

    /**
     * text/plain with UTF-8 gives "text/plain; charset=UTF-8"; without a charset, the type alone.
     */
    public static String toContentType(MimeType type, Charset charset) {
        if (charset == null) {
            return type.toString();
        }
        return type + "; charset=" + charset.name();
    }

    /**
     * The type of a Content-Type value without its parameters: "text/html; charset=UTF-8" gives
     * "text/html".
     */
    public static String getMimeTypeStr(String contentType) {
        int end = contentType.indexOf(';');
        return (end < 0 ? contentType : contentType.substring(0, end)).trim();
    }
}
