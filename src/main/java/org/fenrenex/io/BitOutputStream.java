package org.fenrenex.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing bits to a byte stream.
 */
public class BitOutputStream {

    private OutputStream out;

    private byte buffer;

    private int mask;

    /**
     * buffer is a byte container for output. mask determines which bit in buffer is currently written to.
     *
     * @param out
     */
    public BitOutputStream(OutputStream out) {
        this.out = out;

        mask = 0x01;
    }

    public void writeBit(boolean value) throws IOException {
        if (value) {
            buffer |= mask;
        }

        mask <<= 1;

        if (mask == 0x100) {
            write();
        }
    }

    // write to OutputStream
    private void write() throws IOException {
        out.write(buffer);

        buffer = 0;
        mask = 0x01;
    }

    /** write buffered contents */
    public void flush() throws IOException {
        if (mask > 1) {
            write();
        }
    }

    /** closes underlying output stream */
    public void close() throws IOException {
        out.close();
    }
}
