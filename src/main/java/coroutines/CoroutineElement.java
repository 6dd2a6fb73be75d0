package coroutines;

import coroutinecontext.ContextElement;

/** Marker for a coroutine's own context element. */
public interface CoroutineElement extends ContextElement {
}
