/*
 * Stores a serialized keyset as a hex string under a fixed key, either in the app's default
 * SharedPreferences or in a named file. Both write methods encode the object's bytes the same way
 * and commit synchronously. A failed commit becomes an IOException, so callers see that nothing
 * was stored.
 */
package keyset.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import keyset.KeysetWriter;

import java.io.IOException;

import crypto.keyproto.BufferedOutput;
import crypto.keyproto.EncryptedKeyset;

import encoding.Hex;

public final class SharedPrefsKeysetWriter implements KeysetWriter {
    private final String keysetName;
    private final SharedPreferences.Editor editor;

    public SharedPrefsKeysetWriter(Context context, String keysetName, String prefFileName) {
        if (keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        this.keysetName = keysetName;
        Context applicationContext = context.getApplicationContext();
        // A null file name selects the default preferences; otherwise the named file is opened
        // with mode 0 (private).
        SharedPreferences sharedPreferences = prefFileName == null ? PreferenceManager.getDefaultSharedPreferences(applicationContext) : applicationContext.getSharedPreferences(prefFileName, 0);
        this.editor = sharedPreferences.edit();
    }

	@Override
    public void writeKeyset(BufferedOutput bufferedOutput) throws IOException {
        // commit returns false on failure. Each write overwrites the previous value under the same
        // key.
        if (!editor.putString(keysetName, Hex.encode(bufferedOutput.toByteArray())).commit()) {
            throw new IOException("Failed to write to SharedPreferences");
        }
    }

    @Override
    public void writeEncryptedKeyset(EncryptedKeyset encryptedKeyset) throws IOException {
        if (!editor.putString(keysetName, Hex.encode(encryptedKeyset.toByteArray())).commit()) {
            throw new IOException("Failed to write to SharedPreferences");
        }
    }
}
