package app.heartbeat;

/** One heartbeat version entry: a library name and its version text. */
public final class VersionEntry {
    public final String library;
    public final String version;

    public VersionEntry(String library, String version) {
        this.library = library;
        this.version = version;
    }
}
