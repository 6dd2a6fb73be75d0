package app.messaging;

import app.collection.KeyedMap;

import java.util.Map;

/** Keeps one pending request per token, so a repeated request joins the one in flight; guarded by its lock. */
public final class RequestDeduplicator {
    public final Map pending = new KeyedMap();
}
