package f2;

import android.security.keystore.KeyGenParameterSpec;

import java.io.Closeable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Shared helpers: one-element lists, closing after a failure, and the tile profile's key. */
public abstract class b_2 {
    public static final String TILE_KEY_ALIAS = "ozod_tile_profile_key";

    public static List H(Object element) {
        return Collections.singletonList(element);
    }

    /** Closes the resource; a failure to close is added to the given failure as suppressed. */
    public static void e(Closeable closeable, Throwable failure) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }

    /**
     * The tile profile's AES key, made once in the platform's key store ("AndroidKeyStore") and
     * reused from there afterwards.
     */
    public static synchronized SecretKey G() throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(TILE_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(TILE_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT.
        generator.init(new KeyGenParameterSpec.Builder(TILE_KEY_ALIAS, 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
