package app.components;

/** The dependencies a factory draws on, by type. The library's caller hands it in. */
public interface ComponentContainer {
    Object get(Class type);
}
