/*
 * Serializes objects field by field into protobuf wire format, and encodeObject dispatches each
 * value on its runtime type. Strings, byte arrays, numbers, booleans, collections, maps and enums
 * are handled directly, while other classes go to registered object or value encoders or the
 * fallback encoder. Nested messages pass through encodeNested, which swaps out for a
 * CountingOutputStream to measure the length, restores it and encodes again. Each nested encoder
 * therefore runs twice and must emit the same bytes both times. Object encoders call back into
 * add, addInt and addLong on this instance, which write to whatever out currently holds.
 */
package proto.encode;

import encoderdefaults.DefaultEncoder;
import encoders.Encoder;
import encoders.EncodingException;
import encoders.FieldDescriptor;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import encoders.ValueEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes objects in protobuf wire format to an output stream.
 */
public final class ProtoEncoder implements ObjectEncoderContext {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Each map entry is encoded as a nested message through MAP_ENTRY_ENCODER, with the entry's
     * key under field 1 and its value under field 2.
     */
    public static final FieldDescriptor KEY_DESCRIPTOR = new FieldDescriptor("key", PropertyMaps.unmodifiableCopy(PropertyMaps.of(Protobuf.class, new PlainProtobuf(1))));
    public static final FieldDescriptor VALUE_DESCRIPTOR = new FieldDescriptor("value", PropertyMaps.unmodifiableCopy(PropertyMaps.of(Protobuf.class, new PlainProtobuf(2))));
    public static final DefaultEncoder MAP_ENTRY_ENCODER = new DefaultEncoder(1);
    /**
     * One instance is reused for every value-encoder call; encodeObject resets its fields before
     * each use.
     */
    public final NestedContext nestedContext = new NestedContext(this);
    /**
     * Not final because encodeNested temporarily swaps it for a counting stream.
     */
    public OutputStream out;
    public final HashMap objectEncoders;
    public final HashMap valueEncoders;
    public final ObjectEncoder fallbackEncoder;

    public ProtoEncoder(ByteArrayOutputStream outputStream, HashMap objectEncoders, HashMap valueEncoders, ObjectEncoder fallbackEncoder) {
        this.out = outputStream;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static int tagOf(FieldDescriptor descriptor) {
        Protobuf protobuf = (Protobuf) descriptor.properties.get(Protobuf.class);
        if (protobuf != null) {
            return protobuf.tag();
        }
        throw new EncodingException("Field has no @Protobuf config");
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor descriptor, Object obj) throws IOException {
        encodeObject(descriptor, obj, true);
        return this;
    }

    public final void encodeInt(FieldDescriptor descriptor, int value, boolean skipDefault) throws IOException {
        // When skipDefault is false, as for collection elements, zero is still written.
        if (skipDefault && value == 0) {
            return;
        }
        Protobuf protobuf = (Protobuf) descriptor.properties.get(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        // Ordinal 0 writes a plain varint (wire type 0), 1 a zigzag varint, and 2 a fixed 4-byte
        // little-endian value (wire type 5); any other ordinal writes nothing at all.
        int ordinal = protobuf.intEncoding().ordinal();
        if (ordinal == 0) {
            // Wire type 0 leaves the low three bits clear, so tag 3 gives the key byte 0x18.
            writeVarint32(protobuf.tag() << 3);
            writeVarint32(value);
            return;
        }
        if (ordinal == 1) {
            // zigzag encoding
            writeVarint32(protobuf.tag() << 3);
            // Maps signed values onto small unsigned ones: 0→0, -1→1, 1→2, -2→3.
            writeVarint32((value >> 31) ^ (value << 1));
            return;
        }
        if (ordinal != 2) {
            return;
        }
        writeVarint32((protobuf.tag() << 3) | 5);
        this.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    public final void encodeLong(FieldDescriptor descriptor, long value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) {
            return;
        }
        Protobuf protobuf = (Protobuf) descriptor.properties.get(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        int ordinal = protobuf.intEncoding().ordinal();
        if (ordinal == 0) {
            writeVarint32(protobuf.tag() << 3);
            writeVarint64(value);
            return;
        }
        if (ordinal == 1) {
            // zigzag encoding
            writeVarint32(protobuf.tag() << 3);
            writeVarint64((value >> 63) ^ (value << 1));
            return;
        }
        if (ordinal != 2) {
            return;
        }
        // Wire type 1 marks a fixed 8-byte little-endian value.
        writeVarint32((protobuf.tag() << 3) | 1);
        this.out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }

    @Override
    public final ObjectEncoderContext addLong(FieldDescriptor descriptor, long value) throws IOException {
        encodeLong(descriptor, value, true);
        return this;
    }

    @Override
    public final ObjectEncoderContext addInt(FieldDescriptor descriptor, int value) throws IOException {
        encodeInt(descriptor, value, true);
        return this;
    }

    public final void encodeObject(FieldDescriptor descriptor, Object obj, boolean skipDefault) throws IOException {
        // Null writes nothing, whatever skipDefault says.
        if (obj == null) {
            return;
        }
        if (obj instanceof CharSequence) {
            CharSequence charSequence = (CharSequence) obj;
            if (skipDefault && charSequence.length() == 0) {
                return;
            }
            // Wire type 2 is length-delimited, and the length is the UTF-8 byte count, not the
            // character count: "é" is one character but 2 bytes.
            writeVarint32((tagOf(descriptor) << 3) | 2);
            byte[] bytes = charSequence.toString().getBytes(UTF_8);
            writeVarint32(bytes.length);
            this.out.write(bytes);
            return;
        }
        if (obj instanceof Collection) {
            // A collection becomes a repeated field, one record per element, written even when
            // zero or empty; a nested collection is flattened into the same field.
            for (Object element : (Collection) obj) {
                encodeObject(descriptor, element, false);
            }
            return;
        }
        if (obj instanceof Map) {
            for (Object entry : ((Map) obj).entrySet()) {
                encodeNested(MAP_ENTRY_ENCODER, descriptor, (Map.Entry) entry, false);
            }
            return;
        }
        if (obj instanceof Double) {
            double doubleValue = ((Double) obj).doubleValue();
            if (skipDefault && doubleValue == 0.0d) {
                return;
            }
            writeVarint32((tagOf(descriptor) << 3) | 1);
            this.out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array());
            return;
        }
        if (obj instanceof Float) {
            float floatValue = ((Float) obj).floatValue();
            if (skipDefault && floatValue == 0.0f) {
                return;
            }
            writeVarint32((tagOf(descriptor) << 3) | 5);
            this.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array());
            return;
        }
        // Any other Number, Integer included, is widened to long and written by encodeLong, so a
        // fixed-width field takes 8 bytes here.
        if (obj instanceof Number) {
            encodeLong(descriptor, ((Number) obj).longValue(), skipDefault);
            return;
        }
        if (obj instanceof Boolean) {
            // Booleans go out as 1 or 0, and false is omitted when skipDefault is set.
            encodeInt(descriptor, ((Boolean) obj).booleanValue() ? 1 : 0, skipDefault);
            return;
        }
        if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            if (skipDefault && bytes.length == 0) {
                return;
            }
            writeVarint32((tagOf(descriptor) << 3) | 2);
            writeVarint32(bytes.length);
            this.out.write(bytes);
            return;
        }
        // Classes found in objectEncoders are written as nested messages; classes found in
        // valueEncoders are written through the shared nested context.
        ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(obj.getClass());
        // Lookup uses the exact runtime class, so a subclass of a registered class is not found.
        if (objectEncoder != null) {
            encodeNested(objectEncoder, descriptor, obj, skipDefault);
            return;
        }
        Encoder valueEncoder = (ValueEncoder) this.valueEncoders.get(obj.getClass());
        if (valueEncoder != null) {
            NestedContext nestedContext = this.nestedContext;
            nestedContext.encoded = false;
            nestedContext.field = descriptor;
            nestedContext.skipDefault = skipDefault;
            valueEncoder.encode(obj, nestedContext);
            return;
        }
        // Registered encoders are checked before ProtoEnum and Enum, so a registration for
        // such a class takes precedence.
        if (obj instanceof ProtoEnum) {
            // addInt always passes skipDefault true, as the Enum branch below does, so an enum
            // whose number or ordinal is 0 is omitted even inside a collection.
            addInt(descriptor, ((ProtoEnum) obj).getNumber());
            return;
        }
        if (obj instanceof Enum) {
            encodeInt(descriptor, ((Enum) obj).ordinal(), true);
            return;
        }
        // Anything left unmatched is written as a nested message by the fallback encoder.
        encodeNested(this.fallbackEncoder, descriptor, obj, skipDefault);
    }

    /**
     * Writes a length-delimited nested message; the length is measured by a first dry run of the encoder.
     */
    public final void encodeNested(ObjectEncoder encoder, FieldDescriptor descriptor, Object obj, boolean skipDefault) throws IOException {
        long length;
        // First pass: output goes only to the counter, and the finally block restores out even if
        // the encoder throws, so later writes still reach the real stream.
        try (CountingOutputStream countingOutputStream = new CountingOutputStream()) {
            countingOutputStream.count = 0L;
            OutputStream previousOut = this.out;
            this.out = countingOutputStream;
            try {
                encoder.encode(obj, this);
            } finally {
                this.out = previousOut;
            }
            length = countingOutputStream.count;
        }
        // A nested message that measures zero bytes is omitted entirely when skipDefault is set.
        if (skipDefault && length == 0) {
            return;
        }
        writeVarint32((tagOf(descriptor) << 3) | 2);
        writeVarint64(length);
        // Second pass writes the real bytes, which must match the measured length.
        encoder.encode(obj, this);
    }

    public final void writeVarint32(int value) throws IOException {
        // Emits 7 bits at a time, least significant first, setting 0x80 on every byte but the
        // last; the -128 mask tests for bits above the low seven. 300 becomes 0xAC 0x02, and
        // because the shift is unsigned a negative int ends after 5 bytes.
        while ((value & (-128)) != 0) {
            this.out.write((value & 127) | 128);
            value >>>= 7;
        }
        this.out.write(value & 127);
    }

    public final void writeVarint64(long value) throws IOException {
        // Same scheme for long values; a negative long takes 10 bytes.
        while ((value & (-128)) != 0) {
            this.out.write((((int) value) & 127) | 128);
            value >>>= 7;
        }
        this.out.write(((int) value) & 127);
    }
}
