/*
 * Builds a URI from its parts. The path is kept as a list of items, and a path given to setPath
 * counts as percent-encoded until decodePathItems runs.
 */
package com.e1c.core.net;

import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.core.collection.ReadList;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UriBuilder implements IUri {

    /**
     * Charset name used by decodePathItems; an unknown name makes Charset.forName throw there.
     */
    protected String encoding = "UTF-8";
    protected String scheme = "http";
    protected String host = "";
    /**
     * -1 means no port; toString writes a port only when it is above zero.
     */
    protected int port = -1;
    protected List<String> pathItems = new ArrayList<>();
    /**
     * true after setPath and false after decodePathItems; a new builder starts with false and no
     * items.
     */
    protected boolean pathItemsEncoded = false;
    /**
     * Keeps insertion order for toString, and a repeated name replaces the earlier value in its
     * old place.
     */
    protected final Map<String, String> params = new LinkedHashMap<>();

    public UriBuilder setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public UriBuilder setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public UriBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    public UriBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Splits the path on '/' and drops empty items: "/a//b/" gives [a, b].
     */
    public UriBuilder setPath(String path) {
        // A fresh list on each call, so a view returned earlier by getPathItems keeps showing the
        // old items; a null path gives no items.
        pathItems = new ArrayList<>();
        for (String item : (path == null ? "" : path).split("/")) {
            if (!item.isEmpty()) {
                pathItems.add(item);
            }
        }
        pathItemsEncoded = true;
        return this;
    }

    public UriBuilder addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public boolean isPathItemsEncoded() {
        return pathItemsEncoded;
    }

    /**
     * Replaces each %XX with its byte and reads the bytes in the builder's encoding; a '%' not
     * followed by two hex digits stays as it is.
     */
    public UriBuilder decodePathItems() {
        Charset charset = Charset.forName(encoding);
        for (int i = 0; i < pathItems.size(); i++) {
            String item = pathItems.get(i);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int pos = 0;
            while (pos < item.length()) {
                int next = item.indexOf('%', pos);
                if (next < 0) {
                    next = item.length();
                }
                // Text between escapes is encoded in the same charset so it joins the escaped
                // bytes in one sequence that is decoded at the end.
                bytes.writeBytes(item.substring(pos, next).getBytes(charset));
                pos = next;
                if (pos < item.length()) {
                    // Reads two hex digits only when both lie inside the item: "a%41b" yields the
                    // bytes a, 0x41, b, while in "x%4" or "%zz" the '%' is written as is and
                    // scanning resumes right after it.
                    int value = pos + 3 <= item.length() ? hexValue(item, pos + 1) : -1;
                    bytes.write(value < 0 ? '%' : value);
                    pos += value < 0 ? 1 : 3;
                }
            }
            // Decoding all bytes at once keeps a character split over several escapes together, so
            // "p%C3%A4th" becomes "päth"; set works in place, so views from getPathItems see the
            // decoded items.
            pathItems.set(i, bytes.toString(charset));
        }
        pathItemsEncoded = false;
        return this;
    }

    protected static int hexValue(String s, int index) {
        int high = Character.digit(s.charAt(index), 16);
        int low = Character.digit(s.charAt(index + 1), 16);
        // -1 when either char is not a hex digit, otherwise 0 to 255: "C3" gives 12 * 16 + 3 =
        // 195.
        return high < 0 || low < 0 ? -1 : high * 16 + low;
    }

    public int getPathItemsCount() {
        return pathItems.size();
    }

    public String getPathItem(int index) {
        return pathItems.get(index);
    }

    @Override
    public IReadList<String> getPathItems() {
        return new ReadList<>(Collections.unmodifiableList(pathItems));
    }

    /**
     * scheme://host:port/path?query, with the port left out when unset.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(scheme).append("://").append(host);
        if (port > 0) {
            sb.append(':').append(port);
        }
        // Items are joined as stored, with no encoding, so after decodePathItems a space stays a
        // space; with no items the URI ends in a lone '/'.
        sb.append('/').append(String.join("/", pathItems));
        String sep = "?";
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Names and values are appended as given, with no encoding.
            sb.append(sep).append(param.getKey()).append('=').append(param.getValue());
            sep = "&";
        }
        return sb.toString();
    }
}
