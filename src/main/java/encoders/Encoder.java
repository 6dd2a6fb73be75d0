package encoders;

import java.io.IOException;

/** Writes one value into a context of type C; ObjectEncoder and ValueEncoder are its two kinds. */
public interface Encoder<C> {
    void encode(Object value, C context) throws IOException;
}
