package app.primitives;

/** The parameters a primitive is made with. */
public final class ParameterSpec {
    private final Object value;

    public ParameterSpec(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
