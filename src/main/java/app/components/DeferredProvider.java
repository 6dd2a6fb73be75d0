package app.components;

import app.core.TypedCallback;

/** A provider whose delegate is set later, once (TaskRunner kind 1); handler waits for it until then. */
public final class DeferredProvider {
    /** The delegate before one is provided. */
    public static final Object NOT_PROVIDED = new Object();

    public volatile Object delegate = NOT_PROVIDED;
    public TypedCallback handler;

    public DeferredProvider(TypedCallback handler) {
        this.handler = handler;
    }
}
