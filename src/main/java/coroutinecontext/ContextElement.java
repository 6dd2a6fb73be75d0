package coroutinecontext;

/** Marker for an element of a coroutine context. */
public interface ContextElement {
}
