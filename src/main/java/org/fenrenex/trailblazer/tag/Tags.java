/*
 * Holds string tags in a hash map and converts them to and from gzip-compressed bytes. Writing
 * emits a version byte, a 16-bit entry count, then each key and value as modified UTF-8. Reading
 * looks at the first decompressed byte: a value of 35 or more is taken as the first character of
 * an older text format with one key=value per line, and anything lower selects the binary format.
 * I/O errors are rethrown unchecked.
 */
package org.fenrenex.trailblazer.tag;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A tag collection that can be stored as gzip-compressed bytes.
 * 
 * 
 */
public class Tags extends HashMap<String, String> implements Tagged {
    private static final int VERSION = 1;

    /**
     * A first byte at or above this value is read as text, not as a version number; the binary
     * writer puts 1 there.
     */
    private static final int LEGACY_VERSION = 35;

    public Tags() {
    }

    /**
     * A missing key gives false; a null value argument throws NullPointerException.
     */
    public boolean contains(String key, String value) {
        return value.equals(get(key));
    }

    public String getTagValue(String key) {
        return get(key);
    }

    public Tags(byte[] compressedData) {
        try {
            GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(compressedData));
            // An empty stream gives -1 here, which selects the binary branch, where readShort then
            // fails with an exception wrapped as unchecked.
            int version = gzipIn.read();
            if( version >= LEGACY_VERSION ) {
                // read as legacy data, version is first character
                readLegacyTags(gzipIn, version);
            } else {
                DataInputStream in = new DataInputStream(gzipIn);
                short numTags = in.readShort();
                for( int i = 0; i < numTags; i++ ) {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    put(key, value);
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    private void readLegacyTags(GZIPInputStream gzipIn, int firstChar) throws IOException {
        // legacy version used textual encoding
        BufferedReader br = new BufferedReader(new InputStreamReader(gzipIn));
        String line = br.readLine();
        boolean first = true;
        while (line != null) {
            if( first ) {
                // Puts back the byte already read as the version, so the first key is whole: first
                // byte 'n' and rest "ame=X" give "name=X".
                line = (char) firstChar + line;
                first = false;
            }
            if( line.length() > 0 && line.charAt(0) != '#' ) {
                // Splits at the first '=', so "a=b=c" yields key "a" and value "b=c"; a
                // non-comment line without '=' aborts the whole parse.
                int i = line.indexOf('=');
                if( i >= 0 ) {
                    String key = line.substring(0, i);
                    String value = line.substring(i + 1);
                    put(key, value);
                } else {
                    throw new RuntimeException("cannot parse line: " + line);
                }
            }
            line = br.readLine();
        }
        br.close();
    }

    public byte[] toCompressedBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            DataOutputStream dout = new DataOutputStream(gzipOut);
            dout.writeByte(VERSION);
            Set<Map.Entry<String, String>> entries = entrySet();
            // The count is written in 16 bits to match readShort in the constructor.
            dout.writeShort(entries.size());
            for( Map.Entry<String, String> entry : entries ) {
                dout.writeUTF(entry.getKey());
                dout.writeUTF(entry.getValue());
            }
            // Closing flushes the data stream and closes the gzip stream, which writes the gzip
            // trailer before the bytes are taken.
            dout.close();
            gzipOut.finish();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entries come in hash map order, with no escaping of ',' or '=' inside keys or values.
     */
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("{");
        boolean first = true;
        for( Map.Entry<String, String> entry : entrySet() ) {
            if( !first ) {
                out.append(",");
            } else {
                first = false;
            }
            out.append(entry.getKey());
            out.append("=");
            out.append(entry.getValue());
        }
        out.append("}");
        return out.toString();
    }

}
