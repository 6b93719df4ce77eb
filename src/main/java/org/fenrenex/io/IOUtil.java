/*
 * Static helpers that read streams to completion, convert objects to and from Java serialization
 * bytes with optional GZIP, GZIP-compress byte arrays behind a three-byte length header, and copy
 * streams with an optional per-mille progress callback. compress and decompress are paired by that
 * header, and serializeObject and deserializeObject are paired by the zip flag.
 */
package org.fenrenex.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.util.ProgressListener;

/**
 * Some IO utility methods.
 *
 */
public class IOUtil {

    /** Reads exactly buffer.length bytes from the stream into the buffer */
    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        int n = buffer.length;
        // A single read may return fewer bytes than asked, so this loops until the buffer is full.
        // End of stream before that throws IOException.
        for (int numRead = 0; numRead < n;) {
            int i = in.read(buffer, numRead, n - numRead);
            if (i == -1) {
                throw new IOException(String.format("premature end of stream, read %d but expected %d", numRead, n));
            }
            numRead += i;
        }
    }

    /**
     * Reads all bytes in the input stream into an array of bytes.
     */
    public static byte[] readFully(InputStream in) throws IOException {

        // Copies in 16 KB chunks until read returns -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] tmp = new byte[16384];
        int read;

        while ((read = in.read(tmp, 0, 16384)) != -1) {
            out.write(tmp, 0, read);
        }

        return out.toByteArray();
    }

    public static String readFullyToString(InputStream inputStream) throws IOException {
        // Decodes with the platform default charset.
        InputStreamReader reader = new InputStreamReader(new BufferedInputStream(inputStream, 1024));
        StringBuilder builder = new StringBuilder();

        try {
            char[] bytes = new char[1024];
            int numRead = 0;

            while ((numRead = reader.read(bytes)) > 0) {
                builder.append(bytes, 0, numRead);
            }
        } finally {
            try {
                // The caller's stream is closed here even on success, and a failure to close is
                // only printed.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    public static Object parseObject(byte[] bytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream input = new ObjectInputStream(bis);

        Object result;

        try {
            result = input.readObject();
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is converted to IOException carrying only its message.
            throw new IOException("Couldn't parse object: " + e.getMessage());
        }

        input.close();

        return result;
    }

    public static byte[] serializeObject(Object obj, boolean zip) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out;
        if (zip) {
            out = new ObjectOutputStream(new GZIPOutputStream(bos));
        } else {
            out = new ObjectOutputStream(bos);
        }

        out.writeObject(obj);
        // Closing flushes the object stream and, when zipping, writes the GZIP trailer, so bos is
        // complete before toByteArray.
        out.close();

        return bos.toByteArray();
    }

    public static Object deserializeObject(byte[] bytes, boolean unzip) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream in;

        if (unzip) {
            in = new ObjectInputStream(new GZIPInputStream(bis));
        } else {
            in = new ObjectInputStream(bis);
        }

        Object result;

        try {
            result = in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Couldn't parse object: " + e.getMessage());
        }

        in.close();

        return result;
    }

    /**
     * Compresses the given data and prepends the length of the input to the output.
     * */
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int size = data.length;

        // The header holds only 24 bits, so sizes of 16,777,216 bytes or more are rejected.
        if (size >= 1 << 24) {
            throw new RuntimeException("data too big: " + size);
        }

        // The length is stored little-endian: 70000 (0x011170) becomes the bytes 0x70, 0x11, 0x01.
        out.write(data.length & 0xff);
        out.write((data.length >> 8) & 0xff);
        out.write((data.length >> 16) & 0xff);

        try {
            GZIPOutputStream zipOut = new GZIPOutputStream(out);
            zipOut.write(data);
            // finish() writes the GZIP trailer without closing out, whose bytes are then returned.
            zipOut.finish();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Assumes that first 3 bytes of incoming data represent the size of the output.
     */
    public static byte[] decompress(byte[] data) {

        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

        // Rebuilds the little-endian length, for example 0x70 + 0x11*256 + 0x01*65536 = 70000, and
        // sizes the output exactly.
        int size = inputStream.read() + (inputStream.read() * 256) + (inputStream.read() * 65536);

        byte[] output = new byte[size];

        try {
            // Reads exactly size bytes. A shorter stream fails with IOException, which is wrapped
            // as RuntimeException.
            readFully(new GZIPInputStream(inputStream), output);
            return output;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int bytesRead = 0;
        long bytesCopied = 0;
        // Stops on any read result of zero or less, not only at end of stream.
        while ((bytesRead = in.read(buffer)) > 0) {
            out.write(buffer, 0, bytesRead);
            bytesCopied += bytesRead;
        }
        return bytesCopied;
    }

    public static long copy(InputStream in, OutputStream out, long inputSize, ProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[65536];
        int bytesRead = 0;
        long bytesCopied = 0;
        while ((bytesRead = in.read(buffer)) > 0) {
            out.write(buffer, 0, bytesRead);
            bytesCopied += bytesRead;
            // Progress is in thousandths of inputSize: with inputSize 200000 and 65536 bytes
            // copied, 1000*65536/200000 gives 327. inputSize must be non-zero, since long division
            // by zero throws ArithmeticException.
            int progress = (int) (1000L * bytesCopied / inputSize);
            // Capped at 1000 in case more bytes arrive than inputSize announced.
            listener.progress(Math.min(1000, progress));
        }
        return bytesCopied;
    }
}
