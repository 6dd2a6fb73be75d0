package preferences;

/** The key of one preference; keys with the same name are equal. */
public final class PreferenceKey {
    public final String name;

    public PreferenceKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PreferenceKey && this.name.equals(((PreferenceKey) other).name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }
}
