package text;

import java.util.regex.Pattern;

/** A well-formed Android package name: two or more dot-separated segments, each a letter, then letters, digits or underscores. */
public final class Regex {
    public final Pattern nativePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
}
