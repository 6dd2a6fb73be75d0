/*
 * Checks ProtoEncoder's bytes against the protobuf wire format. Record M is encoded by a
 * hand-written ObjectEncoder, and record Id by a ValueEncoder that writes under the field it is
 * nested in. Each FieldDescriptor carries a Protobuf object giving the tag and integer encoding.
 * is() compares the buffered bytes and then clears the buffer, so each check sees only what was
 * written since the last one.
 */
package proto.encode;

import static org.junit.Assert.*;
import static proto.encode.Protobuf.IntEncoding.*;

import encoders.*;
import java.io.ByteArrayOutputStream;
import java.util.*;
import org.junit.Test;

public class ProtoEncoderTest {
    record M(String name, int n, Object child) {}
    record Id(long v) {}
    enum E { A, B }

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ProtoEncoder pe = new ProtoEncoder(out, new HashMap(), new HashMap(), null);
    final ObjectEncoder msg = (v, c) -> {
        M m = (M) v;
        // The name goes to field 1, n to field 2 as zigzag, and the child to field 3.
        c.add(f(1), m.name()).addInt(f(2, ZIGZAG), m.n()).add(f(3), m.child());
    };

    {
        pe.objectEncoders.put(M.class, msg);
        pe.valueEncoders.put(Id.class, (ValueEncoder) (v, c) -> c.add(((Id) v).v()));
    }

    static FieldDescriptor f(int tag) {
        return new FieldDescriptor("f", Map.of(Protobuf.class, new PlainProtobuf(tag)));
    }

    static FieldDescriptor f(int tag, Protobuf.IntEncoding e) {
        return new FieldDescriptor("f", Map.of(Protobuf.class, new Protobuf() {
            public int tag() { return tag; }
            public Protobuf.IntEncoding intEncoding() { return e; }
        }));
    }

    void is(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        assertArrayEquals(b, out.toByteArray());
        out.reset();
    }

    @Test
    public void encodesCallerMessage() throws Exception {
        msg.encode(new M("hi", -2, new M("", 0, new Id(300))), pe);
        // 0x0A is field 1 with wire type 2, followed by the 2 bytes of "hi". Zigzag maps -2 to 3
        // under key 0x10. The child M is 3 bytes under 0x1A: its empty name and zero n add
        // nothing, and Id(300) writes the varint 0xAC 0x02 under 0x18.
        is(0x0A, 2, 'h', 'i', 0x10, 3, 0x1A, 3, 0x18, 0xAC, 0x02);
    }

    @Test
    public void numbers() throws Exception {
        pe.addInt(f(1), 0).addInt(f(1), -1).addInt(f(1, FIXED), 1);
        pe.addLong(f(1, ZIGZAG), -1).addLong(f(2, FIXED), 1);
        // The zero int adds nothing. -1 takes five bytes rather than ten, so ints go out as 32-bit
        // varints. A fixed int uses wire type 5 (key 0x0D) and four little-endian bytes. The
        // zigzag long -1 becomes 1, and a fixed long uses wire type 1 (key 0x11) and eight bytes.
        is(8, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F, 0x0D, 1, 0, 0, 0, 8, 1, 0x11, 1, 0, 0, 0, 0, 0, 0, 0);
        pe.add(f(1), 0.5).add(f(1), 0.5f).add(f(1), true).add(f(1), 0.0);
        // 0.5 as a double is 0x3FE0000000000000 little-endian under key 9, and as a float it is
        // 0x3F000000 under 0x0D. true is written as 1, and 0.0 adds nothing.
        is(9, 0, 0, 0, 0, 0, 0, 0xE0, 0x3F, 0x0D, 0, 0, 0, 0x3F, 8, 1);
    }

    @Test
    public void lengthDelimited() throws Exception {
        pe.add(f(1), "").add(f(1), "é").add(f(1), new byte[] {7}).add(f(1), List.of("", 0));
        // The top-level empty string is skipped, but inside the list both "" and 0 are written, as
        // 0x0A 0 and 8 0. é is the two UTF-8 bytes 0xC3 0xA9.
        is(0x0A, 2, 0xC3, 0xA9, 0x0A, 1, 7, 0x0A, 0, 8, 0);
        pe.add(f(4), Map.of("k", 1));
        // The map entry becomes a 5-byte nested message under field 4, with the key as field 1 and
        // the value as field 2.
        is(0x22, 5, 0x0A, 1, 'k', 0x10, 1);
    }

    @Test
    public void nestedEmptyAndSharedContext() throws Exception {
        M empty = new M("", 0, null);
        pe.add(f(3), empty).add(f(3), new Id(0)).add(f(3), List.of(empty, new Id(0), new Id(5)));
        // 0x1A 0 is an M with no bytes of its own. Each 0x18 is field 3 with wire type 0, written
        // by Id's value encoder under the enclosing field.
        is(0x1A, 0, 0x18, 0, 0x18, 5);
    }

    @Test
    public void enumsAndNumberedValues() throws Exception {
        pe.add(f(1), E.B).add(f(1), List.of(E.A)).add(f(2), (ProtoEnum) () -> 7);
        // E.B writes its ordinal 1, the list holding E.A adds no bytes, and the ProtoEnum's number
        // 7 goes under field 2.
        is(8, 1, 0x10, 7);
    }

    @Test
    public void missingProtobufThrows() throws Exception {
        FieldDescriptor none = new FieldDescriptor("x", Map.of());
        assertThrows(EncodingException.class, () -> pe.add(none, "s"));
        assertThrows(EncodingException.class, () -> pe.addInt(none, 1));
        // A failure while measuring a nested message leaves the real stream in place.
        pe.objectEncoders.put(Id.class, (ObjectEncoder) (v, c) -> c.add(none, "s"));
        assertThrows(EncodingException.class, () -> pe.add(f(1), new Id(1)));
        // is() then sees only this string, which shows the failed Id left nothing in out.
        pe.add(f(1), "a");
        is(0x0A, 1, 'a');
    }
}
