package proto.encode;

/** Protobuf config with the given tag and plain varint integers. */
public final class PlainProtobuf implements Protobuf {
    public final int tag;

    public PlainProtobuf(int tag) {
        this.tag = tag;
    }

    @Override
    public final int tag() {
        return this.tag;
    }

    @Override
    public final Protobuf.IntEncoding intEncoding() {
        return Protobuf.IntEncoding.PLAIN;
    }
}
