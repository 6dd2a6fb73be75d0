package encoders;

import proto.encode.NestedContext;

/**
 * Writes an object as a single value through a NestedContext, under the field it is written for.
 * The library's caller hands these in for its own value types; the library holds none.
 */
public interface ValueEncoder extends Encoder<NestedContext> {
}
