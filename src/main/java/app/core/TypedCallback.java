package app.core;

/** A callback told apart by its kind; its users read kind to pick what it stands for. */
public final class TypedCallback {
    public final int kind;

    public TypedCallback(int kind) {
        this.kind = kind;
    }
}
