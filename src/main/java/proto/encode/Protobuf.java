package proto.encode;

/**
 * A field's protobuf config: its tag and how integers are written. It sits in a FieldDescriptor's
 * properties under Protobuf.class; PlainProtobuf is the plain one, others are the caller's own.
 */
public interface Protobuf {
    int tag();

    IntEncoding intEncoding();

    /** Integer wire encodings; ProtoEncoder picks by ordinal. */
    enum IntEncoding {
        PLAIN,
        ZIGZAG,
        FIXED
    }
}
