/*
 * A ByteArrayOutputStream whose buffer can be read without a copy.
 */
package com.e1c.core.io;

import java.io.ByteArrayOutputStream;

public class ByteArrayOutputStreamEx extends ByteArrayOutputStream {

    public ByteArrayOutputStreamEx() {
    }

    public ByteArrayOutputStreamEx(int size) {
        super(size);
    }

    /**
     * The internal array itself; only the first size() bytes are content.
     */
    public byte[] getBuffer() {
        return buf;
    }
}
