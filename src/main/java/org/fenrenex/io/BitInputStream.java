package org.fenrenex.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading bits from a byte stream.
 */
public class BitInputStream {

    private InputStream input;

    private int mask;

    private int buffer;

    /**
     * buffer is a byte container for input. mask determines which bit in buffer is currently read.
     *
     * @param input
     */
    public BitInputStream(InputStream input) {
        this.input = input;
        mask = 0x100;
    }

    public boolean readBit() throws IOException {
        if (mask == 0x100) {
            buffer = input.read();
            mask = 0x1;
        }
        int result = buffer & mask;
        mask <<= 1;
        return result == mask >> 1;
    }
}
