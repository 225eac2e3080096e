/*
 * Robolectric tests of VpnQuotaStore. A state written for a user lands in a file of hex digits
 * only under the public Documents folder, and it reads back field by field. A missing file or a
 * non-hex file reads as null. A user id present in the JSON wins over the one passed in.
 */
package com.talreria.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VpnQuotaStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writtenStateReadsBackFromTheEncryptedHexFile() throws Exception {
        VpnQuota.QuotaState state = new VpnQuota.QuotaState();
        state.status = VpnQuota.QuotaStatus.ACTIVE;
        state.date = "2026-12-17";
        state.totalSeconds = 3600;
        state.usedSeconds = 600;
        state.remainingSeconds = 3000;
        state.lastUpdateTime = 1765000000000L;
        state.deviceId = "dev1";
        // toJson stamps u1 as the user id before the text is encrypted and written.
        VpnQuotaStore.writeToPublicFile(context, "u1", VpnQuotaStore.toJson(state, "u1"));

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "com.talreria.open_quota/quota_u1.json.enc");
        String content = new String(Files.readAllBytes(file.toPath()));
        // Only lowercase hex digits, so no JSON text appears in the file.
        assertTrue(content.matches("[0-9a-f]+"));

        VpnQuota.QuotaState read = VpnQuotaStore.readState(context, "u1");
        assertEquals(VpnQuota.QuotaStatus.ACTIVE, read.status);
        assertEquals("2026-12-17", read.date);
        assertEquals(3600, read.totalSeconds);
        assertEquals(600, read.usedSeconds);
        assertEquals(3000, read.remainingSeconds);
        assertEquals(1765000000000L, read.lastUpdateTime);
        assertEquals("dev1", read.deviceId);
        // userId was never set on the state; it comes from the argument given to toJson.
        assertEquals("u1", read.userId);
    }

    @Test
    public void missingOrCorruptFileReadsAsNull() throws Exception {
        assertNull(VpnQuotaStore.readState(context, "nobody"));
        // getQuotaFile gives the path that readState reads, so plain text written there makes a
        // file that isn't hex.
        try (FileWriter writer = new FileWriter(VpnQuotaStore.getQuotaFile(context, "broken"))) {
            writer.write("not hex at all");
        }
        // Corrupt content reads as null rather than throwing.
        assertNull(VpnQuotaStore.readState(context, "broken"));
    }

    @Test
    public void userIdFallsBackToTheFileNameOnlyWhenTheJsonHasNone() throws Exception {
        // JSON without a userId takes the fallback, while JSON that has one keeps its own.
        assertEquals("fallback", VpnQuotaStore.parseState("{\"totalSeconds\":5}", "fallback").userId);
        assertEquals("own", VpnQuotaStore.parseState("{\"userId\":\"own\"}", "fallback").userId);
        VpnQuota.QuotaState state = new VpnQuota.QuotaState();
        // toJson writes the given id even for a fresh state.
        assertTrue(VpnQuotaStore.toJson(state, "given").contains("\"userId\":\"given\""));
    }
}
