package proto.encode;

import encoders.EncodingException;
import encoders.FieldDescriptor;

import java.io.IOException;

/**
 * The context a ValueEncoder writes its one value into; the owner sets field and skipDefault and
 * clears encoded before each use.
 */
public final class NestedContext {
    public final ProtoEncoder owner;
    public boolean encoded;
    public FieldDescriptor field;
    public boolean skipDefault;

    public NestedContext(ProtoEncoder owner) {
        this.owner = owner;
    }

    /** Writes value under field; a second value in one use throws EncodingException. */
    public final NestedContext add(Object value) throws IOException {
        if (this.encoded) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        this.encoded = true;
        this.owner.encodeObject(this.field, value, this.skipDefault);
        return this;
    }
}
