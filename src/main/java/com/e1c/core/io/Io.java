/*
 * Stream helpers.
 */
package com.e1c.core.io;

import com.e1c.base.exception.UncheckedError;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Io {

    public static void writeAllText(OutputStream out, Charset charset, CharSequence text) {
        try {
            // Encodes the whole text into one array and writes it in a single call; an IOException
            // leaves as an UncheckedError.
            out.write(text.toString().getBytes(charset));
        } catch (IOException e) {
            throw UncheckedError.wrapError(e);
        }
    }
}
