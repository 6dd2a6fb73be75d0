package app.clock;

/** A source of the current time in milliseconds. The library's caller hands it in. */
public interface Clock {
    long getTime();
}
