/*
 * Static helpers between the servlet API and the framework's URI and MIME types. They build a
 * UriBuilder from a request, write a whole text body with its content type and encoding, and read
 * a request's MIME type.
 */
package com.e1c.fts.jetty.internal;

import com.e1c.base.net.MimeType;
import com.e1c.core.net.HttpTools;
import com.e1c.core.net.UriBuilder;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletTools {

    /**
     * Used as the URI encoding and as the text body encoding when a caller gives none.
     */
    final static String DefaultEncoding = "UTF-8";

    public static UriBuilder buildUri(HttpServletRequest servletRequest) {
        Map<String, String[]> queryParams = servletRequest.getParameterMap();
        UriBuilder uri = new UriBuilder()
                .setEncoding(DefaultEncoding)
                .setScheme(servletRequest.getScheme())
                .setPort(servletRequest.getServerPort())
                .setHost(servletRequest.getServerName())
                .setPath(servletRequest.getPathInfo());

        // Only the first value of each query parameter is kept: ?a=1&a=2 yields a=1.
        for (Map.Entry<String, String[]> entry : queryParams.entrySet()) {
            uri.addParam(entry.getKey(), entry.getValue()[0]);
        }
        return uri;
    }

    public static void setPlainText(HttpServletResponse response, String text) throws IOException {
        setPlainText(response, text, DefaultEncoding);
    }

    public static void setPlainText(HttpServletResponse response, String text, String encoding) throws IOException {
        setText(response, text, encoding, MimeType.Text_Plain.toString());
    }

    public static void setXml(HttpServletResponse response, String xml) throws IOException {
        setText(response, xml, DefaultEncoding, MimeType.Text_Xml.toString());
    }

    public static void setXml(HttpServletResponse response, String xml, String encoding) throws IOException {
        setText(response, xml, encoding, MimeType.Text_Xml.toString());
    }

    /**
     * Headers and status 200 are set before printing, and the final flush commits the response, so
     * headers can no longer change afterwards.
     */
    public static void setText(HttpServletResponse response, String text, String encoding, String contentType) throws IOException {
        response.setContentType(contentType);
        response.setCharacterEncoding(encoding);
        response.setStatus(HttpServletResponse.SC_OK);

        response.getOutputStream().write(text.getBytes(encoding));
        response.flushBuffer();
    }

    /**
     * Requests without a Content-Type header give an empty string rather than null.
     */
    public static String getMimeType(HttpServletRequest req) {
        String type = req.getContentType();
        if (type == null) {
            return "";
        }
        return HttpTools.getMimeTypeStr(type);
    }
}
