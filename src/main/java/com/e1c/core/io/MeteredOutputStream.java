/*
 * Passes everything on to another stream and counts the bytes written.
 */
package com.e1c.core.io;

import java.io.IOException;
import java.io.OutputStream;

public class MeteredOutputStream extends OutputStream {

    protected final OutputStream out;
    /**
     * Each count is raised only after the wrapped write returns, so a write that throws leaves the
     * count unchanged.
     */
    protected long writtenBytes = 0;

    public MeteredOutputStream(OutputStream out) {
        this.out = out;
    }

    public long writtenBytes() {
        return writtenBytes;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        writtenBytes++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Forwards the array write as one call rather than byte by byte and adds len, so writing 3
        // bytes at offset 5 adds 3.
        out.write(b, off, len);
        writtenBytes += len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
