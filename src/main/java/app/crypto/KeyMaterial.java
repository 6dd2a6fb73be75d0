package app.crypto;

/** The key a primitive is made with. */
public final class KeyMaterial {
    private final Object key;

    public KeyMaterial(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return this.key;
    }
}
