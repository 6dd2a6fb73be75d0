package app.inject;

/** Gives a value on demand. The library's caller hands it in. */
public interface ValueProvider {
    Object get();
}
