/*
 * ProtoEncoder.encodeNested sends a dry run of a nested encoder through this stream to learn the
 * nested message's byte length before writing its length prefix.
 */
package proto.encode;

import java.io.OutputStream;

/**
 * Output stream that discards everything written to it and only counts the bytes.
 */
public final class CountingOutputStream extends OutputStream {
    public long count;

    @Override
    public final void write(byte[] bytes, int offset, int length) {
        // Applies the usual OutputStream bounds rules; the end >= 0 test catches int overflow,
        // e.g. offset 1 with length Integer.MAX_VALUE wraps negative and throws.
        if (offset >= 0) {
            if (offset <= bytes.length && length >= 0) {
                int end = offset + length;
                if (end <= bytes.length && end >= 0) {
                    this.count += length;
                    return;
                }
            }
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public final void write(byte[] bytes) {
        this.count += bytes.length;
    }

    @Override
    public final void write(int b) {
        this.count++;
    }
}
