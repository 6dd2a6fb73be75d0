package app.components;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of component values made on demand: providers wait in pending while values is null, and are
 * resolved into values once it exists (TaskRunner kind 2). Guarded by the set's own lock.
 */
public final class LazySet {
    public Set values;
    public final Set pending = new HashSet();
}
