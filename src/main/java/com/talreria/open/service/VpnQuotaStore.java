/*
 * Persists per-user quota state as encrypted JSON in a file under the shared Documents directory,
 * named from the package and the user id. readState reads the file, decrypts it with StringCipher
 * and parses it through parseState; toJson produces the JSON that writeToPublicFile encrypts,
 * hex-encodes and swaps in under a file lock. The read paths catch every Throwable and return
 * null, and the write path logs and returns, so callers get no error signal from either direction.
 */
package com.talreria.open.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringCipher;

public final class VpnQuotaStore {

    /** Parse quota state from JSON with optional fallback userId. */
    public static VpnQuota.QuotaState parseState(String json, String fallbackUserId) throws JSONException {
        // Missing numeric fields default to 0 and missing status, date or deviceId to null; a
        // status string that is not a QuotaStatus constant makes valueOf throw
        // IllegalArgumentException, which readState catches and turns into null.
        JSONObject obj = new JSONObject(json);
        VpnQuota.QuotaState state = new VpnQuota.QuotaState();
        String statusStr = obj.optString("status", null);
        state.status = statusStr == null ? null : VpnQuota.QuotaStatus.valueOf(statusStr);
        state.date = obj.optString("date", null);
        state.totalSeconds = obj.optLong("totalSeconds", 0L);
        state.usedSeconds = obj.optLong("usedSeconds", 0L);
        state.remainingSeconds = obj.optLong("remainingSeconds", 0L);
        state.lastUpdateTime = obj.optLong("lastUpdateTime", 0L);
        state.deviceId = obj.optString("deviceId", null);
        // prefer JSON userId, otherwise fallback to provided filename userId
        state.userId = obj.optString("userId", fallbackUserId);
        return state;
    }

    public static File getQuotaFile(Context context, String userId) {
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // For package com.talreria.open and user "42" the path is
        // Documents/com.talreria.open_quota/quota_42.json.enc; the mkdirs result is ignored, so a
        // failure only surfaces when the file is later opened.
        File appDir = new File(publicDir, context.getPackageName() + "_quota");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return new File(appDir, "quota_" + userId + ".json.enc");
    }

    public static String readFromPublicFile(Context context, String userId) {
        try {
            File file = getQuotaFile(context, userId);
            if (!file.exists()) return null;
            StringBuilder builder = new StringBuilder();
            // Lines are joined with no separator; the writer emits one unbroken hex string, so
            // nothing is lost.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            return new StringCipher().decrypt(builder.toString());
        } catch (Throwable t) {
            Log.w("VpnQuotaStore", "readFromPublicFile failed", t);
            return null;
        }
    }

    /** Read quota state */
    public static VpnQuota.QuotaState readState(Context context, String userId) {
        // Returns null both when no file exists and when reading, decrypting or parsing fails, so
        // the two cases can't be told apart here.
        try {
            String json = readFromPublicFile(context, userId);
            if (json == null) return null;
            return parseState(json, userId);
        } catch (Throwable t) {
            Log.w("VpnQuotaStore", "readState failed", t);
            return null;
        }
    }

    /** Convert quota state to JSON string. */
    public static String toJson(VpnQuota.QuotaState state, String fallbackUserId) throws JSONException {
        // With Android's org.json, put with a null value removes the key, so a null status, date
        // or deviceId is simply absent and parseState reads it back as null.
        JSONObject obj = new JSONObject();
        obj.put("status", state.status == null ? null : state.status.name());
        obj.put("date", state.date);
        obj.put("totalSeconds", state.totalSeconds);
        obj.put("usedSeconds", state.usedSeconds);
        obj.put("remainingSeconds", state.remainingSeconds);
        obj.put("lastUpdateTime", state.lastUpdateTime);
        obj.put("deviceId", state.deviceId);
        // prefer state.userId, fallback to provided userId (or null)
        obj.put("userId", state.userId != null ? state.userId : fallbackUserId);
        return obj.toString();
    }

    /** Write quota state to public file with lock and atomic replace. */
    public static void writeToPublicFile(Context context, String userId, String json) {
        try {
            // ===== encrypt and hex-encode =====
            StringCipher cipher = new StringCipher();
            String encryptedData = null;
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] cleartext = json.getBytes();
                byte[] ciphertext = cipher.encryptCipher.doFinal(cleartext);

                // Each ciphertext byte becomes exactly two lowercase hex digits, so the output
                // length is twice the byte count.
                int length = ciphertext.length;
                StringBuffer ciphertextString = new StringBuffer(length * 2);
                for (int i = 0; i < length; i++) {
                    int j = ciphertext[i];
                    // Turns the signed byte into 0..255: -1 becomes 255 and prints "ff", -128
                    // becomes 128 and prints "80".
                    while (j < 0) {
                        j += 0x100;
                    }
                    // Pads single-digit values: 10 prints "0a" rather than "a", which keeps every
                    // byte at two characters.
                    if (j < 16) {
                        ciphertextString.append("0");
                    }
                    ciphertextString.append(Integer.toString(j, 16));
                }
                encryptedData = ciphertextString.toString();
            } catch (Exception e) {
                // encryption failure leaves encryptedData null
            }

            // If encryption threw, nothing is written and any existing quota file stays as it was.
            if (encryptedData == null) {
                return;
            }

            File file = getQuotaFile(context, userId);
            File dir = file.getParentFile();
            // The process id plus nanoTime give each writer its own temp file, so concurrent
            // writers never write into the same temp file.
            File tmp = new File(dir, file.getName() + "." + android.os.Process.myPid() + "_" + System.nanoTime() + ".tmp");
            File lockFile = new File(dir, file.getName() + ".lock");

            try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
                // channel.lock blocks until an exclusive lock on the separate .lock file is held,
                // which serializes writers across processes; readers do not take this lock and see
                // either the old file or the renamed new one.
                try (FileChannel channel = raf.getChannel(); FileLock lock = channel.lock()) {
                    try (FileOutputStream fos = new FileOutputStream(tmp, false)) {
                        fos.write(encryptedData.getBytes(StandardCharsets.UTF_8));
                        fos.flush();
                        // Syncing before the rename puts the bytes on disk before the file becomes
                        // visible under the target name.
                        fos.getFD().sync();
                    }
                    // If the first rename fails, the target is deleted and the rename is tried
                    // once more; if that also fails, the temp file is discarded and this write is
                    // lost.
                    if (!tmp.renameTo(file)) {
                        file.delete();
                        if (!tmp.renameTo(file)) {
                            Log.w("VpnQuotaStore", "writeToPublicFile: rename tmp→target failed");
                            tmp.delete();
                        }
                    }
                }
            } finally {
                // Removes a leftover temp file when writing or renaming threw before the rename
                // took place.
                if (tmp.exists()) tmp.delete();
            }
        } catch (Throwable t) {
            Log.w("VpnQuotaStore", "writeToPublicFile failed", t);
        }
    }
}
