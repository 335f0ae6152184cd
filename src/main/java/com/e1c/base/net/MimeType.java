/*
 * A MIME type name such as text/plain, without parameters.
 */
package com.e1c.base.net;

public class MimeType {

    public static final MimeType Text_Plain = new MimeType("text/plain");
    public static final MimeType Text_Xml = new MimeType("text/xml");

    protected final String name;

    protected MimeType(String name) {
        this.name = name;
    }

    /**
     * Each call builds a new instance, so two results for the same name are separate objects; no
     * equals is defined here, so compare them through toString.
     */
    public static MimeType fromName(String name) {
        return new MimeType(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
