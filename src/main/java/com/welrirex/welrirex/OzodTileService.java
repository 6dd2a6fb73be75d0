package com.welrirex.welrirex;

import android.content.Intent;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Base64;

import app.support.ValueConsumer;
import app.vpn.TileTask;
import app.vpn.VpnStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kotlin.Pair;

/**
 * The quick-settings tile: a tap stops a running VPN or starts one from the saved tile profile. While
 * listening it shows the tile active when the VPN is connected.
 */
public class OzodTileService extends TileService implements ValueConsumer {
    public static final String TILE_KEY_ALIAS = "ozod_tile_profile_key";

    /** The running profile: (config, PerAppSpec), set by WelriRexService on START. */
    public static volatile Pair currentProfile;

    /**
     * The tile profile's AES key, made once in the platform's key store ("AndroidKeyStore") and
     * reused from there afterwards.
     */
    public static synchronized SecretKey profileKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(TILE_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(TILE_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(TILE_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Encrypts the profile JSON with the tile key: a 12-byte IV, then the ciphertext with its
     * 128-bit tag, Base64 without line breaks, as TileTask reads it back.
     */
    public static String encodeBlob(String json) throws Exception {
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, profileKey());
        byte[] iv = gcm.getIV();
        byte[] sealed = gcm.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] raw = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, raw, 0, iv.length);
        System.arraycopy(sealed, 0, raw, iv.length, sealed.length);
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    @Override
    public void onClick() {
        new TileTask(this, 0).invoke();
    }

    public void startVpn() {
        new TileTask(this, 1).invoke();
    }

    /** Opens the app with a connect request, which takeConnectRequest answers once. */
    public void onStartUnavailable() {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_CONNECT_REQUEST, true);
        startActivityAndCollapse(open);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        VpnStatus.listeners.add(this);
        accept(VpnStatus.state);
    }

    @Override
    public void onStopListening() {
        VpnStatus.listeners.remove(this);
        super.onStopListening();
    }

    /** Shows the tile active while the state is connected. */
    @Override
    public void accept(Object state) {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState("connected".equals(state) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
