/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * The binary form of names, dates and addresses: the count of the bytes that follow (4 bytes), then the fields, so
 * that a value can be read from any offset of a longer array.
 */
public final class LengthPrefixed {
    /** Writes the fields of a value. */
    public interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** Reads the fields of a value. */
    public interface Reader<T> {
        T read(DataInputStream in) throws IOException;
    }

    private LengthPrefixed() {
    }

    public static byte[] write(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0);
            writer.write(out);
            out.flush();
            byte[] result = bytes.toByteArray();
            ByteBuffer.wrap(result).putInt(result.length - 4);
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T read(byte[] bytes, int offset, Reader<T> reader) {
        try {
            int length = ByteBuffer.wrap(bytes, offset, 4).getInt();
            return reader.read(new DataInputStream(new ByteArrayInputStream(bytes, offset + 4, length)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
