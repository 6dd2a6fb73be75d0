package app.primitives;

import java.security.GeneralSecurityException;

/** Makes a cryptographic primitive from a key and its parameters. The library's caller hands it in. */
public interface PrimitiveFactory {
    Object create(Object key, Object value) throws GeneralSecurityException;
}
