package encoders;

/** Unchecked failure to encode, such as a field without a tag. */
public final class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
