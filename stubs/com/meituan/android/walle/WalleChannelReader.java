/*
 * Stand-in for Walle's channel reader (not served). Packaging writes the channel as JSON
 * ({"channel": "..."}) into an ID-value pair of the APK Signing Block; this reads it back from the
 * installed APK, and gives null where the APK, the block or the pair is missing.
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            int tailSize = (int) Math.min(apk.length(), 0xFFFF + 22);
            ByteBuffer tail = read(apk, apk.length() - tailSize, tailSize);
            for (int i = tailSize - 22; i >= 0; i--) {
                if (tail.getInt(i) == END_OF_CENTRAL_DIRECTORY) {
                    return readChannel(apk, tail.getInt(i + 16) & 0xFFFFFFFFL);
                }
            }
        } catch (Exception e) {
            // no readable APK
        }
        return null;
    }

    private static String readChannel(RandomAccessFile apk, long centralDirectory) throws Exception {
        ByteBuffer footer = read(apk, centralDirectory - 24, 24);
        if (!SIGNING_BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
            return null;
        }
        long blockSize = footer.getLong(0);
        ByteBuffer pairs = read(apk, centralDirectory - blockSize, (int) (blockSize - 24));
        while (pairs.remaining() >= 12) {
            int length = (int) pairs.getLong();
            int id = pairs.getInt();
            byte[] value = new byte[length - 4];
            pairs.get(value);
            if (id == CHANNEL_BLOCK_ID) {
                return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
            }
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws Exception {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
