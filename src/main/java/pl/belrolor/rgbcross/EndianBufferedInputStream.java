/*
 * Wraps an InputStream and tracks position. Every read goes through read or readByte, and both
 * advance position, so getPosition is always the exact offset in the stream. The number readers
 * are built on readByte, so a stream that ends partway through a number throws EOFException. read
 * instead returns a short count, which the caller has to check.
 */
package pl.belrolor.rgbcross;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a composition file: numbers are little-endian (0x01 0x02 is the short 0x0201), and a
 * string from readUnicode is an int byte count followed by that many bytes of UTF-16LE, so "Hi"
 * is 04 00 00 00 48 00 69 00. Counts the bytes consumed, for getPosition.
 */
class EndianBufferedInputStream {
    private InputStream in;
    private long position;

    EndianBufferedInputStream(InputStream in) {
        this.in = in;
        position = 0;
    }

    /**
     * Reads until len bytes are in b or the stream ends, and returns how many were read.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int count = 0;
        while(count < len) {
            int n = in.read(b, off + count, len - count);
            // A negative result marks the end of the stream; the loop stops and returns a short
            // count instead of throwing.
            if(n < 0) {
                break;
            }
            count += n;
        }
        // Only bytes actually read are counted.
        position += count;
        return count;
    }

    /**
     * Throws EOFException at the end of the stream, which is how FileMgr's marker scan stops.
     */
    public byte readByte() throws IOException {
        int b = in.read();
        if(b < 0) {
            throw new EOFException();
        }
        position++;
        return (byte)b;
    }

    public short readShort() throws IOException {
        int low = readByte() & 0xFF;
        // The low byte is masked. Sign bits from the high byte fall off in the short cast, so 01
        // 82 gives 0x8201, which is negative.
        return (short)(low | (readByte() << 8));
    }

    public int readInt() throws IOException {
        int value = 0;
        for(int i = 0; i < 4; i++) {
            // Without the mask, a byte such as 0xFF would sign-extend and set every higher bit.
            value |= (readByte() & 0xFF) << (8 * i);
        }
        return value;
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    /**
     * The byte count goes through FileMgr.checkedSize, as the loaders' other lengths do.
     */
    public String readUnicode() throws IOException {
        byte[] b = new byte[FileMgr.checkedSize(this, readInt())];
        read(b, 0, b.length);
        // UTF-16LE uses two bytes per character, so an odd count leaves a trailing byte.
        return new String(b, "UTF-16LE");
    }

    public long getPosition() {
        return position;
    }

    /**
     * Bytes consumed plus the bytes the wrapped stream can still give without blocking, which
     * for a file is its whole length.
     */
    public long getLength() throws IOException {
        return position + in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
