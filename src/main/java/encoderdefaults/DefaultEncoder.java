/*
 * Encodes a Map.Entry as a message, the key under KEY_DESCRIPTOR and the value under
 * VALUE_DESCRIPTOR; any kind other than 1 throws IllegalStateException on encode.
 */
package encoderdefaults;

import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import proto.encode.ProtoEncoder;

import java.io.IOException;
import java.util.Map;

/** The library's own ObjectEncoders; kind 1 writes a Map.Entry as a key/value message. */
public final class DefaultEncoder implements ObjectEncoder {
    public final int kind;

    public DefaultEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public final void encode(Object value, ObjectEncoderContext context) throws IOException {
        switch (this.kind) {
            case 1:
                // A value that is not a Map.Entry fails here with ClassCastException.
                Map.Entry entry = (Map.Entry) value;
                context.add(ProtoEncoder.KEY_DESCRIPTOR, entry.getKey());
                context.add(ProtoEncoder.VALUE_DESCRIPTOR, entry.getValue());
                return;
            default:
                throw new IllegalStateException("Unknown kind " + this.kind);
        }
    }
}
