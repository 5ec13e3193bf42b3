/*
 * Inflates zlib data into a buffer of exactly the expected size, and rejects streams that decode
 * to more or fewer bytes or that leave trailing input.
 */
package app.calnorio.pixluls;

import java.io.IOException;
import java.util.zip.Inflater;

/** Inflates a zlib-compressed cel into exactly its declared number of bytes. */
final class ZlibDecoder {
    static byte[] inflate(byte[] compressed, int expectedBytes) throws Exception {
        if (compressed == null || compressed.length > MainActivity.MAX_BYTES || expectedBytes < 0 || expectedBytes > 16 * 1024 * 1024)
            throw new IOException("Invalid decompressed cel size.");
        Inflater inflater = new Inflater(); try {
            inflater.setInput(compressed);
            byte[] result = new byte[expectedBytes]; int offset = 0;
            while (!inflater.finished() && offset < expectedBytes) {
                int read = inflater.inflate(result, offset, expectedBytes - offset); offset += read;
                // A zero-byte step means the inflater needs more input or a dictionary, so the
                // loop stops instead of spinning.
                if (read == 0) break;
            }
            // When the buffer is full but the stream has not ended, a one-byte probe exposes extra
            // output. Example: a 4-byte declaration for 6 bytes of data fills 4, then the probe
            // yields a byte.
            if (!inflater.finished() && (inflater.inflate(new byte[1]) != 0 || !inflater.finished()))
                throw new IOException("Compressed cel exceeds its declared size.");
            // Remaining input after the stream's end, or a short output, also fails.
            if (offset != expectedBytes || inflater.getRemaining() != 0) throw new IOException("Compressed cel length does not match its header.");
            return result;
        } finally { inflater.end(); }
    }
}
