/*
 * Keeps the app's saved state, such as server pins, as one JSON object in a private file; a caller
 * that reads, changes and writes must hold the vault's lock around all three steps.
 */
package com.dalnovo.mobile;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The app's saved state, one JSON object in a private file, so pins survive a restart. Both
 * methods lock the vault itself, the lock that ServerConnection takes around a read and write.
 */
final class Vault {
    private final File file;

    Vault(Context context) { file = new File(context.getFilesDir(), "vault.json"); }

    synchronized JSONObject read() throws Exception {
        // A missing file reads as an empty object, so callers must allow for absent keys.
        if (!file.exists()) return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    synchronized void write(JSONObject value) throws Exception {
        Files.write(file.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
