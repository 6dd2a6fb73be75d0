package encoders;

import java.io.IOException;

/** Where an ObjectEncoder writes the fields of a message. */
public interface ObjectEncoderContext {
    ObjectEncoderContext add(FieldDescriptor descriptor, Object obj) throws IOException;

    ObjectEncoderContext addInt(FieldDescriptor descriptor, int value) throws IOException;

    ObjectEncoderContext addLong(FieldDescriptor descriptor, long value) throws IOException;
}
