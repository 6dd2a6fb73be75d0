package app.notify;

/** A notification style that shows its text in full when expanded; kind 0 is the big-text style. */
public final class ExpandedTextStyle {
    public final int kind;
    public CharSequence bigText;

    public ExpandedTextStyle(int kind) {
        this.kind = kind;
    }
}
