package encoders;

/**
 * Writes an object as a message, one field at a time through an ObjectEncoderContext. The
 * library's caller hands these in for its own message types; the library holds none but the map
 * entry encoder.
 */
public interface ObjectEncoder extends Encoder<ObjectEncoderContext> {
}
