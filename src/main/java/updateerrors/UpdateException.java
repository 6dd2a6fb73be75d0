package updateerrors;

/** An in-app update failure with the store's error code (-9: the store's service can't be bound). */
public final class UpdateException extends Exception {
    public UpdateException(int errorCode) {
        super("Update error(" + errorCode + ")");
    }
}
