/*
 * Builds the key/value parameter map by merging extra keys kept in a multi-process MMKV store with
 * base device and app fields computed fresh on each call. The base keys are reserved: put and
 * update ignore them, purgeLegacyBaseKeys deletes any stored copies, and get writes base values
 * over stored ones, so a stored entry under a base key never appears in the result. The store is
 * opened on first use and cached in a static field that every method shares.
 */
package com.talreria.open.http;

import android.os.Build;
import android.text.TextUtils;

import com.meituan.android.walle.WalleChannelReader;
import com.tencent.mmkv.MMKV;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.App;

public class WebParams {
    private static final String MMKV_ID = "base_params";

    private static MMKV mmkv;

    /**
     * Stored entries are copied first and getBaseParams is applied last with putAll, so base
     * values replace any stored value under the same key; if allKeys returns null, the map holds
     * only the base params.
     */
    public static Map<String, String> get() {
        Map<String, String> map = new HashMap<>();
        MMKV kv = getMMKV();
        String[] keys = kv.allKeys();
        if (keys != null) {
            for (String key : keys) {
                map.put(key, kv.getString(key, ""));
            }
        }
        map.putAll(getBaseParams());
        return map;
    }

    /**
     * Must list exactly the keys that getBaseParams fills; the two currently match one for one, 14
     * keys each, which is what keeps put and update from storing a value that get would overwrite
     * anyway.
     */
    private static final Set<String> BASE_KEYS = new HashSet<>(Arrays.asList(
            "pl",
            "avn",
            "av",
            "wv",
            "pv",
            "m",
            "d",
            "did",
            "sv",
            "cid",
            "lang",
            "region",
            "pkg",
            "ts"));


    /**
     * Reads App.instance and its deviceInfo, so it depends on the application object being set up
     * first; ts is the current millisecond time, so two calls never return identical maps unless
     * made in the same millisecond.
     */
    public static Map<String, String> getBaseParams() {
        Map<String, String> m = new HashMap<>();
        m.put("pl", "2");
        m.put("avn", "8.4.15");
        m.put("av", String.valueOf(80415));
        m.put("wv", String.valueOf(App.instance.deviceInfo.getWebViewVersion()));
        m.put("pv", "6.4.2");
        m.put("m", Build.MODEL);
        m.put("d", Build.DEVICE);
        m.put("did", App.instance.deviceInfo.getDeviceId());
        m.put("sv", String.valueOf(Build.VERSION.SDK_INT));
        m.put("cid", getChannel());
        m.put("lang", Locale.getDefault().getLanguage());
        m.put("region", Locale.getDefault().getCountry());
        m.put("pkg", App.instance.getPackageName());
        m.put("ts", String.valueOf(System.currentTimeMillis()));
        return m;
    }


    /**
     * A null or empty channel from WalleChannelReader falls back to "1000".
     */
    public static String getChannel() {
        String channel = WalleChannelReader.getChannel(App.instance);
        if (TextUtils.isEmpty(channel)) {
            channel = "1000";
        }
        return channel;
    }

    /**
     * Created on the first call and reused afterwards; MULTI_PROCESS_MODE lets other processes of
     * the app see the same data.
     */
    private static MMKV getMMKV() {
        if (mmkv == null) {
            mmkv = MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE);
        }
        return mmkv;
    }

    public static void purgeLegacyBaseKeys() {
        MMKV kv = getMMKV();
        for (String k : BASE_KEYS) {
            kv.removeValueForKey(k);
        }
    }

    /**
     * A null or empty value deletes the key instead of storing an empty string, so it then
     * disappears from get.
     */
    public static void put(String key, String value) {
        if (BASE_KEYS.contains(key)) return;

        if (TextUtils.isEmpty(value)) {
            getMMKV().removeValueForKey(key);
        } else {
            getMMKV().putString(key, value);
        }
    }

    public static void remove(String key) {
        getMMKV().removeValueForKey(key);
    }

    /**
     * Unlike put, there is no empty check here: an empty value is stored as given rather than
     * removing the key.
     */
    public static void update(String key, String value) {
        if (BASE_KEYS.contains(key)) {
            return;
        }
        getMMKV().putString(key, value);
    }
}
