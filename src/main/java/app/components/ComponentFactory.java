package app.components;

/** Makes a component's value from the container that holds its dependencies. */
public interface ComponentFactory {
    Object resolveHeartbeatInfo(ComponentContainer container);
}
