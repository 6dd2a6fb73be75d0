package proto.encode;

/** Protobuf config with the given tag and plain varint integers. */
public final class DescriptorEncoder implements Protobuf {
    public final int tag;

    public DescriptorEncoder(int tag) {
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
