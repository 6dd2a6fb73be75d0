package app.core;

/**
 * A callback told apart by its kind; its users read kind to pick what it stands for. As a
 * DeferredProvider's handler it is handed the provided value; a caller's subclass takes it there.
 */
public class TypedCallback {
    public final int kind;

    public TypedCallback(int kind) {
        this.kind = kind;
    }

    /** Receives the value its DeferredProvider waited for; this one keeps nothing. */
    public void handle(Object provided) {
    }
}
