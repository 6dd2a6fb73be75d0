package checks;

/** Argument failures. */
public abstract class Failures {
    public static void fail(Object element, String message) {
        throw new IllegalArgumentException(message + element);
    }
}
