package u5;

/** A mutable long. */
public final class n_2 {
    public long f;
}
