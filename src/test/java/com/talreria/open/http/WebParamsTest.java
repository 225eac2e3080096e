/*
 * Robolectric tests of WebParams. They check that get merges stored keys with base parameters that
 * callers can't override, that an empty put deletes a key while an empty update stores it, and
 * that purgeLegacyBaseKeys removes reserved keys from the MMKV store base_params.
 */
package com.talreria.open.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import unnamed.App;

@RunWith(RobolectricTestRunner.class)
public class WebParamsTest {
    @Test
    public void getGivesStoredKeysPlusBaseParams() {
        WebParams.put("token", "abc");
        Map<String, String> params = WebParams.get();
        assertEquals("abc", params.get("token"));
        // The did value is read from the device at runtime; the other base values are fixed
        // expectations.
        assertEquals(App.instance.deviceInfo.getDeviceId(), params.get("did"));
        assertEquals("1000", params.get("cid"));
        assertEquals("com.talreria.open", params.get("pkg"));
        assertEquals("8.4.15", params.get("avn"));
        assertEquals("80415", params.get("av"));
        assertEquals("2", params.get("pl"));
    }

    @Test
    public void putUpdateAndRemoveKeepReservedKeysOutAndEmptyPutDeletes() {
        // Reserved keys passed to put or update don't replace the base values.
        WebParams.put("did", "forged");
        WebParams.update("cid", "forged");
        assertNotEquals("forged", WebParams.get().get("did"));
        assertNotEquals("forged", WebParams.get().get("cid"));

        WebParams.put("a", "1");
        // An empty value in put removes the key, whereas update keeps it as an empty string.
        WebParams.put("a", "");
        assertFalse(WebParams.get().containsKey("a"));

        WebParams.update("b", "");
        assertEquals("", WebParams.get().get("b"));
        WebParams.remove("b");
        assertFalse(WebParams.get().containsKey("b"));
    }

    @Test
    public void purgeLegacyBaseKeysDropsStoredReservedKeys() {
        // Writes straight into the store that purgeLegacyBaseKeys cleans: ts counts as reserved
        // and keep doesn't.
        MMKV store = MMKV.mmkvWithID("base_params", MMKV.MULTI_PROCESS_MODE);
        store.putString("ts", "1");
        store.putString("keep", "yes");
        WebParams.purgeLegacyBaseKeys();
        assertEquals(Arrays.asList("keep"), Arrays.asList(store.allKeys()));
    }
}
